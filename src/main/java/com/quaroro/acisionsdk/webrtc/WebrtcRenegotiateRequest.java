package com.quaroro.acisionsdk.webrtc;

import java.util.Map;

/**
 * An object that is passed to the application in the {@link WebrtcSessionCallbacks#onRenegotiateRequest(WebrtcRenegotiateRequest)} method to indicate
 * that a remote party has initiated a renegotiation of the current remote streams for the existing call session.
 * <p>
 * The object provides methods that allow the incoming renegotiation request to be inspected and either accepted or rejected accordingly.
 */
public interface WebrtcRenegotiateRequest {
    /**
     * Accept a renegotiation request with the requested stream configuration
     */
    void accept();

    /**
     * Accept a renegotiation request but amend the stream configuration.
     *
     * @param streams stream(s) to allow in the re-offer
     */
    void accept(WebrtcStreamConfiguration streams);

    /**
     * Reject the remote renegotiation request, no additional information is sent.
     */
    void reject();

    /**
     * Return the stream configuration requested in the renegotiation request via SDP.
     * If the stream parameters have been specified via renegotiate method on the initiating client side via sdp then the stream configuration returned will reflect this.
     *
     * @return the received renegotiation stream configuration
     */
    WebrtcStreamConfiguration getStreamConfiguration();

    /**
     * @return true if the remote device has requested it is being recorded.
     */
    boolean willRecord();

    /**
     * Returns an indication whether the application should process the renegotiation and respond.
     * This is determined by whether renegotiation request is safe to accept i.e. can take place without need for further user intervention.
     *
     * @return true if the request is safe and can be processed automatically, otherwise false.
     */
    boolean isSafe();

    /**
     * @return the custom headers received with this request, or null if none present
     */
    Map<String, String> getCustomHeaders();
}
