package com.quaroro.acisionsdk.webrtc;

/**
 * A single local or remote media stream within a session. The default onAddStream uses getSession
 * to find the view for the stream, and onRemoveStream expects WebrtcStreamImpl instances when it
 * detaches views.
 */
public interface WebrtcStream {

    /**
     * Gets the address of the Device
     *
     * @return Device address value
     */
    String getDeviceAddress();

    /**
     * Gets the address of the Remote Webrtc stream on the call
     *
     * @return the address value
     */
    String getAddress();

    /**
     * Get Session of WebrtcStream object
     */
    WebrtcSession getSession();

    /**
     * Attaches or detaches the stream to an existing view. This will change how
     * the media stream is displayed on the device.<br>
     * To detach the stream from current view, pass null view.<br>
     * To attach the stream to certain view, pass that view to this method.<br>
     * Only one view is supported per track, attaching to different view will
     * automatically detach the track from the view it was previously attached to.<br>
     * {@link WebrtcVideoView} set by {@link WebrtcSession#setRemoteView} or
     * is automatically attached to the view once call is connected.
     *
     * @param view the view the stream should be rendered on or null if detached
     */
    void attachVideoToView(WebrtcVideoView view);

    /**
     * Gets the width of the streams video.
     * This method must be called during the {@link WebrtcSessionCallbacks#onAddStream(WebrtcStream)} callback.
     *
     * @return the width of video stream.
     */
    float getVideoWidth();

    /**
     * Gets the height of the streams video.
     * This method must be called during the {@link WebrtcSessionCallbacks#onAddStream(WebrtcStream)} callback.
     *
     * @return the height of video stream.
     */
    float getVideoHeight();

    /**
     * Gets whether stream has audio tracks
     *
     * @return the when there is more that one track for this type the value is true
     */
    boolean hasAudio();

    /**
     * Gets whether stream has video tracks
     *
     * @return the when there is more that one track for this type the value is true
     */
    boolean hasVideo();
}
