/*
 * Joins a conference and manages it. connect opens an RPC client for the conferencing service,
 * adds Last-N headers to the options, starts a WebRTC session through the SDK, and attaches a data
 * channel whose JSON events drive dominant-speaker and Last-N tracking. The current Last-N
 * endpoint set is held here and read by ConferenceWebrtcSessionImpl whenever remote streams
 * change, so the two objects share that state. ban, unban, kick, mute and getBannedAddresses send
 * RPC calls carrying the conference ID through the client that connect creates, so they need
 * connect to have run first. Results reach application callbacks through Util.doCallback.
 */
package com.quaroro.acisionsdk.plugins.conferencing.impl;

import android.util.Log;

import com.quaroro.acisionsdk.QuaroroSdk;
import com.quaroro.acisionsdk.impl.Util;
import com.quaroro.acisionsdk.plugins.conferencing.ConferenceLastNMode;
import com.quaroro.acisionsdk.plugins.conferencing.ConferenceSession;
import com.quaroro.acisionsdk.plugins.conferencing.ConferenceSessionCallbacks;
import com.quaroro.acisionsdk.plugins.conferencing.ConferenceSessionOptions;
import com.quaroro.acisionsdk.plugins.conferencing.ConferencingGenericCallbacks;
import com.quaroro.acisionsdk.plugins.conferencing.GetAddressesCallbacks;
import com.quaroro.acisionsdk.rpc.impl.RpcClient;
import com.quaroro.acisionsdk.rpc.impl.RpcJsonCallbacks;
import com.quaroro.acisionsdk.webrtc.WebrtcSession;
import com.quaroro.acisionsdk.webrtc.WebrtcStream;
import com.quaroro.acisionsdk.webrtc.impl.DataChannelCallbacks;
import com.quaroro.acisionsdk.webrtc.impl.WebrtcImpl;
import com.quaroro.acisionsdk.webrtc.impl.WebrtcStreamImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConferenceSessionImpl implements ConferenceSession
{

	private final static String TAG = "ASDK-Ext-ConferenceSess";
	
	private final static String SERVICE = "conferencing";
	/**
	 * Header names carrying the Last-N mode to the server; connect adds at most one of the two.
	 */
	private final static String LASTN_LIMIT_HEADER = "Conferencing-Last-N";
	private final static String LASTN_ADAPTIVE_HEADER = "Conferencing-Adaptive-Last-N";

	private QuaroroSdk sdk;
	private RpcClient rpcClient;

	private String conferenceID;
	private ConferenceWebrtcSessionImpl webrtcSession;
	/**
	 * Endpoint IDs from the latest Last-N event. It starts empty and is replaced as a whole by
	 * lastNEndpointsChange rather than edited, so a reference obtained earlier keeps the older
	 * set.
	 */
	private Set<String> lastNEndpoints;

	public ConferenceSessionImpl(String conferenceID, QuaroroSdk sdk) 
	{
		this.conferenceID = conferenceID;
		this.sdk = sdk;
		this.lastNEndpoints = new HashSet<String>();
	}

	public void connect(String destination, String conferenceID, final ConferenceSessionCallbacks callbacks, ConferenceSessionOptions options)
	{

		// The admin methods below all send through this client, so it stays null until connect
		// runs.
		this.rpcClient = this.sdk.getRpc().getClientForAddress(destination, SERVICE, null);

		// When the options have no header map, one is created and stored back, so the headers
		// added below travel with the options passed to connectTo.
		Map<String, String> headers = options.getCustomHeaders();
		if(headers == null) {
			headers = new HashMap<String, String>();
			options.setCustomHeaders(headers);
		}
		
		// ENABLED sends the limit as a decimal string, so a limit of 5 gives the header
		// Conferencing-Last-N with value "5". ADAPTIVE sends the adaptive flag. Any other mode is
		// normalised to DISABLED, which ConferenceWebrtcSessionImpl reads to report every added or
		// removed stream directly.
		switch (options.getLastNMode()) 
		{
			case ENABLED:	
				headers.put(LASTN_LIMIT_HEADER, Integer.toString(options.getLastNLimit())); 
				break;
			case ADAPTIVE:
				headers.put(LASTN_ADAPTIVE_HEADER, "true");
				break;
			default:
				options.setLastNMode(ConferenceLastNMode.DISABLED);
		}
		
		// Conference events arrive over the data channel, so it is switched on regardless of what
		// the caller set.
		options.setDataChannel(true);
		// Passing the subclass type makes the SDK build a ConferenceWebrtcSessionImpl, which
		// reports stream activity and auto-accepts renegotiations.
		this.webrtcSession = ((WebrtcImpl) this.sdk.getWebrtc()).connectTo(ConferenceWebrtcSessionImpl.class, conferenceID, callbacks, options);

		// On a null session the failure goes to the application's onError, and no data-channel
		// listener is attached.
		if(this.webrtcSession == null)
		{
			Log.e(TAG, "Webrtc.connectTo returned null!");
			Util.doCallback(TAG, new Runnable() {
				@Override
				public void run()  {
					callbacks.onError("InternalError: could not connect to conference server");
				}});
		}
		else
		{
			// The back-reference is needed by
			// ConferenceWebrtcSessionImpl.remoteStreamChangesCommit, which reads the Last-N set
			// through it.
			this.webrtcSession.setConferenceSession(this);
			
			// Set up the data-channel used for conference events
			DataChannelCallbacks dataChannelCallbacks = new DataChannelCallbacks(){

				@Override
				public void onMessage(String data)
				{
					// A message that is not valid JSON is logged and dropped.
					JSONObject json;
					try
					{
						json = new JSONObject(data);
					}
					catch (JSONException e)
					{
						Log.w(TAG, String.format("Received unrecognised datachannel message %s", data));
						return;
					}

					// A missing colibriClass gives "" from optString, which falls through to the
					// default branch and is only logged.
					String jvbEventType = json.optString("colibriClass");
					switch(jvbEventType)
					{
						case "LastNEndpointsChangeEvent":
							Log.i(TAG, String.format("Last-N set now contains %s", json.optJSONArray("lastNEndpoints")));
							lastNEndpointsChange(json);
							break;
						// This event is logged only; no application callback follows.
						case "InLastNChangeEvent":
							Log.i(TAG, String.format("This endpoint is %s in the Last-N set", json.optBoolean("newValue") ? "now" : "no longer"));
							break;
						case "DominantSpeakerEndpointChangeEvent":
							Log.i(TAG, String.format("Dominant speaker is now endpoint %s", json.optString("dominantSpeakerEndpoint")));
							dominantSpeakerEndpointChange(json);
							break;
						// The server's mute request is applied locally first, and only then is the
						// application told.
						case "AudioMuteRequestEvent":
							Log.i(TAG, "A conference owner has requested that the client be muted.");
							//mute the local webrtc session
							ConferenceSessionImpl.this.webrtcSession.mute();
							//tell the app that it has been muted by server
							Util.doCallback(TAG, new Runnable() {
								@Override
								public void run()
								{
									callbacks.onConferenceAudioMuted();
								}});
							break;
						default:
							Log.w(TAG, String.format("Received unrecognised JVB event %s", jvbEventType));
					}
				}};
				
			// Conference events are received on data channel 0.
			this.webrtcSession.dataChannelAdd(0, dataChannelCallbacks);
		}

	}
	
	/**
	 * Returns the live field rather than a copy, so a caller sees the set as of this call.
	 */
	protected Set<String> getLastNEndpoints()
	{
		return this.lastNEndpoints;
	}
	
	/**
	 * Finds the first remote stream whose metadata endpointID equals the event's
	 * dominantSpeakerEndpoint, then falls back to the local stream. For example, an event naming
	 * "x1" selects the remote stream whose endpointID is "x1". If nothing matches, only a warning
	 * is logged.
	 */
	protected void dominantSpeakerEndpointChange(JSONObject json)
	{
		String dominantEndpoint = json.optString("dominantSpeakerEndpoint");
		final ConferenceSessionCallbacks callbacks = (ConferenceSessionCallbacks) this.getWebrtcSession().getCallbacks();	
		WebrtcStream dominantStream = null;
		
		//Scan the streams in this conference
		for(WebrtcStream stream: this.getWebrtcSession().getRemoteWebrtcStreams())
		{
			String streamEndpoint = ((WebrtcStreamImpl) stream).getMetadata().optString("endpointID");
			if(dominantEndpoint.equals(streamEndpoint))
			{
				dominantStream = stream;
				break;
			}
		}
		
		//If we didn't find out who it was, maybe it's us...?
		if(dominantStream == null) 
		{
			if(dominantEndpoint.equals(((WebrtcStreamImpl)this.getWebrtcSession().getLocalWebrtcStream()).getMetadata().optString("endpointID")))
				dominantStream = this.getWebrtcSession().getLocalWebrtcStream();
		}
		
		if(dominantStream != null)
		{
			Log.i(TAG, String.format("Stream %s is the dominant speaker", dominantStream.getDeviceAddress()));
			final WebrtcStream finalDominantStream = dominantStream;
			Util.doCallback(TAG, new Runnable()
			{

				@Override
				public void run()
				{
					callbacks.onConferenceStreamIsDominantSpeaker(finalDominantStream);
				}
			});
		}
		else
			Log.w(TAG, String.format("Could not find matching stream for dominant speaker endpoint %s", dominantEndpoint));
	}
	
	/**
	 * Diffs the new Last-N list against the stored set. With old {A,B} and new [B,C], C is
	 * reported active and A inactive, B gets no callback, and the set becomes {B,C}. Endpoints
	 * without a matching remote stream are still recorded, but they produce no callback.
	 */
	protected void lastNEndpointsChange(JSONObject json)
	{
		JSONArray endpointArray = json.optJSONArray("lastNEndpoints");
		Map<String,WebrtcStream> endpoints = new HashMap<String,WebrtcStream>();
		Set<String> newEndpoints = new HashSet<String>();
		final ConferenceSessionCallbacks callbacks = (ConferenceSessionCallbacks) this.getWebrtcSession().getCallbacks();
		
		//Scan remote streams and build a mapping from endpoint ID to stream for this conference
		for(WebrtcStream stream: this.getWebrtcSession().getRemoteWebrtcStreams())
		{
			String endpoint = ((WebrtcStreamImpl)stream).getMetadata().optString("endpointID");
			// If two remote streams share an endpointID, the later one in iteration order wins the
			// map entry.
			endpoints.put(endpoint, stream);
		}
		
		//Scan the new list of Last-N endpoints
		for(int i = 0; i < endpointArray.length(); ++i)
		{
			String endpoint = endpointArray.optString(i);
			newEndpoints.add(endpoint);
			
			if(!this.lastNEndpoints.contains(endpoint))
			{
				//If this endpoint didn't appear in the old list, we can conclude it became active
				final WebrtcStream stream = endpoints.get(endpoint);
				if(stream != null)
				{
					Util.doCallback(TAG, new Runnable() {
						@Override
						public void run()
						{
							callbacks.onConferenceStreamActive(stream);
						}});
				}
			}
		}
		
		//Scan the old Last-N endpoint list
		for(String endpoint: this.lastNEndpoints)
		{
			if(!newEndpoints.contains(endpoint))
			{
				//If this endpoint didn't appear in the new list, we can conclude it became inactive
				final WebrtcStream stream = endpoints.get(endpoint);
				if(stream != null)
				{
					Util.doCallback(TAG, new Runnable() {
						@Override
						public void run()
						{
							callbacks.onConferenceStreamInactive(stream);
						}});
				}
			}
		}
		
		//Swap the old set for the new one
		this.lastNEndpoints = newEndpoints;
	}

	@Override
	public WebrtcSession getWebrtcSession()
	{
		return this.webrtcSession;
	}

	@Override
	public String getConferenceID()
	{
		return this.conferenceID;
	}

	@Override
	public void ban(List<String> addresses)
	{
		ban(addresses, null);
	}

	/**
	 * Addresses are normalised with the SDK's default domain by Util.fixDestinations. If building
	 * the parameters fails, the failure is logged and neither a request nor a callback is made. A
	 * null callbacks argument is allowed, because the adapter substitutes a default.
	 */
	@Override
	public void ban(List<String> addresses, ConferencingGenericCallbacks callbacks)
	{
		JSONObject params = new JSONObject();
		try
		{
			params.put("conferenceId", this.conferenceID);
			params.put("addresses", new JSONArray(Util.fixDestinations(addresses, sdk.getDefaultDomain())));
		}
		catch (JSONException e)
		{
			Log.e(TAG, "Error generating request", e);
			return;
		}

		rpcClient.call("ban", params, new GenericCallbackAdapter(callbacks));
		
	}

	@Override
	public void unban(List<String> addresses)
	{
		unban(addresses, null);		
	}

	/**
	 * Builds the same request shape as ban; only the RPC method name differs.
	 */
	@Override
	public void unban(List<String> addresses, ConferencingGenericCallbacks callbacks)
	{
		JSONObject params = new JSONObject();
		try
		{
			params.put("conferenceId", this.conferenceID);
			params.put("addresses", new JSONArray(Util.fixDestinations(addresses, sdk.getDefaultDomain())));
		}
		catch (JSONException e)
		{
			Log.e(TAG, "Error generating request", e);
			return;
		}

		rpcClient.call("unban", params, new GenericCallbackAdapter(callbacks));
	}

	/**
	 * Unlike the other requests, null callbacks are rejected here. The "addresses" array in the
	 * reply becomes a list. A malformed reply reports onError("JSONError", ...), and an RPC
	 * failure reports onError("RPCError", ...).
	 */
	@Override
	public void getBannedAddresses(final GetAddressesCallbacks callbacks)
	{
		if(callbacks == null)
			throw new NullPointerException();
		
		JSONObject params = new JSONObject();
		try 
		{
			params.put("conferenceId", this.conferenceID);
		}
		catch (JSONException e)
		{
			Log.e(TAG, "Error generating request", e);
			return;
		}

		this.rpcClient.call("getBannedAddresses", params, new RpcJsonCallbacks(){

			@Override
			public void onSuccess(JSONObject result)
			{
				
				final ArrayList<String> list;
				try
				{
					JSONArray addresses = result.getJSONArray("addresses"); 
					list = new ArrayList<String>(addresses.length());
					for(int i = 0; i < addresses.length(); ++i)
					{
						list.add(addresses.getString(i));
					}
				}
				catch(final JSONException e)
				{
					Log.e(TAG, "Error decoding response", e);
					Util.doCallback(TAG, new Runnable() {
						@Override
						public void run()
						{
							callbacks.onError("JSONError", e.getMessage());	
						}});
					return;
				}
				
				Util.doCallback(TAG, new Runnable() {
					@Override
					public void run()
					{
						callbacks.onSuccess(list);			
					}});

			}

			@Override
			public void onError(final String errorMessage)
			{
				Util.doCallback(TAG, new Runnable() {
					@Override
					public void run()
					{
						callbacks.onError("RPCError", errorMessage);
					}});
			}});
		
	}

	@Override
	public void kick(List<String> addresses)
	{
		kick(addresses, null);
	}

	/**
	 * Builds the same request shape as ban, sent as "kick".
	 */
	@Override
	public void kick(List<String> addresses, ConferencingGenericCallbacks callbacks)
	{
		JSONObject params = new JSONObject();
		try
		{
			params.put("conferenceId", this.conferenceID);
			params.put("addresses", new JSONArray(Util.fixDestinations(addresses, sdk.getDefaultDomain())));
		}
		catch (JSONException e)
		{
			Log.e(TAG, "Error generating request", e);
			return;
		}

		this.rpcClient.call("kick", params, new GenericCallbackAdapter(callbacks));
	}


	@Override
	public void mute(List<String> addresses)
	{
		mute(addresses, null);
	}

	/**
	 * Mutes other participants' addresses through the server. The local mute is handled
	 * separately, by AudioMuteRequestEvent.
	 */
	@Override
	public void mute(List<String> addresses, ConferencingGenericCallbacks callbacks)
	{
		JSONObject params = new JSONObject();
		try
		{
			params.put("conferenceId", this.conferenceID);
			params.put("addresses", new JSONArray(Util.fixDestinations(addresses, sdk.getDefaultDomain())));
		}
		catch (JSONException e)
		{
			Log.e(TAG, "Error generating request", e);
			return;
		}

		this.rpcClient.call("mute", params, new GenericCallbackAdapter(callbacks));
	}

	/**
	 * Bridges RPC results to ConferencingGenericCallbacks, ignoring the result body. A default
	 * callbacks instance is substituted for null, which is what lets the one-argument overloads
	 * pass null. Success and error are both posted through Util.doCallback.
	 */
	private class GenericCallbackAdapter extends RpcJsonCallbacks
	{

		private ConferencingGenericCallbacks callbacks;

		public GenericCallbackAdapter(ConferencingGenericCallbacks callbacks)
		{
			if(callbacks == null)
				this.callbacks = new ConferencingGenericCallbacks();
			else
				this.callbacks = callbacks;
		}

		@Override
		public void onSuccess(JSONObject result)
		{
			Util.doCallback(TAG, new Runnable() {
				@Override
				public void run()
				{
					GenericCallbackAdapter.this.callbacks.onSuccess();					
				}});
		}

		@Override
		public void onError(final String error)
		{
			Util.doCallback(TAG, new Runnable() {
				@Override
				public void run()
				{
					GenericCallbackAdapter.this.callbacks.onError("RPCError", error);
				}});
		}
	}
}
