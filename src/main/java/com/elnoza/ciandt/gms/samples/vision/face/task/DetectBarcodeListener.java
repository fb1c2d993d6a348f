/*
 * Holds a Handler so callers can post Runnables to run on that Handler's thread.
 */
package com.elnoza.ciandt.gms.samples.vision.face.task;

import android.os.Handler;

public class DetectBarcodeListener {
    private Handler mHandler;

    public DetectBarcodeListener(Handler handler) {
        mHandler = handler;
    }

    public void postToUIThread(Runnable r) {
        mHandler.post(r);
    }
}
