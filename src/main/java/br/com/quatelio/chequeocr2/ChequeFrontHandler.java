/*
 * Dispatches messages from the cheque reader thread to overridable callbacks according to
 * msg.what. Codes without a case are ignored. msg.obj is cast to ChequeFrontResult before the
 * switch, so an object of another type throws for every code. The out-of-memory message is sent
 * with a null object, so onOutOfMemory receives null. Subclasses override the callbacks they need.
 */
package br.com.quatelio.chequeocr2;

import android.os.Handler;
import android.os.Message;

public class ChequeFrontHandler extends Handler {
    @Override
    public void handleMessage(Message msg) {
        ChequeFrontResult result = (ChequeFrontResult) msg.obj;

        switch (msg.what) {
            case ChequeFrontReaderThread.RESULT_STARTED:
                onStarted(result);
                break;
            case ChequeFrontReaderThread.RESULT_RETRY:
                onRetry(result);
                break;
            case ChequeFrontReaderThread.RESULT_VALIDATING:
                onValidation(result);
                break;
            case ChequeFrontReaderThread.RESULT_FINISHED:
                onFinished(result);
                break;
            case ChequeBaseThread.RESULT_OUT_OF_MEMORY:
                onOutOfMemory(result);
                break;
        }

        // After dispatch the message no longer holds the result, so a callback that needs it later
        // must keep its own reference.
        msg.obj = null;
    }

    protected void onStarted(ChequeFrontResult result) {
    }

    protected void onRetry(ChequeFrontResult result) {
    }

    protected void onValidation(ChequeFrontResult result) {

    }

    protected void onFinished(ChequeFrontResult result) {

    }

    protected void onOutOfMemory(ChequeFrontResult result) {
    }
}
