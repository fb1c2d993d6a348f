/*
 * Holds a transfer request to a destination address, together with the transferring session and an
 * event subscription id. Accepting builds a new WebrtcSessionImpl to that address with the same
 * subscription id; the one-argument accept reuses the transferring session's stream configuration.
 * Rejecting reports the transfer as failed with code 603 for the subscription.
 */
package com.quaroro.acisionsdk.webrtc.impl;

import com.quaroro.acisionsdk.impl.sip.SipHandler;
import com.quaroro.acisionsdk.webrtc.WebrtcOptions;
import com.quaroro.acisionsdk.webrtc.WebrtcSession;
import com.quaroro.acisionsdk.webrtc.WebrtcSessionCallbacks;
import com.quaroro.acisionsdk.webrtc.WebrtcTransferRequest;

public class WebrtcTransferRequestImpl implements WebrtcTransferRequest {

	private String address;
	private WebrtcSessionImpl transferringSession;
	private long event_subscription;
	private WebrtcImpl sdkwebrtc;

	public WebrtcTransferRequestImpl(String dest, WebrtcSessionImpl transferringSession, long event_subscription, WebrtcImpl sdkwebrtc) {
		this.address = dest;
		this.transferringSession = transferringSession;
		this.event_subscription = event_subscription;
		this.sdkwebrtc = sdkwebrtc;
	}

	@Override
	public String getAddress() {
		return address;
	}

	@Override
	public WebrtcSession accept(WebrtcSessionCallbacks callbacks) {
		WebrtcOptions options = new WebrtcOptions();
		options.setStreamConfiguration(transferringSession.getStreamConfiguration());
		return accept(callbacks, options);
	}

	@Override
	public WebrtcSession accept(WebrtcSessionCallbacks callbacks, WebrtcOptions options) {
		WebrtcSession session = new WebrtcSessionImpl(address, callbacks, options, sdkwebrtc, event_subscription);
		return session;
	}

	@Override
	public void reject() {
		SipHandler.transferFailed(event_subscription,603);
	}

}
