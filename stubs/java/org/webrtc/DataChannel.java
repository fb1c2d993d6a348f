// Stand-in for the WebRTC media engine (libjingle's org.webrtc Java API of 2015, a native library
// that cannot be loaded here): a plain replacement that negotiates SDP and raises the callbacks of a
// real engine, with no media flowing.
package org.webrtc;

import java.nio.ByteBuffer;

/** Opens when its peer connection connects; what is sent goes nowhere. */
public class DataChannel {
    public static class Init {
        public boolean ordered = true;
        public int maxRetransmitTimeMs = -1;
        public int maxRetransmits = -1;
        public String protocol = "";
        public boolean negotiated = false;
        public int id = -1;
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

    private final String label;
    private State state = State.CONNECTING;
    private Observer observer;

    DataChannel(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }

    public void registerObserver(Observer observer) {
        this.observer = observer;
    }

    public State state() {
        return state;
    }

    void setState(State newState) {
        if (state != newState && state != State.CLOSED) {
            state = newState;
            if (observer != null) observer.onStateChange();
        }
    }

    public boolean send(Buffer buffer) {
        return state == State.OPEN;
    }

    public void close() {
        setState(State.CLOSED);
    }

    public void dispose() {
        observer = null;
    }
}
