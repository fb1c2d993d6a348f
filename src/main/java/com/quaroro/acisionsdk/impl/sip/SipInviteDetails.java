package com.quaroro.acisionsdk.impl.sip;

import com.quaroro.acisionsdk.webrtc.impl.WebrtcSessionImpl;

/**
 * Holds the details of a SIP invite.
 *
 */
public class SipInviteDetails {

	public String localUri; ///< The local URI
	public String localContact; ///< The local SIP Contact
	public String destUri; ///< The destination URI
	public String username; ///< The SIP username
	public String password; ///< The SIP password
	public String proxy; ///< The proxy
	public String sdp; ///< SDP string
	public WebrtcSessionImpl info; ///< Webrtc Session Info
	public boolean referAllowed; ///< Whether REFER is allowed
	public boolean tdialogSupported; ///< Whether tdialog is supported
	public String target;
	public SipCustomHeader[] customHeaders; ///<Array of custom headers
	/**
	 * Set on its own; nothing here ties it to customHeaders.length, so the two must be updated
	 * together.
	 */
	public int customHeaderCount; ///< Number of custom headers
	public boolean alwaysUseSessionTimer;
	public int sessionTimerExpiry;
}
