// Stand-in for the WebRTC media engine (libjingle's org.webrtc Java API of 2015, a native library
// that cannot be loaded here): a plain replacement that negotiates SDP and raises the callbacks of a
// real engine, with no media flowing.
package org.webrtc;

import android.util.Log;

import java.util.EnumSet;

/** Tracing: the engine has nothing to trace but the request itself. */
public class Logging {
    public enum TraceLevel { TRACE_NONE, TRACE_DEFAULT, TRACE_ALL }

    public enum Severity { LS_SENSITIVE, LS_VERBOSE, LS_INFO, LS_WARNING, LS_ERROR }

    public static void enableTracing(String path, EnumSet<TraceLevel> levels, Severity severity) {
        Log.d("org.webrtc.Logging", "Tracing " + levels + " at " + severity + " to " + path);
    }
}
