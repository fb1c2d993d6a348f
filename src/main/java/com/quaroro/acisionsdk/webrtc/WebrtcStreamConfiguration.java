package com.quaroro.acisionsdk.webrtc;

import java.util.HashMap;
import java.util.Map;

/**
 * A class to allow the streams for sending and receiving audio and video to be
 * specified.
 * <p>
 * When used on the after a call is established it allows the renegotiation of the stream(s) received by one side of the call.
 * e.g. Outbound INVITE is sent with video disabled on the remote device,
 * When call is established a call to renegotiate will allow the local side to enable the reception of video.
 */
public class WebrtcStreamConfiguration implements Cloneable {

    /**
     * The four direction flags default to true in the constructor. Width, height, aspectRatio and
     * frameRate start at 0.
     */
    private boolean videoIn;
    private boolean videoOut;
    private boolean audioIn;
    private boolean audioOut;
    private int width;
    private int height;
    private double aspectRatio;
    private int frameRate;
    /**
     * Both constraint maps are null until set, and the setters store them by reference.
     */
    private Map<String, String> mandatoryVideoConstraints;
    private Map<String, String> optionalVideoConstraints;
    /**
     * The video value in sdp
     * This order of precedence is;
     * 1)videoConstraints
     * 2)mandatoryVideoConstraints/optionalVideoConstraints
     * 3)width/height/aspectratio
     */
    private String videoConstraints;

    /**
     * A Constructor for the WebrtcStreamConfiguration
     */
    public WebrtcStreamConfiguration() {
        // Defaults to a full two-way audio and video configuration.
        setVideoIn(true);
        setVideoOut(true);
        setAudioIn(true);
        setAudioOut(true);
    }

    /**
     * @return whether the endpoint receives a stream (video in)
     */
    public boolean getVideoIn() {
        return videoIn;
    }

    /**
     * @return whether the endpoint sends a stream (video out)
     */
    public boolean getVideoOut() {
        return videoOut;
    }

    /**
     * @return whether the endpoint receives a stream (audio in)
     */
    public boolean getAudioIn() {
        return audioIn;
    }

    /**
     * @return whether the endpoint sends a stream (audio out)
     */
    public boolean getAudioOut() {
        return audioOut;
    }

    /**
     * The video is received for the stream described by this configuration.
     * Stream configuration used in peer connections creation this value is combined with the local video call state to determine actual local camera state
     *
     * @param videoIn the device is to onReceive video
     */
    public void setVideoIn(boolean videoIn) {
        this.videoIn = videoIn;
    }

    /**
     * The video is sent out for the stream described by this configuration.
     * When used in peer connections creation along with local video call state this turns on the local camera.
     *
     * @param videoOut the device is to send video
     */
    public void setVideoOut(boolean videoOut) {
        this.videoOut = videoOut;
    }

    /**
     * The audio is received for the stream described by this configuration.
     * Stream configuration used in peer connections creation this value is combined with the local audio/microphone call state to determine actual local microphone state
     *
     * @param audioIn the device is to receive audio
     */
    public void setAudioIn(boolean audioIn) {
        this.audioIn = audioIn;
    }

    /**
     * The audio is sent out for the stream described by this configuration.
     * When used in peer connections creation along with local audio call state this turns on the local microphone.
     *
     * @param audioOut the device is to send audio
     */
    public void setAudioOut(boolean audioOut) {
        this.audioOut = audioOut;
    }

    /**
     * Horizontal dimensions of the video.
     */
    public int getWidth() {
        return width;
    }

    /**
     * Sets the horizontal dimension for a video stream
     *
     * @param width horizontal dimension for a video
     */
    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * Vertical dimensions of the video.
     */
    public int getHeight() {
        return height;
    }

    /**
     * Sets the vertical dimension for a video stream
     *
     */
    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * Returns the width/height aspect ratio value of the video.
     */
    public double getAspectRatio() {
        return aspectRatio;
    }

    /**
     * Sets the width/height aspect ratio value of the video.
     */
    public void setAspectRatio(double aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    /**
     * @return the frame rate of video
     */
    public int getFrameRate() {
        return frameRate;
    }

    /**
     * Sets the frameRate of video
     *
     * @param frameRate of video
     */
    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    /**
     * Returns the a=fmtp value for video in SDP
     *
     * @return videoConstraints of video
     */
    public String getVideoConstraints() { return videoConstraints; }

    /**
     * Sets the a=fmtp value for video in SDP
     *
     * @param videoConstraints of video
     */
    public void setVideoConstraints(String videoConstraints) { this.videoConstraints = videoConstraints; }

    /**
     * @return the optional/advanced constraints of a video
     */
    public Map<String, String> getOptionalVideoConstraints() {
        return optionalVideoConstraints;
    }

    /**
     * Sets the optional/advanced constraints of video
     *
     * @param optionalVideoConstraints of video
     */
    public void setOptionalVideoConstraints(Map<String, String> optionalVideoConstraints) {
        this.optionalVideoConstraints = optionalVideoConstraints;
    }

    /**
     * Returns the mandatory constraints of video
     *
     * @return the mandatory constraints of video
     */
    public Map<String, String> getMandatoryVideoConstraints() {
        return mandatoryVideoConstraints;
    }

    /**
     * Sets the mandatory constraints of video
     *
     * @param mandatoryVideoConstraints of video
     */
    public void setMandatoryVideoConstraints(Map<String, String> mandatoryVideoConstraints) {
        this.mandatoryVideoConstraints = mandatoryVideoConstraints;
    }

    /**
     * Method checks only sending streams.
     *
     * @return true if this configuration has same outbound audio and video settings.
     */
    public boolean sendingStreamsEqual(Object other) {
        // Compares only the outbound flags, e.g. to tell whether a new configuration changes what
        // this device sends. The receiving flags, sizes and constraints are ignored.
        if (this == other) return true;
        // The exact-class check means an instance of a subclass never matches an instance of this
        // class.
        if (other == null || getClass() != other.getClass()) return false;

        WebrtcStreamConfiguration that = (WebrtcStreamConfiguration) other;

        if (videoOut != that.videoOut) return false;
        return audioOut == that.audioOut;

    }

    /**
     * Equality covers the four direction flags and the two constraint maps only. Width, height,
     * aspectRatio, frameRate and videoConstraints do not take part, so configurations differing
     * only in those compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        WebrtcStreamConfiguration that = (WebrtcStreamConfiguration) o;

        if (videoIn != that.videoIn) return false;
        if (videoOut != that.videoOut) return false;
        if (audioIn != that.audioIn) return false;
        if (audioOut != that.audioOut) return false;
        // Null maps are equal only to null, not to an empty map.
        if (mandatoryVideoConstraints != null ? !mandatoryVideoConstraints.equals(that.mandatoryVideoConstraints) : that.mandatoryVideoConstraints != null)
            return false;
        return optionalVideoConstraints != null ? optionalVideoConstraints.equals(that.optionalVideoConstraints) : that.optionalVideoConstraints == null;

    }

    /**
     * Uses exactly the fields that equals compares, keeping equal objects at equal hashes. A field
     * added to equals has to be added here too.
     */
    @Override
    public int hashCode() {
        int result = (videoIn ? 1 : 0);
        result = 31 * result + (videoOut ? 1 : 0);
        result = 31 * result + (audioIn ? 1 : 0);
        result = 31 * result + (audioOut ? 1 : 0);
        result = 31 * result + (mandatoryVideoConstraints != null ? mandatoryVideoConstraints.hashCode() : 0);
        result = 31 * result + (optionalVideoConstraints != null ? optionalVideoConstraints.hashCode() : 0);
        return result;
    }

    @Override
    public WebrtcStreamConfiguration clone() {
        try {
            // The constraint maps are copied so that edits on the clone do not reach the original.
            // videoConstraints is a String and can be shared.
            WebrtcStreamConfiguration clonedObj = (WebrtcStreamConfiguration) super.clone();
            clonedObj.optionalVideoConstraints =  (optionalVideoConstraints == null) ? null : new HashMap<>(optionalVideoConstraints);
            clonedObj.mandatoryVideoConstraints =  (mandatoryVideoConstraints != null) ? new HashMap<>(mandatoryVideoConstraints) : null ;
            return clonedObj;
        } catch (CloneNotSupportedException e) {
            // Cannot happen while this class implements Cloneable.
            throw new IllegalStateException(e);
        }
    }
}
