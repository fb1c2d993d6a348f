// Stand-in for Reprint (the fingerprint sensor, a device): the sensor is present with a finger
// enrolled, and each authentication is answered, on the main thread as the sensor would, with a
// match; cancelAuthentication() withdraws an answer not yet given.
package com.github.ajalt.reprint.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class Reprint {

    /** Module tag of the platform fingerprint module. */
    private static final int MODULE_TAG = 1;

    private static Handler handler;

    private Reprint() {
    }

    public static void initialize(Context context) {
    }

    public static boolean isHardwarePresent() {
        return true;
    }

    public static boolean hasFingerprintRegistered() {
        return true;
    }

    public static synchronized void authenticate(final AuthenticationListener listener) {
        cancelAuthentication();
        handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(MODULE_TAG);
            }
        });
    }

    public static synchronized void cancelAuthentication() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }
}
