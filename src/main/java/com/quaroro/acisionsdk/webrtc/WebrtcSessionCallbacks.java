package com.quaroro.acisionsdk.webrtc;

import android.util.Log;

import com.quaroro.acisionsdk.webrtc.impl.WebrtcStreamImpl;

import java.util.Map;

/**
 * The callbacks to notify for session state changes while initiating, in call, or terminating it. For session information and operations use @link WebrtcSession
 */
public class WebrtcSessionCallbacks {
    /**
     * Log tag shared by the default callback implementations below.
     */
    private static final String TAG = "ASDK-WebrtcSessionCB";
    /**
     * Notification that a provisional call progress response has been received
     * This method can be called several times for a single call setup.
     */
    public void onProvisional() {
    }

    /**
     * Notification that this session is now in a connecting state during call setup.
     * This will be followed by a call to onEstablished
     */
    public void onConnecting() {
    }

    /**
     * Notification that this session now has an established call.
     * This will be called for new established calls or re-establishments of existing sessions.
     */
    public void onEstablished() {
    }

    /**
     * Notification that this session is now connected/attached to a peer connection with any supported media streams.
     * This will only be called for a given peer connection once per call or re-established session.
     */
    public void onConnected() {
    }

    /**
     * Notification that this session has ended.
     */
    public void onClose(int errorCode) {
    }

    /**
     * Notification that this call is to be redirected to a new call.
     */
    public void onRedirect(String destination) {
    }

    /**
     * Notification of an error occurred while within a session.
     *
     * @param details the reason describing the error.
     */
    public void onError(String details) {
    }

    /**
     * Notification that a response has been received following the request to renegotiate.
     *
     * @param success indicates whether the request succeeded
     */
    public void onRenegotiateResponse(boolean success) {
    }

    /**
     * Notification that there was a glare issue
     */
    public void onRenegotiationGlare() {
        // Glare is also reported as a failed renegotiation response by default. A subclass that
        // overrides only onRenegotiateResponse still sees it; a subclass that overrides this
        // method without calling super does not.
        onRenegotiateResponse(false);
    }

    /**
     * Notification of a request to renegotiate an existing dialog for this session
     */
    public void onRenegotiateRequest(WebrtcRenegotiateRequest request) {
        // Default policy: accept a request the SDK marks as safe and reject anything else. An
        // override replaces this policy and must accept or reject the request itself.
        boolean isSafe = request.isSafe();
        if (isSafe) {
            Log.i(TAG, "Renegotiation is safe accept");
            request.accept();
        } else {
            Log.i(TAG, "Renegotiation is not safe reject");
            request.reject();
        }
    }

    /**
     * Notification that the renegotiation operation has completed and the callbacks can now be removed.
     */
    public void onRenegotiateComplete() {
    }

    /**
     * Notification that the remote video stream dimensions have changed.
     *
     * @param stream the changed webrtc stream
     * @param width  the new width of the remote video stream
     * @param height the new height of the remote video stream
     */
    public void onRemoteVideoResize(WebrtcStream stream, float width, float height) {
        // here we call deprecated onRemoteVideoResize(float, float) for BC
        onRemoteVideoResize(width, height);
    }

    /**
     * Notification that the remote video stream dimensions have changed.
     *
     * @param width  the new width of the remote video stream
     * @param height the new height of the remote video stream
     * @deprecated Use {@link #onRemoteVideoResize(WebrtcStream, float, float)} instead.
     */
    @Deprecated
    public void onRemoteVideoResize(float width, float height) {
        // this method does nothing by default
    }

    /**
     * Notification that the local video stream dimensions have changed.
     *
     * @param width  the new width of the remote video stream
     * @param height the new height of the remote video stream
     */
    public void onLocalVideoResize(float width, float height) {
    }

    /**
     * Notification of an incoming transfer request and provides an interface to allow it to be accepted or rejected.
     * Primarily used for call transferring.
     */
    public void onTransferRequest(WebrtcTransferRequest refer) {
    }

    /**
     * Notification that this call is on hold
     */

    public void onHold() {
    }

    /**
     * Notification that this call is resumed
     */

    public void onResume() {
    }

    /**
     * Notification that the DTMF is sent completely
     */

    public void onDTMFComplete() {
    }

    /**
     * Notification of new incoming track.
     */
    public void onAddStream(WebrtcStream webrtcStream) {
        // The default behaviour attaches the session's remote view to every new stream. With
        // several remote streams, each one is attached to that same single view in turn.
        WebrtcVideoView attachedView = webrtcStream.getSession().getRemoteView();
        // With no remote view set, the stream stays unattached until the application calls
        // attachVideoToView.
        if (attachedView != null) {
            // %h prints identity-style hash codes, which tell objects apart in logs without
            // relying on toString.
            Log.d(TAG, String.format("Auto-attaching remote view %h to remote stream %h", attachedView, webrtcStream));
            // Scaling is set before attaching so the view uses the session's mode from its first
            // frame.
            attachedView.setVideoScaling(webrtcStream.getSession().getRemoteVideoScaling());
            webrtcStream.attachVideoToView(attachedView);
        }
    }

    /**
     * Notification of remote track removal.
     */
    public void onRemoveStream(WebrtcStream webrtcStream) {
       ((WebrtcStreamImpl)webrtcStream).detachAllViews();
    }

    /**
     * Notification that a callStats stats object has arrived.
     */
    public void onStatsReady(Map<String, Map<String, String>> ids) {
    }

    /**
     * Notification that quality event about this call has occurred.
     */
    public void onQualityEvent(int qualityEventID) {
    }
}
