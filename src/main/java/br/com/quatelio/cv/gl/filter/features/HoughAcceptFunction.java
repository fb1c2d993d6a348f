package br.com.quatelio.cv.gl.filter.features;

/**
 * Decides whether a line found in the Hough space is kept.
 */
public interface HoughAcceptFunction {
    boolean accept(HoughLine line);
}
