/*
 * Specialises the WebRTC session for conferences. After the base class commits remote stream
 * changes, it reports streams as active or inactive using the Last-N mode and the endpoint set
 * held by the linked ConferenceSessionImpl. It also accepts renegotiations automatically, while
 * the application's request object only logs.
 */
package com.quaroro.acisionsdk.plugins.conferencing.impl;

import android.util.Log;

import com.quaroro.acisionsdk.impl.Util;
import com.quaroro.acisionsdk.plugins.conferencing.ConferenceLastNMode;
import com.quaroro.acisionsdk.plugins.conferencing.ConferenceSessionCallbacks;
import com.quaroro.acisionsdk.plugins.conferencing.ConferenceSessionOptions;
import com.quaroro.acisionsdk.webrtc.WebrtcOptions;
import com.quaroro.acisionsdk.webrtc.WebrtcRenegotiateRequest;
import com.quaroro.acisionsdk.webrtc.WebrtcSessionCallbacks;
import com.quaroro.acisionsdk.webrtc.WebrtcStreamConfiguration;
import com.quaroro.acisionsdk.webrtc.impl.WebrtcImpl;
import com.quaroro.acisionsdk.webrtc.impl.WebrtcRenegotiateRequestImpl;
import com.quaroro.acisionsdk.webrtc.impl.WebrtcSessionImpl;
import com.quaroro.acisionsdk.webrtc.impl.WebrtcStreamImpl;

import java.util.Set;

import org.json.JSONObject;

public class ConferenceWebrtcSessionImpl extends WebrtcSessionImpl
{
	
	public final static String TAG = "ASDK-Ext-ConfWebrtcSess";
	
	/**
	 * Set by ConferenceSessionImpl.connect just after the session is created.
	 * remoteStreamChangesCommit dereferences it to read the Last-N set.
	 */
	private ConferenceSessionImpl conferenceSession;
	

	public ConferenceWebrtcSessionImpl(
			String destination,
			WebrtcSessionCallbacks call, 
			WebrtcOptions opts, 
			WebrtcImpl sdk, 
			long externalId)
	{
		super(destination, call, opts, sdk, externalId);
	}

	public void setConferenceSession(ConferenceSessionImpl conferenceSession)
	{
		this.conferenceSession = conferenceSession;
	}
	
	@Override
	protected void remoteStreamChangesCommit()
	{
		// Copies are taken before the super call, so the loops below see this batch whatever the
		// base commit does to the pending sets.
		Set<WebrtcStreamImpl> added = (Set<WebrtcStreamImpl>) ConferenceWebrtcSessionImpl.this.addedRemoteWebrtcStreams.clone();
		Set<WebrtcStreamImpl> removed = (Set<WebrtcStreamImpl>) ConferenceWebrtcSessionImpl.this.removedRemoteWebrtcStreams.clone();
		
		//Complete setups
		super.remoteStreamChangesCommit();
		 
		Set<String> lastNEndpoints = this.conferenceSession.getLastNEndpoints();
		ConferenceLastNMode lastNMode = ((ConferenceSessionOptions) this.getOptions()).getLastNMode();
		
		for(final WebrtcStreamImpl webrtcStream: added)
		{
			JSONObject metadata = webrtcStream.getMetadata();
			if(metadata == null)
				continue;
			
			String endpoint = metadata.optString("endpointID");
			
			// An added stream counts as active when its endpoint is already in the Last-N set or
			// Last-N is DISABLED. In the other modes it waits for a LastNEndpointsChangeEvent.
			// Streams without metadata are skipped.
			if(lastNEndpoints.contains(endpoint) || lastNMode == ConferenceLastNMode.DISABLED)
			{
				Log.d(TAG, String.format("Stream for %s is active", webrtcStream.getAddress()));
				Util.doCallback(TAG, new Runnable() {
					@Override
					public void run()
					{
						((ConferenceSessionCallbacks)getCallbacks()).onConferenceStreamActive(webrtcStream);
					}});
			}
		}
		
		for(final WebrtcStreamImpl webrtcStream: removed)
		{	
			// Removed streams are reported inactive here only when Last-N is DISABLED. In the
			// other modes, inactivity comes from lastNEndpointsChange.
			if(lastNMode == ConferenceLastNMode.DISABLED)
			{
				Log.d(TAG, String.format("Stream for %s is inactive", webrtcStream.getAddress()));
				Util.doCallback(TAG, new Runnable() {
					@Override
					public void run()
					{
						((ConferenceSessionCallbacks)getCallbacks()).onConferenceStreamInactive(webrtcStream);
					}});
			}
		}
	}

	@Override
	protected void fireOnRenegotiateRequest()
	{
		// The request handed to the application overrides accept and reject to only log a warning,
		// since the session accepts on its own.
		final WebrtcRenegotiateRequest req = new WebrtcRenegotiateRequestImpl(this) {

			@Override
			public void accept()
			{
				Log.w(TAG, "Ignoring application request, conference renegotiations are automatically accepted");
			}

			@Override
			public void accept(WebrtcStreamConfiguration config)
			{
				Log.w(TAG, "Ignoring application request, conference renegotiations are automatically accepted");
			}

			@Override
			public void reject()
			{
				Log.w(TAG, "Ignoring application request, rejecting conference renegotiations is not supported");
			}};
		
		Util.doCallback(TAG, new Runnable() {
			@Override
			public void run()
			{
				ConferenceWebrtcSessionImpl.this.getCallbacks().onRenegotiateRequest(req);				
			}});

		Log.i(TAG, "Automatically accepting conference renegotiation");
		// Acceptance happens immediately after the callback is posted, without waiting for the
		// application's response.
		this.acceptReinvite();
	}
	
}
