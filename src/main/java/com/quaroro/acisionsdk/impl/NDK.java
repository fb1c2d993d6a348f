/*
 * Loads the two native libraries when the class is first used, then checks that the native layer
 * reports the interface version this Java code expects. checkInterfaceVersion compares the native
 * string with INTERFACE_VERSION exactly and throws LinkageError on any difference, so "8.1"
 * against "8.10" fails.
 */
package com.quaroro.acisionsdk.impl;

import android.util.Log;

public class NDK {
    private final static String TAG = "ASDK-JavaNDK";
    public static final String INTERFACE_VERSION="8.1";
    static {
        System.loadLibrary("quaroro-jni");
        System.loadLibrary("jingle_peerconnection_so");
    }
    public native static String getInterfaceVersionNDK();

    public static void checkInterfaceVersion() {
        String libraryInterfaceVersion = getInterfaceVersionNDK();
        Log.d(TAG, String.format("Expected interface version %s", INTERFACE_VERSION));
        Log.d(TAG, String.format("Quaroro-jni interface version %s", libraryInterfaceVersion));
        // The constant is the receiver, so a null from the native side counts as a mismatch
        // instead of throwing NullPointerException.
        if (!INTERFACE_VERSION.equals(libraryInterfaceVersion)) {
            throw new LinkageError(
                    String.format(
                            "Interface version mismatch with quaroro-jni (expected interface version %s != quaroro-jni interface version %s)",
                            INTERFACE_VERSION, libraryInterfaceVersion));
        }
    }
}
