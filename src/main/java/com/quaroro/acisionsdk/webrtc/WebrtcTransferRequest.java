package com.quaroro.acisionsdk.webrtc;

/**
 * An object that is passed to the application in the {@link WebrtcSessionCallbacks#onTransferRequest(WebrtcTransferRequest)} method to indicate
 * that a remote party has sent a call transfer (REFER request)
 * <p>
 * The object provides methods that allow the incoming transfer request to be inspected and either accepted or rejected accordingly.
 */

public interface WebrtcTransferRequest {
    /**
     * @return the address that the transfer is directed to (optional)
     */
    String getAddress();

    /**
     * Accept the incoming transfer.
     *
     * @param callbacks the session callbacks (optional)
     * @return the WebrtcSession of the REFER
     */
    WebrtcSession accept(WebrtcSessionCallbacks callbacks);

    /**
     * Accept the incoming transfer with the given options.
     * When using this method there is no automatic indication to the user that streams are attached to the
     * provided WebRtcOptions which may cause inconsistent behaviour between Vendors.
     *
     * @param callbacks the session callbacks (optional)
     * @param webrtcOptions the WebRtcOptions (optional)
     * @return the WebrtcSession of the REFER
     */
    WebrtcSession accept(WebrtcSessionCallbacks callbacks, WebrtcOptions webrtcOptions);

    /**
     * Reject the incoming transfer.
     */
    void reject();
}
