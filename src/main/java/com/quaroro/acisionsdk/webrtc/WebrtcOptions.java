package com.quaroro.acisionsdk.webrtc;

import java.util.HashMap;
import java.util.Map;

/**
 * A class to allow the session options for sending and receiving audio and video stream(s) to be specified.
 */
public class WebrtcOptions implements Cloneable {

    /**
     * Starts with all four directions enabled, because the WebrtcStreamConfiguration constructor
     * turns each one on.
     */
    private WebrtcStreamConfiguration streamConfiguration = new WebrtcStreamConfiguration();
    private boolean useRearCamera = false; // default is to use front facing camera
    private WebrtcVideoView remoteView;
    private WebrtcVideoView localView;
    /**
     * Null until set, so getCustomHeaders may return null.
     */
    private Map<String, String> customHeaders;
    private boolean record;
    private boolean followRedirects;
    private boolean dataChannel;

    /**
     * A constructor for WebrtcOptions
     */
    public WebrtcOptions() {
        // Recording starts off.
        setRecord(false);
    }

    /**
     * The configuration as defined in the {@link WebrtcStreamConfiguration} to be associated with the requested outgoing media streams.
     * <br>
     * In the case of an outgoing session using call(...) this method returns the streams being offered to the destination device, <br>e.g. send=video,audio receive=video,audio.
     * Any media supplied in the return will result in a re-negotiation of the existing session if its remote party accepts
     *
     * @return the session offered stream configuration
     */
    public WebrtcStreamConfiguration getStreamConfiguration() {
        return streamConfiguration;
    }

    /**
     * @param streamConfiguration configuration of the remote video stream requested to be sent to this device
     */
    public void setStreamConfiguration(WebrtcStreamConfiguration streamConfiguration) {
        // Stores the reference as given, so later changes to the passed configuration show up
        // here. Null is allowed, and clone carries it over as null.
        this.streamConfiguration = streamConfiguration;
    }

    /**
     * @return true if the rear camera is to be used, otherwise the front camera
     */
    public boolean getUseRearCamera() {
        return useRearCamera;
    }

    /**
     * @param useRearCamera uses the rear camera if true, otherwise the front camera
     */
    public void setUseRearCamera(boolean useRearCamera) {
        this.useRearCamera = useRearCamera;
    }

    /**
     * @return the video view for the remote stream
     */
    public WebrtcVideoView getRemoteView() {
        return remoteView;
    }

    /**
     * Sets the remote stream view for outgoing requests.
     *
     * @param remoteView the remote stream view
     */
    public void setRemoteView(WebrtcVideoView remoteView) {
        this.remoteView = remoteView;
    }

    /**
     * @return the video view (including pip) for the local stream
     */
    public WebrtcVideoView getLocalView() {
        return localView;
    }

    /**
     * Sets the local stream view for outgoing requests.
     *
     * @param localView the local stream view
     */
    public void setLocalView(WebrtcVideoView localView) {
        this.localView = localView;
    }

	/**
     * @return the custom headers to be sent with this request
     */
    public Map<String, String> getCustomHeaders() {
        return customHeaders;
    }

    /**
     * @param customHeaders the custom headers to be sent with this request
     */
    public void setCustomHeaders(Map<String, String> customHeaders) {
        // Stored by reference; only clone makes its own copy of the map.
        this.customHeaders = customHeaders;
    }

    /**
     * @return true if the session should be recorded, otherwise false
     */
    public boolean getRecord() {
        return record;
    }

    /**
     * @param record if true the session should be recorded, otherwise false
     */
    public void setRecord(boolean record) {
        this.record = record;
    }

	/**
	 * Get whether a REDIRECT response should automatically create a follow-on call attempt 
	 *
	 * @return true if redirect should be followed.
	 */
    public boolean getFollowRedirects() {
        return followRedirects;
    }

	/**
	 * Set whether a REDIRECT response should automatically create a follow-on call attempt 
	 *
	 * @param followRedirects true if redirect should be followed.
	 */
    public void setFollowRedirects(boolean followRedirects) {
        this.followRedirects = followRedirects;
    }

    /**
     * Returns true if DataChannel should be supported
     * @return true if DataChannel should be supported, false otherwise
     */
    public boolean getDataChannel() {
        return dataChannel;
    }

    /**
     * Set whether DataChannel should be supported
     * @param dataChannelSupported true if DataChannel should be supported, false otherwise
     */
    public void setDataChannel(boolean dataChannelSupported) {this.dataChannel = dataChannelSupported;}

    /**
     * Returns a clone of the WebrtcOptions object
     */
    @Override
    public WebrtcOptions clone() {
        // super.clone copies every field. The view references are therefore shared between the
        // original and the clone.
        try {
            WebrtcOptions clonedObj = (WebrtcOptions)super.clone();
            // The stream configuration and the header map are copied, so editing them on the clone
            // leaves the original unchanged.
            clonedObj.streamConfiguration = (streamConfiguration == null) ? null : streamConfiguration.clone();
            clonedObj.customHeaders = (customHeaders != null) ? new HashMap<>(customHeaders) : null ;
            return clonedObj;
        } catch (CloneNotSupportedException e) {
            // Cannot happen while this class implements Cloneable; it is wrapped only to satisfy
            // the checked signature.
            throw new IllegalStateException(e);
        }
    }
}
