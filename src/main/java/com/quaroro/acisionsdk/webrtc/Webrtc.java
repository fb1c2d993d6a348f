package com.quaroro.acisionsdk.webrtc;

/**
 * Entry point for outbound calls. Incoming sessions are not started here; they arrive through
 * WebrtcCallbacks.onIncomingSession. Callbacks passed to connectTo are per session and separate
 * from the object-wide callbacks set with setCallbacks.
 */
public interface Webrtc {
    /**
     * Set callbacks to be notified of changes in the state of the Webrtc Object, for example when registered with a proxy.
     *
     * @param callbacks callbacks to notify, or null to remove callbacks
     */
    void setCallbacks(WebrtcCallbacks callbacks);

    /**
     * Initiate an outbound call to a target SIP address.
     * <p>
     * This method initiates the signalling part of the call procedure, by sending an
     * INVITE request to the URI provided
     * <p>
     * Additionally, this method will not allow you to initiate a call if the RTCCall could
     * potentially be sending out a request (such as an INVITE) that could lead to a media stream
     * being established at some point. It will, however, allow a call to hold or resume
     * an existing media stream (after a call is established) that does not introduce a "new"
     * media stream. If a request such as a INVITE is sent out, it is illegal to send another
     * request that could impact the dialog state until a response or timeout is received.
     *
     * @param to        The address to send the INVITE to.
     * @param callbacks The callbacks to rise the callback events to.
     * @param options   The options to be used for the call.
     * @return The session used to communicate (in-call requests) during the
     * call process.
     */
    WebrtcSession connectTo(String to, WebrtcSessionCallbacks callbacks,
                            WebrtcOptions options);
}
