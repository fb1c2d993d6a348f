package com.quaroro.acisionsdk.webrtc;

import java.util.Map;
import java.util.Set;

/**
 * The interface to communicate (in-call requests) with the called party
 */
public interface WebrtcSession {
    /*
     * Configuration Management for a call.
     * The application is in full control over any remote stream (audio and video) configuration.
     * After a call is established and the application decides to enable or disable where a media stream is sent either
     * the remote or locally it can use the renegotiate method to achieve this.
     * The renegotiate method will result in the local and remote streams being renegotiated with the existing set of peer
     * connections already established or new ones being established.
     */

	 /**
     * Sets the video scaling mode to use for a given view.
     */
    enum VideoScaling {
        /**
         * The default onAddStream applies the session's remote scaling mode to the view before it
         * attaches the stream, so frames are drawn in that mode from the start. Setting the mode
         * later affects only what the session reports or applies from then on.
         */
        STRETCH_TO_FIT, PRESERVE_ASPECT_RATIO
    }

    /**
     * The list of features that can be modified after a session instance creation.
     */
    enum Feature {
        /**
         * Names a capability that can be queried with checkRemoteFeature. The check is not atomic
         * with applying the feature, so applying it can still fail after a true result.
         */
        TOGGLE_RECORDING
    }

    /**
     * Sets the local and remote views, associating a {@link WebrtcVideoView} on a layout controlling the viewable area for the
     * remote and local video streams.
     *
     * @param view local video view to set (same as local view in WebrtcOptions)
     */
    void setLocalView(WebrtcVideoView view);

    /**
     * Sets the local and remote views, associating a {@link WebrtcVideoView} on a layout controlling the viewable area for the
     * remote and local video streams.
     *
     * @param view remote video view to set (same as local view in WebrtcOptions)
     */
    void setRemoteView(WebrtcVideoView view);

    /**
     * Returns the local video view, associating a {@link WebrtcVideoView} on a layout controlling the viewable area for the
     * remote and local video streams.
     *
     * @return local video view
     */
    WebrtcVideoView getLocalView();

    /**
     * Returns the remote video view, associating a {@link WebrtcVideoView} on a layout controlling the viewable area for the
     * remote and local video streams.
     *
     * @return remote video view
     */
    WebrtcVideoView getRemoteView();

    /**
     * Enable use of the rear camera, default is to use the front camera.
     * <p>
     * N.B. This only changes the local video stream used and has no effect on the remote stream.
     * This maybe has no effect on some devices that have only 1 camera.
     * The restored state of a session cannot use this method to change the camera used
     *
     * @param useRearCamera true to use the rear camera opposed to the front facing camera
     */
    void setUseRearCamera(boolean useRearCamera);

    /**
     * Returns true if the session is using the rear facing camera, otherwise false.
     *
     * @return true if rear facing camera is in use
     */
    boolean getUseRearCamera();

    /**
     * Sets the video scaling mode to be used for the remote stream.
     */
    void setRemoteVideoScaling(VideoScaling scalingType);

    /**
     * Sets the video scaling mode to be used for the local stream.
     */
    void setLocalVideoScaling(VideoScaling scalingType);

    /**
     * Gets the video scaling mode used for the remote stream.
     */
    VideoScaling getRemoteVideoScaling();

    /**
     * Gets the video scaling mode used for the local stream.
     */
    VideoScaling getLocalVideoScaling();

    /**
     * Returns the address for this session, this may differ from the original invite address when a REDIRECT response was received.
     *
     * @return the session address
     */
    String getAddress();

    /**
     * Returns the Call-Id that identifies this session instance.
     * A session instance is uniquely identified across all sessions in use.
     *
     * @return the Call-Id
     */
    String getCallId();

    /**
     * @return the stream configuration received in the incoming dialog
     */
    WebrtcStreamConfiguration getStreamConfiguration();

    /**
     * Returns whether the session is in recording state or not.
     * The session can be recording either locally (on the Android device) or remotely (on an entity somewhere in the network).
     *
     * @return true if the session is in a recording state
     */
    boolean isRecording();

    /* Call management */

    /**
     * Returns a set of the received {@link WebrtcStream}s for this session.
     *
     * @return a set containing any received streams
     */
    Set<WebrtcStream> getRemoteWebrtcStreams();

    /**
     * @return the local {@link WebrtcStream} for this session. Can be "empty" stream if has neither audio nor video.
     */
    WebrtcStream getLocalWebrtcStream();

    /**
     * @return the display name specified during session invite or inferred from the address.
     */
    String getDisplayName();

    /**
     * @return always returns the address associated to the local device, if the address is available post an INVITE being sent, other null will be returned.
     */
    String getLocalAddress();

    /**
     * @return always returns the address information associated to the remote device, if the address is available post an INVITE being received, otherwise null will be returned.
     */
    String getRemoteAddress();

    /**
     * Constructs and sends a response to the current request. This *only* changes the state of the proxy (to accepted) and does
     * NOT make a call to the actual peer connection.
     */
    void accept();

    /**
     * Constructs a response with the supplied stream configuration and sends it to the current sessions request. This *only* changes the state of the proxy (to accepted) and does
     * NOT make a call to the actual peer connection
     */
    void accept(WebrtcStreamConfiguration streamConfiguration);

    /**
     * Constructs a response with the supplied options and sends it to the current sessions request. This *only* changes the state of the proxy (to accepted) and does
     * NOT make a call to the actual peer connection
     */
    void accept(WebrtcOptions options);

    /**
     * Constructs a response and sends it to the current sessions request. This will cause the session to be terminated.
     */
    void reject();

    /**
     * Constructs a response and sends it to the current sessions request. This will cause the session to be terminated.
     */
    void reject(int errorCode);

    /**
     * Closes the session.
     *
     * @param code the code to close the session with
     */
    void close(int code);

    /**
     * Returns an indication of whether the session has been line accepted i.e. 200 OK received or sent.
     * If this method returns true the line is opened. If false then no BYE has been sent or received.
     *
     * @return true if the line is open otherwise false
     */
    boolean isAccepted();

    /**
     * Indicates whether this is an inbound session or outbound session.
     * The side that sends the call initiating request (e.g INVITE) has an outbound session and other side has an inbound session
     *
     * @return true if the session is the terminating side for the call initiating request
     */
    boolean isInbound();

    /**
     * Returns whether the session is in Connected state or not.
     * The session is connected when the remote stream is attached to the Webrtc layer.
     *
     * @return True if the session is in Connected state, False otherwise
     */
    boolean isConnected();

    /**
     * Gets the options for this session.
     *
     * @return a WebrtcOptions that defines the sessions
     */
    WebrtcOptions getOptions();

    /**
     * Gets the custom headers received with this request
     *
     * @return custom headers received, or null if none present
     */
    Map<String, String> getCustomHeaders();

    /* Call management requests*/

    /**
     * Constructs the session configuration and sends it to the current sessions request.
     * <br><br>
     * This method allows the endpoint to update the configuration of a call and create a new request involving the "management" session to achieve this.
     * <br><br>
     * When the renegotiate method is used to update the configuration of a streams existing remotely or locally.
     * A side effect of the renegotiate method ensures that the set of peer connections are updated to align
     * with the remote call and the requirements of the audio and video stream configuration.
     * <br><br>
     * e.g. If initially remoteAudio = false, and localAudio = false and after a successful renegotiate sets remoteAudio = true, localAudio = false the 1 sided audio peer connection will be removed.
     * <br><br>
     * If initially remoteAudio = false, remoteVideo = true, localAudio = false, localVideo = false and after a successful renegotiate sets remoteAudio = true, remoteVideo = true, localAudio=false, localVideo=true
     * 2 additional peer connections will be created to support the sending of audio and video
     * <br><br>
     * If initially remoteAudio = true, remoteVideo = false, localAudio = false, localVideo = false and after a successful renegotiate sets remoteAudio = true, remoteVideo = false, localAudio=false, localVideo=true
     * 1 additional peer connection will be created to support the sending of video only and the receiving of andio only.
     * <br><br>
     * When renegotiate method is called the re-negotiation will be cancelled if a re-negotiation is already in progress.
     * <br><br>
     * This is only permissible if the session a state that allows further control requests e.g. OPEN (sent or received).
     *
     * @param streamConfiguration includes the configuration(s) of the remote side
     * @param customHeaders       to include in the renegotiation
     * @return true if the request to renegotiate was sent, otherwise false
     */
    boolean renegotiate(WebrtcStreamConfiguration streamConfiguration, Map<String, String> customHeaders);

    /**
     * Method allows the stream configuration to be set prior to the renegotiation
     * an Indication of success for the identified IRM with ok
     * response being 200 and a failure as 4xx and failure reason in the reason phrase string.
     *
     * @param options The WebrtcOptions structure that allows the renegotiation request to contain sdp to specify the
     *                stream(s) that are required to be sent/received.
     * @return true if the request to renegotiate was sent, otherwise false
     */
    boolean renegotiate(WebrtcOptions options);

    /**
     * Method blocks the reception and/or transmission of media streams from local device
     * <p>It informs the remote side
     * and prevents the reception of local media streams
     *
     * @return true if the request was sent, otherwise false
     */
    boolean hold();

    /**
     * Method will unblocks the reception and/or transmission of local and remote video streams
     * <p>
     * It informs the remote side
     * and allows the reception of remote media streams by the local device
     */
    void resume();

    /**
     * Method blocks the reception of media streams from remote source to local device
     * <p>It informs the remote side and prevents the reception of remote media streams by the local device<br>
     *
     * @return true if the request was sent, otherwise false
     */
    boolean localHold();

    /**
     * Method blocks the local media stream from being sent to remote device
     * <p>It prevents the sending of local media stream to the remote side
     * <p>A behaviour for a renegotiation request sent by a remote device to unmute
     * media streams that are locally on hold is that an Indication of success for
     * the identified IRM with '200 OK' response and a failure as '4xx' and failure reason in the
     * reason phrase string.
     * <p>A behaviour for an example renegotiation request received from a remote
     * device to unhold media streams is when setting held = false.
     * <p>Only on a successful renegotiate will unmute take place unmute.
     *
     * @return true if the request was sent, otherwise false
     */
    boolean remoteHold();

    /**
     * Method enables the local media stream be sent to remote device
     * <p>It is up to the remote side to either allow this (affecting certain types
     * of middleboxes)
     * <p>A behaviour for a renegotiation request sent by a remote device to unhold
     * media streams that are locally on hold is that an Indication of success for
     * the identified IRM with '200 OK' response and a failure as '4xx' and failure reason in the
     * reason phrase string.
     * <p>A behaviour for an example renegotiation request received from a remote
     * device to unhold media streams is when setting held = false.
     * <p>Only on a successful renegotiate will unhold take place on the remote stream.
     */
    void unmute();

    /**
     * Method blocks only the local media stream from being sent to remote device
     * <p>It prevents the sending of local media stream to the remote side
     * <p>A behaviour for a renegotiation request sent by a remote device to unmute
     * media streams that are locally on hold is that an Indication of success for
     * the identified IRM with '200 OK' response and a failure as '4xx' and failure reason in the
     * reason phrase string.
     * <p>Only on a successful renegotiate will mute take place on the local stream.
     */
    void mute();

    /**
     * Sends a request to have a call (including clients streams) redirected (transferred) to the given target, without consultation.
     * <p>
     * This method initiates a REFER request on the session.
     *
     * @param target  The address to send the replaces to.
     * @param callbck The callbacks to be notified.
     */
    void transferTo(String target, WebrtcTransferFeedbackCallbacks callbck);
    
    /**
     * Sends a request to have a call (including clients streams) redirected (transferred) to the given target, without consultation.
     * <p>
     * This method initiates a REFER request on the session.
     *
     * @param target  The address to send the replaces to.
     */
    void redirect(String target);

    /**
     * Set which call events to notify the application of.
     * Note this method should only be used before a call has been established in guarantee the state of the call is the same as the one in the application.
     * <p>
     * If set to null, the previous callbacks currently set will be removed.
     *
     * @param callbacks the events to notify the application of
     */
    void setCallbacks(WebrtcSessionCallbacks callbacks);

    /**
     * Returns the callback currently set for the call.
     *
     * @return callbacks the events to notify the application of
     */
    WebrtcSessionCallbacks getCallbacks();

    /**
     * Sends DTMF (dual tone multi frequency) signal to the remote device.
     *
     * @param tones The tones to send; “0”, …, “9”, “A”, …, “D”, “#”, and “*”
     * @return true if the request was successful, false otherwise.
     */
    boolean sendDTMF(String tones);

    /**
     * Sends DTMF (dual tone multi frequency) signal to the remote device.
     *
     * @param tones The tones to send; “0”, …, “9”, “A”, …, “D”, “#”, and “*”
     * @param duration duration in ms
     * @param interToneGap Amount of time between tones
     * @return true if the request was successful, false otherwise.
     */
    boolean sendDTMF(String tones, int duration, int interToneGap);

    /**
     * Check whether the call associated to this session can currently apply the feature provided.
     * Note: This is not an atomic operation. Checking if a feature can be applied and later applying the same
     * feature may success or fail.
     *
     * @param feature the feature to check
     * @return true if the feature can be applied otherwise false
     */
    boolean checkRemoteFeature(Feature feature);

    /**
     * Check if DTMF can be send in current session.
     *
     * @return true if DTMF can be send in current session, false otherwise
     */
    boolean canSendDTMF();

    /**
     * Returns the width of the local video stream. Will be 0 if not initialized.
     *
     * @return he width of the local video stream
     */
    float getLocalVideoWidth();

    /**
     * @return the height of the local video stream
     */
    float getLocalVideoHeight();

    /**
     * @return the width of the remote video stream
     */
    float getRemoteVideoWidth();

    /**
     * @return the height of the remote video stream
     */
    float getRemoteVideoHeight();
}
