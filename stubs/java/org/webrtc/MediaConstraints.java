// Stand-in for the WebRTC media engine (libjingle's org.webrtc Java API of 2015, a native library
// that cannot be loaded here): a plain replacement that negotiates SDP and raises the callbacks of a
// real engine, with no media flowing.
package org.webrtc;

import java.util.LinkedList;
import java.util.List;

public class MediaConstraints {
    public static class KeyValuePair {
        private final String key;
        private final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return key + ": " + value;
        }
    }

    public final List<KeyValuePair> mandatory = new LinkedList<KeyValuePair>();
    public final List<KeyValuePair> optional = new LinkedList<KeyValuePair>();

    /** The value of a constraint, mandatory first, or null. */
    String get(String key) {
        for (KeyValuePair p : mandatory) {
            if (p.getKey().equals(key)) return p.getValue();
        }
        for (KeyValuePair p : optional) {
            if (p.getKey().equals(key)) return p.getValue();
        }
        return null;
    }

    @Override
    public String toString() {
        return "mandatory: " + mandatory + ", optional: " + optional;
    }
}
