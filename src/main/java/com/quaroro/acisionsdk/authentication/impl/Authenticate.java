/*
 * Runs one client authentication over a WAMP connection on a websocket and delivers the server's
 * bootstrap configuration, or a failure, to the supplied callbacks. The constructor builds the
 * connect URL and connects. On open, onConnectionOpen either skips straight to getBootstrapConfig
 * when a refresh token was given, or asks for the server's mechanisms. sendMechanisms then picks a
 * SASL client and requests authentication. Replies feed onChallenge or onOutcome, and success
 * leads to getBootstrapConfig. The field callbackPending is shared by the success, error and close
 * paths, so that onConnectionClose reports a failure only while no outcome has been delivered.
 */
package com.quaroro.acisionsdk.authentication.impl;

import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.quaroro.acisionsdk.QuaroroSdkConfiguration;
import com.quaroro.acisionsdk.impl.websocket.WampCallCallbacks;
import com.quaroro.acisionsdk.impl.websocket.WampConnection;
import com.quaroro.acisionsdk.impl.websocket.WampConnectionCallbacks;
import com.quaroro.acisionsdk.impl.websocket.WebsocketHandler;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.apache.harmony.javax.security.sasl.SaslClient;
import org.apache.harmony.javax.security.sasl.SaslException;
import org.apache.qpid.management.common.sasl.PlainSaslClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Retrieve client configuration from the server
 * Uses the WAMP protocol over Websocket and SASL authentication
 */
public class Authenticate
{
	private static final String TAG = "ASDK-Authenticate";
	/**
	 * This one connection carries every RPC of a run, and closeWampSasl disconnects it on both the
	 * success and the error paths.
	 */
	private final WampConnection wamp = new WampConnection();
	/**
	 * Set in sendMechanisms from the server's mechanism list and nulled again by closeWampSasl.
	 * onChallenge and createCredentials read its mechanism name.
	 */
	private SaslClient client = null;
	private AuthenticationCallbacks callbacks;
	/**
	 * True from construction until an outcome is delivered. It is volatile because the
	 * immediate-URL probe runs on another thread before posting back.
	 */
	private volatile boolean callbackPending;
	/**
	 * This is the prefix for RPC procedure names, for example prefix + "/requestMechanisms", and
	 * not the address connected to. The connect address is built from baseUrl.
	 */
	private String baseWampUri;

	private String apiKey;
	private String baseUrl;
	private String username;
	private String password;
	/**
	 * When set, only the ANONYMOUS mechanism is accepted, with no fallback to the others.
	 */
	private boolean anonymous;

	/**
	 * Makes createCredentials send the password under "authAccessToken" instead of "authCode".
	 */
	private boolean authAccessToken;

	/**
	 * When present, it is appended to the connect URL and the SASL exchange is skipped.
	 */
	private String refreshToken;

	/**
	 * Create instance and open the websocket connection
	 * If a refresh token is present in the server configuration, the bootstrap is requested directly,
	 * otherwise a SASL mechanism is chosen: ANONYMOUS if anonymous is set, else PLAIN, else X-QUARORO-OAUTH
	 * @param config Local SDK configuration
	 * @param serverConfig Server client configuration possibly containing refresh token
	 * @param cb Call backs
	 */
	public Authenticate(final QuaroroSdkConfiguration config, final JSONObject serverConfig, final AuthenticationCallbacks cb)
	{
		this.callbacks = cb;
		// Set before connecting, so a close or error that arrives before any reply still reaches
		// onFailure.
		this.callbackPending = true;

		this.baseWampUri = "http://sdk.vendor.example/auth/v1.3";

		this.refreshToken = null;
		if(config != null)
		{
			if(config.getApiKey() != null)
			{
				this.apiKey = config.getApiKey();
			}

			if(config.getBaseUrl() != null)
			{
				this.baseUrl = config.getBaseUrl();
			}

			if(config.getUsername() != null)
			{
				this.username = config.getUsername();
			}

			if(config.getPassword() != null)
			{
				this.password = config.getPassword();
			}

			// The refresh token is read only when config is non-null. opt returns the stored
			// value, which is cast to String.
			if(serverConfig.has("refreshToken"))
			{
				this.refreshToken = (String)serverConfig.opt("refreshToken");
			}

			this.anonymous = config.getAnonymous();
			this.authAccessToken = config.getAuthenticationAccessToken();
		}

		final String baseUrl;
		if(this.baseUrl.matches("^wss?://.*"))
		{
			baseUrl = String.format("%s/auth/v1.3?apiKey=%s", this.baseUrl, this.apiKey);
		}
		else
		{
			final String newBaseUrl = this.baseUrl.replaceFirst(".*://", "");
			this.baseUrl = newBaseUrl;
			baseUrl = String.format("wss://%s/auth/v1.3?apiKey=%s", this.baseUrl, this.apiKey);
		}

		final String remoteUrl;
		// The token is added as a second query parameter, e.g. "...?apiKey=K&refreshToken=T".
		if(this.refreshToken != null)
		{
			remoteUrl = String.format("%s&refreshToken=%s", baseUrl, this.refreshToken);
		}
		else
		{
			remoteUrl = baseUrl;
		}

		// onOpen starts the exchange. onClose and onError both go to onConnectionClose, with
		// status 0 or 1 respectively.
		wamp.connect(remoteUrl, new WampConnectionCallbacks()
		{
			@Override
			public void onOpen()
			{
				Authenticate.this.onConnectionOpen();
			}

			@Override
			public void onClose()
			{
				Authenticate.this.onConnectionClose(0, "The connection closed normally");
			}

			@Override
			public void onError()
			{
				Authenticate.this.onConnectionClose(1, "The connection had an error");
			}
			
		});       
	}

	/**
	 * Called once the websocket connection is open; requests the bootstrap or the server mechanisms
	 */
	private void onConnectionOpen()
	{
		Log.d(TAG, "onConnectionOpen");
		
		// With a refresh token the SASL steps are skipped and the bootstrap is requested at once.
		if(this.refreshToken != null)
		{
			Log.d(TAG, "Already authenticated, get bootstrap");
			
			getBootstrapConfig();
		}
		else
		{
			final String fullUriString = String.format("%s/requestMechanisms", baseWampUri);
	        
	        // The result is cast to a JSONArray of mechanism names and handed to sendMechanisms.
	        wamp.call(fullUriString, new WampCallCallbacks()
	        {
				@Override
				public void onResult(Object result)
				{
					Authenticate.this.sendMechanisms((JSONArray)result);
				}

				@Override
				public void onError(String errorUri, String errorDesc)
				{
					Log.w(TAG, String.format("Error getting mechanisms: %s: %s", errorUri, errorDesc));
					
					closeWampSaslAndSendError();
				}
	        });
		}
	}

	/**
	 * Connection will be closed
	 */
	public void close()
	{
		Log.d(TAG, "Closing connection");
		
		// Leaves callbackPending unchanged and calls no callback, so a close reported afterwards
		// through onConnectionClose still triggers onFailure if no outcome was delivered.
		closeWampSasl();
	}

	/**
	 * @param status 0 for a normal close, 1 for an error
	 * @param reason Description in human readable form
	 */
	private void onConnectionClose(final int status, final String reason)
	{
		Log.d(TAG, String.format("onConnectionClose - code:%d reason: %s", status, reason));

		// Test and clear, so repeated close or error events report at most one failure from this
		// method.
		if(callbackPending)
		{
			callbackPending = false;
			callbacks.onFailure(null);
		}

		// Runs even when nothing was pending, to drop the SASL client and disconnect.
		closeWampSasl();
	}

	/**
	 * Received server mechanisms
	 * Try and find a suitable Sasl Client
	 * @param mechanisms Server mechanisms
	 */
	private void sendMechanisms(final JSONArray mechanisms)
	{
		Log.d(TAG, String.format("Got mechanisms - %s", mechanisms.toString()));

		try
		{
			boolean containsAnonymous = false;
			boolean containsPlain = false;
			boolean containsXQuaroroOAUTH = false;
			for(int i = 0; i < mechanisms.length(); i++)
			{
				// Null entries are skipped. Duplicates are harmless because each name only sets a
				// flag.
				final String mechanism = (String)mechanisms.opt(i);
				if(mechanism != null)
				{
					if(mechanism.equals("ANONYMOUS"))
					{
						containsAnonymous = true;
					}
					if(mechanism.equals("PLAIN"))
					{
						containsPlain = true;
					}
					if(mechanism.equals("X-QUARORO-OAUTH"))
					{
						containsXQuaroroOAUTH = true;
					}
				}
			}

			//Anonymous only uses ANONYMOUS; otherwise prefer PLAIN, then X-QUARORO-OAUTH
			if(anonymous)
			{
				// If ANONYMOUS is not on offer, client stays null and the null check below reports
				// failure, e.g. offer ["PLAIN"] with anonymous set leads to onFailure(null).
				if(containsAnonymous)
				{
					SaslCallbackHandler sch = new SaslCallbackHandler(null, null);
					client = new AnonymousSaslClient(sch);
				}
			}
			else if(containsPlain)
			{
				// PLAIN gets its credentials through the handler's name and password callbacks.
				SaslCallbackHandler sch = new SaslCallbackHandler(username, password);
				client = new PlainSaslClient(null, sch);
			}
			else if(containsXQuaroroOAUTH)
			{
				client = new XQuaroroOAuthSaslClient();
			}
		}
		catch(SaslException e)
		{
			Log.w(TAG, "Issues initialising SaslClient", e);
			
			closeWampSaslAndSendError();
			return;
		}

		// A null client means no acceptable mechanism was offered, e.g. an empty list with
		// anonymous unset.
		if(client == null)
		{
			Log.w(TAG, "SaslClient failed to be created");

			closeWampSaslAndSendError();
		}
		else
		{
			final String answer = client.getMechanismName();
			
			Log.d(TAG, "Using mechanism - " + answer);

			final byte[] data;
			try
			{
				// For mechanisms other than X-QUARORO-OAUTH, createCredentials supplies an empty
				// challenge.
				if(client.hasInitialResponse())
				{
					data = client.evaluateChallenge(createCredentials());
				}
				else
				{
					data = null;
				}
			}
			catch(SaslException e)
			{
				Log.w(TAG, "Error evaluating challenge", e);

				closeWampSaslAndSendError();
				return;
			}
			// The arguments take the form {"mechanism": name, "response": base64}. The "response"
			// key is left out when there is no initial response.
			final JSONObject arguments = new JSONObject();
			try
			{
				arguments.putOpt("mechanism", answer);
				if(data != null)
				{
					//Need to make base-64 encoded string
					String datum = Base64.encodeToString(data, Base64.NO_WRAP);
					// NO_WRAP keeps the Base64 text free of line breaks. For example, the single
					// byte 'a' becomes "YQ==".
					arguments.put("response", datum);	
				}
			}
			catch(JSONException e)
			{
				Log.w(TAG, "Failed to create arguments", e);
				
				closeWampSaslAndSendError();
				return;
			}

			final String fullUriString = String.format("%s/requestAuthentication", baseWampUri);
	        
	        // A reply of type "challenge" goes to onChallenge with its Base64 challenge. Any other
	        // type goes to onOutcome, which accepts only "success".
	        wamp.call(fullUriString, new WampCallCallbacks()
	        {
				@Override
				public void onResult(Object result)
				{
					final JSONObject res = (JSONObject)result;
					if(res == null)
					{
						Log.d(TAG, "Failed to interpret request authentication results");
						
						closeWampSaslAndSendError();
					}
					else
					{
						final String type = (String)res.opt("type");
						Log.d(TAG, "Request Authentication result - " + result + " " + type);
						if(type.equals("challenge"))
						{
							Authenticate.this.onChallenge((String)res.opt("challenge"));
						}
						else
						{
							Authenticate.this.onOutcome(type);
						}
					}
				}

				@Override
				public void onError(String errorUri, String errorDesc)
				{
					Log.w(TAG, String.format("Error requesting authentication: %s: %s", errorUri, errorDesc));

					closeWampSaslAndSendError();
				}
	        }, arguments);
		}
	}

	/**
	 * @return Encoded credentials for first response
	 */
	private byte[] createCredentials()
	{
		// Encoding or JSON failures yield an empty array instead of throwing, so the exchange
		// continues with an empty initial response.
		byte[] credentials;
		// X-QUARORO-OAUTH sends JSON, e.g. username "u" and password "c" give
		// {"username":"u","authCode":"c"}. With authAccessToken set, the password goes under
		// "authAccessToken" instead.
		if(client.getMechanismName().equals("X-QUARORO-OAUTH"))
		{
			final JSONObject credentialsJson = new JSONObject();
			try
			{
				// In org.json, putting a null value removes the key, so a null username, or a null
				// password with authAccessToken set, leaves that key out.
				credentialsJson.put("username", username);

				if(authAccessToken)
				{
					credentialsJson.put("authAccessToken", password);
				}
				else if(password != null)
				{
					credentialsJson.put("authCode", password);
				}

				credentials = credentialsJson.toString().getBytes("UTF-8");
			}
			catch(JSONException e)
			{
				Log.w(TAG, "Failed to fill in credentials", e);
				
				credentials = new byte[0];
			}
			catch(UnsupportedEncodingException e)
			{
				Log.w(TAG, "Failed to convert to UTF-8", e);
				
				credentials = new byte[0];
			}
		}
		else
		{
			credentials = new byte[0];
		}
		return credentials;
	}

	/**
	 * Received challenge
	 * XQuaroro specific.
	 * If the challenge has an immediate URL, it is requested to probe whether the user is already logged in,
	 * otherwise authentication fails with the interactive url passed to the failure callback
	 * @param challengeString base-64 encoded challenge
	 */
	private void onChallenge(String challengeString)
	{
		Log.d(TAG, "onChallenge");

		// Only the OAuth mechanism expects a challenge. A challenge during any other mechanism
		// ends the run with a failure.
		if(!client.getMechanismName().equals("X-QUARORO-OAUTH"))
		{
			Log.w(TAG, "Unexpected challenge");

			closeWampSaslAndSendError();
		}
		else if(challengeString == null || client == null)
		{
			Log.w(TAG, "Bad challenge");

			closeWampSaslAndSendError();
		}
		else
		{
			byte[] challenge = Base64.decode(challengeString, Base64.DEFAULT);

			// Create final response
			final byte[] response;
			try
			{
				// If the client is already complete, response stays null and is treated as an
				// unexpected challenge below.
				if(!client.isComplete())
				{
					response = client.evaluateChallenge(challenge);
				}
				else
				{
					response = null;
				}
			}
			catch(SaslException e)
			{
				Log.w(TAG, "Error evaluating challenge", e);
				
				closeWampSaslAndSendError();
				return;
			}

			if(response == null)
			{
				Log.w(TAG, "Unexpected challenge");

				closeWampSaslAndSendError();
				return;
			}

			final String responseText;
			try
			{
				responseText = new String(response, "UTF-8");
			}
			catch(UnsupportedEncodingException e)
			{
				Log.w(TAG, "Couldn't convert response", e);

				closeWampSaslAndSendError();
				return;
			}

			final JSONObject j;
			try
			{
				// The evaluated response must be JSON and may carry "immediateUrl" and
				// "interactiveUrl".
				j = new JSONObject(responseText);
			}
			catch(JSONException e)
			{
				Log.w(TAG, "Couldn't convert response to json", e);

				closeWampSaslAndSendError();
				return;
			}

			final String immediate = (String)j.opt("immediateUrl");
			if(immediate != null)
			{
				Log.d(TAG, "ImmediateUrl: " + immediate);
			}

			final String interactive = (String)j.opt("interactiveUrl");
			if(interactive != null)
			{
				Log.d(TAG, "InteractiveUrl: " + interactive);
			}

			// The HTTP probe runs on its own thread. Each of its outcomes is posted through
			// WebsocketHandler.runOnUiThread instead of running on the probe thread.
			if(immediate != null)
			{
				Runnable r = new Runnable()
				{
					@Override
					public void run()
					{
						HttpURLConnection con = null;
						try
						{
							URL url = new URL(immediate);
							con = (HttpURLConnection)url.openConnection();
							// Redirects are not followed, so the 3xx Location header, which
							// carries the code, can be read.
							con.setInstanceFollowRedirects(false);
							// Both the connect and read phases are limited.
							con.setConnectTimeout(5000); //Five seconds
							con.setReadTimeout(5000); //Five seconds
							con.connect();
							int responseCode = con.getResponseCode();
							String location = con.getHeaderField("Location");
							//location could be null if the status is not actually a redirect code
							if(responseCode >= 300 && responseCode < 400)
							{
								// Parse the auth code from the redirect's query
								String code = location == null ? null : Uri.parse(location).getQueryParameter("code");
								if(code != null)
								{
									final JSONObject out = new JSONObject();
									try
									{
										out.put("authCode", code);
									}
									catch(JSONException e1)
									{
										Log.w(TAG, "Couldn't add authCode", e1);

										WebsocketHandler.runOnUiThread(new Runnable()
										{
											@Override
											public void run()
											{
												// Every probe failure passes the interactive URL, so
												// the caller can fall back to interactive login.
												closeWampSaslAndSendError(interactive);
											}
										});
										return;
									}
									WebsocketHandler.runOnUiThread(new Runnable()
									{
										@Override
										public void run()
										{
											try
											{
												// Continues the SASL exchange with the authorization
												// code as the next response.
												Authenticate.this.sendResponse(out.toString().getBytes("UTF-8"));
											}
											catch(UnsupportedEncodingException e)
											{
												Log.w(TAG, "Couldn't encode string for OAuth response", e);

												closeWampSaslAndSendError(interactive);
											}
										}
									});
								}
								else
								{
									Log.w(TAG, String.format("OAuth redirect parse error: %s", location));

									WebsocketHandler.runOnUiThread(new Runnable()
									{
										@Override
										public void run()
										{
											closeWampSaslAndSendError(interactive);
										}
									});
								}
							}
							else
							{
								//Not redirect URI, so assume that we are not currently authorised
								Log.w(TAG, "Immediate Url not redirected");

								WebsocketHandler.runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										closeWampSaslAndSendError(interactive);
									}
								});
							}
						}
						catch(SocketTimeoutException e)
						{
							Log.w(TAG, "Timeout trying immediate auth");

							WebsocketHandler.runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									closeWampSaslAndSendError(interactive);
								}
							});
						}
						catch(IOException e)
						{
							Log.w(TAG, "Error trying immediate auth");

							WebsocketHandler.runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									closeWampSaslAndSendError(interactive);
								}
							});
						}
						finally
						{
							if(con != null)
							{
								// Releases the HTTP connection on every path, including early
								// returns and exceptions.
								con.disconnect();
							}
						}
					}
				};

				final Thread t = new Thread(r, TAG + "-OAuthImmediate");
				t.start();
			}
			else
			{
				Log.d(TAG, "Interactive auth required: - " + interactive);

				// Without an immediate URL the run fails at once. The interactive URL passed on
				// may itself be null.
				closeWampSaslAndSendError(interactive);
			}
		}
	}

	/**
	 * Send a response to an intermediate challenge
	 * Sends authentication request to server
	 * @param response Non-encoded response - may be null if the mechanism needs to send an empty response
	 */
	public void sendResponse(byte[] response)
	{
		Log.d(TAG, "sendResponse");
		JSONObject arguments = new JSONObject();
		// A null response sends empty arguments with no "response" key.
		if(response != null)
		{
			//Need to make base-64 encoded string
			final String encodedResponse = Base64.encodeToString(response, Base64.NO_WRAP);
			try
			{
				arguments.putOpt("response", encodedResponse);
			}
			catch(JSONException e)
			{
				Log.w(TAG, "Failed to create response", e);

				closeWampSaslAndSendError();
				return;
			}	
		}

		final String fullUriString = String.format("%s/SendResponse", baseWampUri);
        
        // Replies are handled the same way as requestAuthentication replies, so challenges can
        // repeat until an outcome arrives.
        wamp.call(fullUriString, new WampCallCallbacks()
        {
			@Override
			public void onResult(Object result)
			{
				final JSONObject res = (JSONObject)result;
				if(res == null)
				{
					Log.d(TAG, "Failed to interpret request authentication results");

					closeWampSaslAndSendError();
				}
				else
				{
					final String type = (String)res.opt("type");
					Log.d(TAG, "Request Authentication result - " + result + " " + type);
					if(type.equals("challenge"))
					{
						Authenticate.this.onChallenge((String)res.opt("challenge"));
					}
					else
					{
						Authenticate.this.onOutcome(type);
					}
				}
			}

			@Override
			public void onError(String errorUri, String errorDesc)
			{
				Log.w(TAG, String.format("Error requesting authentication: %s: %s", errorUri, errorDesc));

				closeWampSaslAndSendError();
			}
        }, arguments);
	}

	/**
	 * Any outcome type other than "success", such as "failure", ends with onFailure(null).
	 */
	private void onOutcome(String outcome)
	{
		if(outcome.equals("success"))
		{
			Log.d(TAG, "Successful authentication, now get bootstrap");

			getBootstrapConfig();
		}
		else
		{
			Log.w(TAG, "Couldn't authenticate");

			closeWampSaslAndSendError();
		}
	}

	/**
	 * Post-authentication, retrieve server's client configuration
	 * User onSuccess will be called
	 * Connection will be closed
	 */
	private void getBootstrapConfig()
	{
		Log.d(TAG, "getBootstrapConfig");
		
		final String fullUriString = String.format("%s/getBootstrapConfig", baseWampUri);
        
        wamp.call(fullUriString, new WampCallCallbacks()
        {
			@Override
			public void onResult(Object result)
			{
				final JSONObject res = (JSONObject)result;
				if(res == null)
				{
					Log.w(TAG, "Failed to interpret get bootstrap results");

					closeWampSaslAndSendError();
				}
				else
				{
					Log.d(TAG, "Bootstrap received");

					// The flag is cleared before disconnecting, so onConnectionClose ignores any
					// close reported from here on. onSuccess runs only after the connection is
					// closed.
					callbackPending = false;
					closeWampSasl();
					callbacks.onSuccess(res);
				}
			}

			@Override
			public void onError(String errorUri, String errorDesc)
			{
				Log.w(TAG, String.format("Error requesting bootstrap: %s: %s", errorUri, errorDesc));

				closeWampSaslAndSendError();
			}
        });
	}

	private void closeWampSaslAndSendError()
	{
		closeWampSaslAndSendError(null);
	}

	/**
	 * Clears the flag first, then disconnects, then reports. Failures from the OAuth probe pass
	 * the interactive URL here.
	 */
	private void closeWampSaslAndSendError(final String interactiveUrl)
	{
		callbackPending = false;
		closeWampSasl();
		callbacks.onFailure(interactiveUrl);
	}

	private void closeWampSasl()
	{
		if(client != null)
		{
			// Dropping the client means a later run must pick a new one through sendMechanisms.
			client = null;
		}

		wamp.disconnect();
	}
}
