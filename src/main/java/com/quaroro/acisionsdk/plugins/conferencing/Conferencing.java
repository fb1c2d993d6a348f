/*
 * Client for the "conferencing" RPC service. The constructor gets an RpcClient for the service
 * address with load-shared requests, and each public method builds a small JSON request, calls one
 * RPC method and decodes the reply. joinConference returns a ConferenceSessionImpl at once and
 * connects it only when the reply gives the focus RPC and WebRTC addresses. The create and details
 * calls report only through callbacks, and errors go through Util.doCallback labelled "JSONError"
 * or "RPCError".
 */
package com.quaroro.acisionsdk.plugins.conferencing;

import android.util.Log;

import com.quaroro.acisionsdk.QuaroroSdk;
import com.quaroro.acisionsdk.impl.Util;
import com.quaroro.acisionsdk.plugins.conferencing.impl.ConferenceSessionImpl;
import com.quaroro.acisionsdk.rpc.impl.RpcClient;
import com.quaroro.acisionsdk.rpc.impl.RpcClientOptions;
import com.quaroro.acisionsdk.rpc.impl.RpcJsonCallbacks;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Conferencing class is a plugin for conference services.
 */
public class Conferencing {
	private static final String SERVICE = "conferencing";
	private static final String TAG = "ASDK-Ext-Conference";
	private RpcClient rpc;
	private QuaroroSdk sdk;


	/**
	 * Construct a conferencing client.
	 * @param sdk
	 * @param serviceAddress
	 */
	public Conferencing( QuaroroSdk sdk, String serviceAddress ) {

		this.sdk = sdk;
		RpcClientOptions rpcOptions = new RpcClientOptions();
		rpcOptions.setLoadshareRequests(true);
		// Each Conferencing instance gets its own client, created with the load-share option set
		// on the options object beforehand.
		this.rpc = sdk.getRpc().getClientForAddress(serviceAddress, SERVICE, rpcOptions);
	}

	/**
	 * Join a conference.
	 *
	 * @param ConferenceID - entity id to connect to conference.
	 * @param conferencingCallbacks - callbacks for the conference session
	 * @param options - session options
	 * @return the conference session
	 */
	public ConferenceSession joinConference( String ConferenceID, ConferenceSessionCallbacks conferencingCallbacks, ConferenceSessionOptions options ) {
		// Only the conference id is required; null callbacks and null options are replaced with
		// defaults below.
		if ( ConferenceID == null ) throw new NullPointerException ( "Missing parameters" );

        final ConferenceSessionCallbacks callbacks;
        if ( conferencingCallbacks != null ) {
            callbacks = conferencingCallbacks;
        } else {
            // An empty anonymous subclass whose hooks do nothing, so later code can call callbacks
            // without null checks.
            callbacks = new ConferenceSessionCallbacks() {};
        }
        final ConferenceSessionOptions sessionOptions;
        if ( options != null ) {
            sessionOptions = options;
        } else {
            sessionOptions = new ConferenceSessionOptions();
        }

		// Created before the RPC so it can be returned at once; it stays unconnected until the
		// reply arrives, and stays unconnected if the call fails.
		final ConferenceSessionImpl conference = new ConferenceSessionImpl ( ConferenceID, sdk );
		JSONObject req = new JSONObject ( );
		try {
			req.put( "id", ConferenceID );
		}
        catch ( JSONException e ) {
			Log.e ( TAG, "Error generating request", e );
			// A failure to build the request is rethrown unchecked here, while createConference
			// reports the same failure through callbacks.
			throw new RuntimeException ( e );
		}

		// obtain the focus information
		rpc.call( "joinConference", req, new RpcJsonCallbacks ( ) {
			@Override
			public void onSuccess(JSONObject result) {
				String focusWebrtc;
				String focusRpc;
				// Both focus addresses are required; if either is missing, the error goes to
				// callbacks.onError and connect is never called.
				try {
					focusRpc     =     result.getString ( "focusRpc" );
					focusWebrtc  =     result.getString ( "focusWebrtc" );
				}
                catch ( JSONException e ) {
					Log.e ( TAG, "Error decoding response", e );
					Util.doCallback ( TAG, new Runnable() {
						@Override
						public void run() {
							callbacks.onError( "JSONError: " + e.getMessage() );
						}
					} );
					return;
				}
				// After these log lines, connect runs on the RPC callback thread with the caller's
				// callbacks and options.
				Log.i ( TAG, String.format ( "Found focus RPC address %s", focusRpc ) );
				Log.i ( TAG, String.format ( "Found focus Webrtc address %s", focusWebrtc ) );

				// connect to the focus
				conference.connect( focusRpc, focusWebrtc, callbacks, sessionOptions );
			}

			@Override
			public void onError(String error) {
				// The session returned earlier is never connected on this path; the caller learns
				// of it only through onError, which gets "RPCError: " followed by the error text.
				Log.e(TAG, String.format("Failed to find focus address: %s", error));
				Util.doCallback(TAG, new Runnable() {
					@Override
					public void run() {
						callbacks.onError("RPCError: " + error);
					}
				});
			}
		});
		// Returned before the RPC reply, so the caller must wait for callbacks to learn whether
		// the join worked.
		return conference;
	}


	/**
	 * Create an ad hoc conference
	 *
	 * @param callbacks the callbacks will return the ID of the new conference.
	 */
	public void createConference( final CreateConferenceCallbacks callbacks ) {
		// Callbacks are mandatory because they are the only way the new conference id reaches the
		// caller.
		if ( callbacks == null ) throw new NullPointerException( "Missing parameters" );

		JSONObject req = new JSONObject( );
		try {
			// "adhoc" marks this call apart from createGroupConference, which sends "group" and a
			// groupId to the same RPC method.
			req.put( "type", "adhoc" );
		}
        catch ( JSONException e ) {
			Log.e( TAG, "Error generating request", e );
			Util.doCallback(TAG, new Runnable() {
				@Override
				public void run() {
					callbacks.onError("JSONError", e.getMessage());
				}
			});
			// Returning after scheduling the error means no RPC is sent when the request could not
			// be built.
			return;
		}

		rpc.call( "createConference", req, new RpcJsonCallbacks( ) {
			@Override
			public void onError( final String error ) {
				Log.e( TAG, String.format( "Received error when creating conference: %s", error ) );
				Util.doCallback( TAG, new Runnable() {
					@Override
					public void run() {
						callbacks.onError( "RPCError", error );
					}
				} );
			}
			@Override
			public void onSuccess( JSONObject response ) {
				final String conferenceID;
				try {
					// A reply without "id" is reported as JSONError, and onSuccess is not called.
					conferenceID = response.getString( "id" );
				}
                catch ( JSONException e ) {
					Log.e( TAG, "Error decoding response", e );
					Util.doCallback( TAG, new Runnable() {
						@Override
						public void run() {
							callbacks.onError( "JSONError", e.getMessage() );
						}
					} );
					return;
				}
				Log.i( TAG, String.format( "Created conference ID %s", conferenceID ) );
				Util.doCallback( TAG, new Runnable() {
					@Override
					public void run() {
						// The id reaches the caller through Util.doCallback, like every other
						// result in this class.
						callbacks.onSuccess(conferenceID);
					}
				});
			}
		} );
	}

	/**
	 * Follows the same flow as createConference, but the request is
	 * {"type":"group","groupId":groupUri}; both arguments are required.
	 */
	public void createGroupConference( final String groupUri, final CreateConferenceCallbacks callbacks ) {
		if ( groupUri == null || callbacks == null ) throw new NullPointerException ( "Missing parameters" );

        JSONObject req = new JSONObject( );
        try {
            req.put( "type", "group" );
			req.put( "groupId", groupUri );
        }
        catch ( JSONException e ) {
            Log.e( TAG, "Error generating request", e );
            Util.doCallback(TAG, new Runnable() {
                @Override
                public void run() {
                    callbacks.onError("JSONError", e.getMessage());
                }
            });
            return;
        }

        rpc.call( "createConference", req, new RpcJsonCallbacks( ) {
            @Override
            public void onError( final String error ) {
                Log.e(TAG, String.format("Received error when creating conference: %s", error));
                Util.doCallback(TAG, new Runnable() {
                    @Override
                    public void run() {
                        callbacks.onError("RPCError", error);
                    }
                });
            }
            @Override
            public void onSuccess( JSONObject response ) {
				String id;
                try {
                    id = response.getString("id");
                }
                catch ( JSONException e ) {
                    Log.e( TAG, "Error decoding response", e );
                    Util.doCallback(TAG, new Runnable() {
                        @Override
                        public void run() {
                            callbacks.onError("JSONError", e.getMessage());
                        }
                    });
                    return;
                }
                // The id is copied into a final local because it is assigned inside the try block
                // and the Runnable must capture it.
                final String conferenceID = id;
                Log.i(TAG, String.format("Created group conference ID %s", conferenceID));
                Util.doCallback(TAG, new Runnable() {
                    @Override
                    public void run() {
                        callbacks.onSuccess(conferenceID);
                    }
                });
            }
        });
	}


	//get details doesn't reveal participants, just their count
	public void getConferenceDetails( final String conferenceID, final GetConferenceDetailsCallbacks callbacks ) {
		// Both arguments are required; the reply does not list participants, only the counts in
		// ConferenceDetails.
		if ( conferenceID == null || callbacks == null ) throw new NullPointerException( "Missing parameters" );

		JSONObject req = new JSONObject( );
		try {
			req.put( "id", conferenceID );
		} catch ( JSONException e ) {
			Log.e( TAG, "Error generating request", e );
			// As in joinConference, a failure to build the request is thrown rather than passed to
			// callbacks.
			throw new RuntimeException( e );
		}
		rpc.call( "getConferenceDetails", req, new RpcJsonCallbacks( ) {
			@Override
			public void onSuccess( JSONObject response ) {
				final boolean conferenceExists;
				final ConferenceDetails conferenceDetails;
				try {
					// conferenceExists is required, but conferenceDetails is optional; for example
					// {"conferenceExists":false} gives onSuccess(false, null).
					conferenceExists    =        response.getBoolean( "conferenceExists" );
					if ( response.has( "conferenceDetails" ) ) {
						// A present but malformed details object, such as one missing
						// maxParticipants, turns the whole reply into a JSONError.
						conferenceDetails = new ConferenceDetails ( response.getJSONObject ( "conferenceDetails" ) );
					} else {
						conferenceDetails = null;
					}
				} catch ( JSONException e ) {
					Log.e( TAG, "Error decoding response", e );
					Util.doCallback( TAG, new Runnable ( ) {
						@Override
						public void run ( ) {
							callbacks.onError( "JSONError", e.getMessage ( ) );
						}
					} );
					return;
				}
				// When the conference does not exist, the log shows "false"; otherwise it shows
				// the details object's inherited toString.
				Log.i( TAG, String.format( "Obtained details for conference %s: %s",  conferenceID, conferenceExists ? conferenceDetails : "false" ) );
				Util.doCallback( TAG, new Runnable ( ) {
					@Override
					public void run ( ) {
						callbacks.onSuccess( conferenceExists, conferenceDetails );
					}
				} );
			}

			@Override
			public void onError( final String error ) {
				// The conference id is included in the log so failures can be told apart when
				// several queries are in flight.
				Log.e( TAG, String.format( "Failed to get details for conference %s: %s", conferenceID, error ) );
				Util.doCallback( TAG, new Runnable ( ) {
					@Override
					public void run() {
						callbacks.onError( "RPCError", error );
					}
				});
			}
		} );
	}

}
