package com.quaroro.acisionsdk.plugins.conferencing;

import com.quaroro.acisionsdk.webrtc.WebrtcSessionCallbacks;
import com.quaroro.acisionsdk.webrtc.WebrtcStream;

/**
 * Methods in here are additional to those anyway provided in the webrtcSessionCallbacks
 *
 */
public abstract class ConferenceSessionCallbacks extends WebrtcSessionCallbacks {

	/**
	 * This stream is supposed to be rendered on the UX
	 * @param stream
	 */
	public void onConferenceStreamActive(WebrtcStream stream) { }

	/**
	 * This stream must be removed from view,
	 * although the stream object may remain in the map for use if it is reactivated
	 * @param stream
	 */
	public void onConferenceStreamInactive(WebrtcStream stream) { }

	/**
	 * This stream belongs to the current dominant speaker
	 * @param stream
	 */
	public void onConferenceStreamIsDominantSpeaker(WebrtcStream stream) { }

	/**
	 * Callback for when your audio is muted by the host
	 */
	public void onConferenceAudioMuted ( ) { }

}
