/*
 * Loads the native library once and remembers whether the load worked.
 */
package br.com.quatelio.chequeocr2;

import android.util.Log;

public class ChequeOCRNativeLib {
    private static volatile boolean INITIALIZED = false;
    private static volatile boolean JNI_LOADED = false;
    private static Object LOCK = new Object();

    private ChequeOCRNativeLib(){}

    /**
     * The first call tries the load under LOCK. A failure is logged, not thrown, and later calls
     * return the cached result without retrying. JNI_LOADED is written before the volatile
     * INITIALIZED, so a caller that sees INITIALIZED true also sees the final JNI_LOADED.
     */
    public static boolean load(){
        if(INITIALIZED){
            return JNI_LOADED;
        }
        synchronized (LOCK) {
            try {
                System.loadLibrary("ScopusChequeCvOCR");
                JNI_LOADED = true;
            } catch (UnsatisfiedLinkError e) {
                Log.w("ScopusChequeOCR2", "Native lib not supported");
            }
            INITIALIZED = true;
        }
        return JNI_LOADED;
    }

    public static boolean isSupported(){
        return load();
    }
}
