package com.quaroro.acisionsdk.webrtc;

/**
 * The callbacks to be notified of the state of a call transfer.
 * <p>
 * If implemented, an object of this class can be passed to the {@link WebrtcSession#transferTo(String, WebrtcTransferFeedbackCallbacks)} method call as the second parameter.
 */
public class WebrtcTransferFeedbackCallbacks {

    /**
     * Transfer has been accepted by the remote device.
     */
    public void onAccepted() {
    }

    /**
     * Transfer has been rejected by the remote device.
     */
    public void onRejected() {
    }

    /**
     * Unable to transfer the call, but it remains connected and unaffected.
     */
    public void onTransferFailed() {
    }

    /**
     * Transfer has succeeded.
     */
    public void onTransferSucceeded() {
    }

    /**
     * The result of the transfer is unknown.
     */
    public void onTransferResultUnknown() {
    }
}
