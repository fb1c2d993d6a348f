/*
 * Adds a last-N mode and limit to the WebRTC options, defaulting to DISABLED and 2. The setters
 * store any value, including a null mode or a negative limit, without checks.
 */
package com.quaroro.acisionsdk.plugins.conferencing;

import com.quaroro.acisionsdk.webrtc.WebrtcOptions;

public class ConferenceSessionOptions extends WebrtcOptions {

	private ConferenceLastNMode conferenceLastNMode = ConferenceLastNMode.DISABLED;
	private int conferenceLastNLimit = 2;



	public void setLastNMode ( ConferenceLastNMode mode ) {
		conferenceLastNMode = mode;
	}

	public ConferenceLastNMode getLastNMode ( ) { return conferenceLastNMode; }



	public void setLastNLimit ( int limit ) {
		conferenceLastNLimit = limit;
	}

	public int getLastNLimit ( ) { return conferenceLastNLimit; }

}
