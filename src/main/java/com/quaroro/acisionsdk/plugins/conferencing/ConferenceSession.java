package com.quaroro.acisionsdk.plugins.conferencing;

import com.quaroro.acisionsdk.webrtc.WebrtcSession;

import java.util.List;

public interface ConferenceSession {

	/**
	 * Get the underlying WebRTC session
	 * @return
	 */
	WebrtcSession getWebrtcSession ( );

	/**
	 * Get the unique identifier for the conference
	 * @return
	 */
	String getConferenceID ( );

	/**
	 * Get a list of all currently banned address
	 * @param callbacks
	 */
	void getBannedAddresses( GetAddressesCallbacks callbacks );

	/**
	 * These overloads take no callbacks, so success or failure cannot be observed. The overloads
	 * with ConferencingGenericCallbacks report both.
	 */
	@Deprecated
	void ban ( List<String> addresses );
	void ban ( List<String> addresses, ConferencingGenericCallbacks callbacks );

	@Deprecated
	void unban ( List<String> addresses );
	void unban ( List<String> addresses, ConferencingGenericCallbacks callbacks );

	@Deprecated
	void kick ( List<String> addresses );
	void kick ( List<String> addresses, ConferencingGenericCallbacks callbacks );

	@Deprecated
	void mute ( List<String> addresses );
	void mute ( List<String> addresses, ConferencingGenericCallbacks callbacks );

}
