/*
 * Turns each reader-thread message into a call to one of four empty hooks, passing msg.obj as the
 * ChequeBackResult; subclasses override the hooks they need.
 */
package br.com.quatelio.chequeocr2;

import android.os.Handler;
import android.os.Message;

public class ChequeBackHandler extends Handler {

	@Override
	public void handleMessage(final Message msg) {
		final ChequeBackResult result = (ChequeBackResult) msg.obj;

		switch (msg.what) {
			case ChequeBaseThread.RESULT_OUT_OF_MEMORY:
				onOutOfMemory(result);
				break;
			case ChequeBackReaderThread.RESULT_FINISHED:
				onFinished(result);
				break;
			case ChequeBackReaderThread.RESULT_STARTED:
				onStarted(result);
				break;
			case ChequeBackReaderThread.RESULT_VALIDATING:
				onValidation(result);
				break;
		}

		// The result reference is dropped after dispatch so a recycled Message does not keep it
		// alive.
		msg.obj = null;
	}

	protected void onStarted(ChequeBackResult result) {

	}

	protected void onValidation(ChequeBackResult result) {

	}

	protected void onFinished(ChequeBackResult result) {

	}

	protected void onOutOfMemory(ChequeBackResult result) {

	}
}
