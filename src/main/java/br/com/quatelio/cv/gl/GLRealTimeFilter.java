package br.com.quatelio.cv.gl;

/**
 * A filter that can trade precision for speed when it runs on every camera frame.
 */
public interface GLRealTimeFilter {
    boolean isRealTime();

    void setRealTime(boolean realTime);
}
