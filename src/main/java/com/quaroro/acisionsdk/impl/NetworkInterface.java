/*
 * Sends SDK requests to a server over either a WAMP websocket or plain HTTP REST, and tracks
 * whether that channel can be used. configureNetworking resets all state, picks one REST endpoint
 * and optionally one WAMP endpoint, and either marks the interface ready at once or opens the
 * socket. When the socket opens, updateCredentials sends the access token, and a successful reply
 * marks it ready and fires onWampConnected and the first onReady. sendRequestToPath routes each
 * request over WAMP when a socket is running, or otherwise as HTTP on a background executor.
 * Network, background and foreground hooks open or close the socket by reading the same shared
 * flags.
 */
package com.quaroro.acisionsdk.impl;

import android.os.Build;
import android.support.annotation.VisibleForTesting;
import android.util.Log;

import com.quaroro.acisionsdk.QuaroroSdk;
import com.quaroro.acisionsdk.QuaroroSdkConfiguration;
import com.quaroro.acisionsdk.impl.websocket.WampCallCallbacks;
import com.quaroro.acisionsdk.impl.websocket.WampConnection;
import com.quaroro.acisionsdk.impl.websocket.WampConnectionCallbacks;
import com.quaroro.acisionsdk.impl.websocket.WebsocketHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class NetworkInterface implements QuaroroSdkInterface {
    private static final String TAG = "ASDK-NetworkInterface";
    /**
     * Built once at class load as "QuaroroSDK/<version> (Android <release>; <abi>)".
     */
    public static final String USER_AGENT = String.format("QuaroroSDK/%s (Android %s; %s)", QuaroroSdk.getVersion(), Build.VERSION.RELEASE, getABI());

    /**
     * Ends with '/' once configured, so a relative path is appended directly.
     */
    private String restUrl;
    private String wampUrl;
    /**
     * Prefix joined to the relative path for WAMP calls with no separator added.
     */
    private String wampBaseUri;
    /**
     * When false, configureNetworking takes the REST-only path and no socket is opened.
     */
    public boolean persistent = false;
    public boolean persistentInBackground = true;
    /**
     * When false, every send fails with DisabledError and isReady reports true.
     */
    public boolean enabled = false;
    /**
     * Set at once on the REST-only or deferred paths, and on the WAMP path only after the server
     * accepts the token.
     */
    public boolean ready = false;
    @VisibleForTesting
    boolean initialised = false;
    private boolean allowMobileData = true;
    @VisibleForTesting
    WampConnection wamp;
    /**
     * True between the socket opening and a close, error or explicit disconnect; it decides
     * whether sends go over WAMP.
     */
    @VisibleForTesting
    boolean running = false;
    /**
     * Null until setNetworkStatus or networkStatusChange runs; null counts as usable, because it
     * is neither NONE nor MOBILE_DATA.
     */
    private QuaroroSdk.NetworkStatus networkStatus;
    private String accessToken;
    private NetworkInterfaceCallbacks callbacks;
    /**
     * WAMP procedure that receives the access token each time a socket opens.
     */
    private static final String wampTokenUri = "http://sdk.quaroro.com/auth/v1.3/setAccessToken";

    // Use CPU_ABI when Build.VERSION.SDK_INT is lower than Lollipop
    // and SUPPORTED_ABIS[0] when Build.VERSION.SDK_INT is Lollipop and above
    private static String getABI() {
        String architecture;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            architecture = Build.SUPPORTED_ABIS[0];
        } else {
            architecture = Build.CPU_ABI;
        }

        return architecture;
    }

    public void init(Map<String, QuaroroSdkInterface> services,
                     QuaroroSdkConfiguration quaroroSdkConfiguration, JSONObject serverConfig,
                     QuaroroSdk.NetworkStatus networkStatus,
                     InterfaceCallbacks initCallbacks) {}

    /**
     * Returns false when disabled or when an endpoint is missing or empty, and true otherwise,
     * including when the socket is only started or deferred. On the REST-only and deferred paths
     * it calls no callback; only the WAMP path reports later through onReady. It reads
     * networkStatus, so setNetworkStatus must run first for the defer decision to reflect the real
     * connection.
     */
    public boolean configureNetworking(QuaroroSdkConfiguration config, JSONObject serverConfig,
                                       String wampBase, boolean enabled, Object wsEndpoint,
                                       Object restEndpoint, NetworkInterfaceCallbacks cb) {
        boolean ret = true;
        callbacks = cb;
        this.allowMobileData = config.getAllowMobileData();
        persistent = config.getPersistent();
        persistentInBackground = config.getPersistentInBackground();
        this.enabled = enabled;
        ready = false;
        running = false;
        initialised = false;
        accessToken = (String) serverConfig.opt("accessToken");
        wampBaseUri = wampBase;
        wampUrl = null;

        if (!enabled) {
            Log.d(TAG, "configureNetworking - not enabled");
            ret = false;

            initialised = true;
        } else {
            if (restEndpoint instanceof JSONArray) {
                JSONArray endpoints = (JSONArray) restEndpoint;
                int num = endpoints.length();

                if (num == 0) {
                    Log.d(TAG, "configureNetworking - REST endpoint array empty");
                    ret = false;
                    this.enabled = false;

                    initialised = true;
                    return false;
                }

                Random r = new Random();
                // For an array of 3 URLs, nextInt(3) yields 0, 1 or 2, so each call picks one
                // endpoint at random.
                int rand = r.nextInt(num);

                restUrl = (String) endpoints.opt(rand);
            } else {
                restUrl = (String) restEndpoint;
            }

            if (restUrl == null) {
                Log.d(TAG, "configureNetworking - REST endpoint URL is null");
                ret = false;
                this.enabled = false;

                initialised = true;
            } else {
                // A base "x" becomes "x/", so that sending to "path" later requests "x/path".
                if (!restUrl.endsWith("/")) {
                    restUrl = restUrl + "/";
                }

                // Any one of a missing base URI, a missing websocket endpoint or persistence
                // turned off gives REST-only mode.
                if (wampBase == null || wsEndpoint == null || !persistent) {
                    Log.d(TAG, "configureNetworking - Ready (REST only)");
                    ret = true;
                    this.ready = true;

                    initialised = true;
                } else {
                    if (wsEndpoint instanceof JSONArray) {
                        JSONArray endpoints = (JSONArray) wsEndpoint;
                        int num = endpoints.length();

                        if (num == 0) {
                            Log.d(TAG, "configureNetworking - WS endpoint array empty");
                            ret = false;
                            this.enabled = false;

                            initialised = true;
                            return false;
                        }

                        Random r = new Random();
                        int rand = r.nextInt(num);

                        wampUrl = (String) endpoints.opt(rand);
                    } else {
                        wampUrl = (String) wsEndpoint;
                    }

                    if (wampUrl == null) {
                        Log.d(TAG, "configureNetworking - WAMP URL is null");
                        ret = false;
                        this.enabled = false;

                        initialised = true;
                    } else {
                        ready = false;

                        // Without a usable connection no socket is opened, but ready is set, so
                        // isReady is true. Sends still fail with NetworkConnectionError until the
                        // status changes.
                        if (usableInternetConnection()) {
                            Log.d(TAG, "configureNetworking - connecting WAMP");
                            connectWamp();
                        } else {
                            Log.d(TAG, "configureNetworking - WAMP connection deferred");
                            this.ready = true;

                            initialised = true;
                        }
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Usable means any status other than NONE, with MOBILE_DATA accepted only when allowMobileData
     * is set. For example, MOBILE_DATA with mobile data disallowed gives false, and a null status
     * gives true.
     */
    @VisibleForTesting
    public boolean usableInternetConnection() {
        return (networkStatus != QuaroroSdk.NetworkStatus.NONE &&
               (networkStatus != QuaroroSdk.NetworkStatus.MOBILE_DATA || allowMobileData));
    }

    /**
     * Replaces any existing connection. Because ready is cleared first, the disconnectWamp call
     * here never fires onWampDisconnected.
     */
    @VisibleForTesting
    public void connectWamp() {
        ready = false;
        if (wamp != null) {
            disconnectWamp();
        }
        wamp = newWampConnection();
        wamp.setShouldAutoReconnect(true);
        // 3600 / 5 = 720 retries at 5000 ms apart gives about one hour of reconnect attempts.
        wamp.setAutoReconnectMaxRetries(60 * 60 / 5);
        wamp.setAutoReconnectDelayMillis(TimeUnit.SECONDS.toMillis(5));
        Log.d(TAG, "Full url - " + wampUrl );
        wamp.connect(wampUrl, new WampConnectionCallbacks() {
            /**
             * Called when the connection was established. (Possibly asynchronous)
             */
            @Override
            public void onOpen() {
                onConnectionOpen();
            }

            /**
             * Called when the connection has closed normally. E.g. the reason for connection close is expected. (Possibly asynchronous)
             */
            @Override
            public void onClose() {
                onConnectionClose(0, "Connection closed normally");
            }

            /**
             * Called when the connection closed abnormally. E.g. the reason for connection close isn't expected. (Possibly asynchronous)
             */
            @Override
            public void onError() {
                onConnectionClose(1, "Connection closed with an error");
            }
        });
    }

    /**
     * Every connection is obtained through this method, so a subclass can return a different
     * WampConnection.
     */
    @VisibleForTesting
    public WampConnection newWampConnection() {
        return new WampConnection();
    }

    /**
     * Requires wamp to be non-null, which all callers check. It turns off the auto-reconnect
     * enabled in connectWamp before disconnecting, and reports onWampDisconnected only if the
     * socket had been ready. It leaves ready unchanged; callers clear it.
     */
    @VisibleForTesting
    public void disconnectWamp() {
        wamp.setShouldAutoReconnect(false);
        wamp.disconnect();
        if (ready) {
            callbacks.onWampDisconnected();
        }
        running = false;
    }

    /**
     * Marks the socket running but not ready; readiness waits for the token call that follows.
     */
    private void onConnectionOpen() {
        Log.d(TAG, "Wamp open");
        Log.d(TAG, "Connected");
        running = true;

        updateCredentials(null);
    }

    /**
     * A normal close (code 0) and an error (code 1) are handled the same way, and the code is only
     * logged. A disconnect is reported only if the socket had been ready, so each onWampConnected
     * is matched by at most one onWampDisconnected.
     */
    private void onConnectionClose(int code, String reason) {
        Log.d(TAG, String.format("Connection close - code: %d reason: %s", code, reason));
        if (ready) {
            callbacks.onWampDisconnected();
        }
        ready = false;
        running = false;
    }

    /**
     * A disabled interface counts as ready, so with enabled false this returns true whatever ready
     * holds.
     */
    public boolean isReady() {
        return !enabled || ready;
    }

    /**
     * A null argument keeps the current token, which is what onConnectionOpen relies on. Without a
     * running socket the new token is only stored, to be used by later HTTP requests and by the
     * next socket's token call.
     */
    public void updateCredentials(JSONObject serverConfig) {
        if (serverConfig != null) {
            accessToken = (String) serverConfig.opt("accessToken");
        }

        if (wamp != null && running) {
            wamp.call(wampTokenUri, new WampCallCallbacks() {

                /**
                 * Called when the call was successfully processed and the result was returned by the server. (Possibly asynchronous)
                 *
                 * @param result The deserialized Json object that was 'returned' by the server.
                 */
                @Override
                public void onResult(Object result) {
                    Log.d(TAG, "Authentication successful");

                    // onWampConnected fires only on the change from not ready to ready, so a
                    // repeated token update on a live socket does not fire it again.
                    if (!ready) {
                        ready = true;

                        callbacks.onWampConnected();
                    }

                    // On the deferred path configureNetworking already set initialised, so a later
                    // connection there never sends onReady.
                    if (!initialised) {
                        callbacks.onReady();
                        initialised = true;
                    }
                }

                /**
                 * Called when the call couldn't be processed or was processed incorrectly by the server. (Possibly asynchronous)
                 *
                 * @param errorUri     The error's URI.
                 * @param errorDetails The error's details.
                 */
                @Override
                public void onError(String errorUri, String errorDetails) {
                    Log.d(TAG, String.format("Authentication failed for %s: %s", wampUrl, errorDetails));

                    // A rejected token leaves ready and running as they were; the owner only gets
                    // onError.
                    callbacks.onError();
                }
            }, accessToken);
        }
    }

    /**
     * Use this to hard disconnect from a server (Wamp only).
     */
    public void disconnect() {
        if (wamp != null) {
            disconnectWamp();
        }

        running = false;
        ready = false;
        callbacks.onDisconnected();
    }

    /**
     * Same as the five-argument form with restOnly false.
     */
    public void sendRequestToPath(final String relativePath, final Object data, final String method,
                                  final NetworkCallbacks callbacks) {
        sendRequestToPath(relativePath, data, method, callbacks, false);
    }

    /**
     * Checks run in a fixed order: disabled, then no usable network, then WAMP when a socket is
     * running and restOnly is false, else HTTP. On the WAMP path the method argument is not used.
     */
    public void sendRequestToPath(final String relativePath, final Object data, final String method,
                                  final NetworkCallbacks callbacks, boolean restOnly) {
        if (!enabled) {
            Log.d(TAG, "API is disabled");

            callbacks.onSendError("DisabledError", "Interface is currently disabled");
        } else if (!usableInternetConnection()) {
            Log.d(TAG, "No usable network connection");

            callbacks.onSendError("NetworkConnectionError", "No usable network connection");
        } else if (wamp != null && running && !restOnly) {
            // A socket can be running while its token reply is still pending; requests in that
            // window get NotReady instead of falling back to HTTP.
            if (!ready) {
                Log.d(TAG, "API not ready - did you wait for the onConnected event?");

                callbacks.onSendError("NotReady", "The API is not ready to send");
            } else {
                final String sendAddress = String.format("%s%s", wampBaseUri, relativePath);

                Log.d(TAG, String.format("sending request over wamp - %s", sendAddress));

                wamp.call(sendAddress, new WampCallCallbacks() {

                    /**
                     * Called when the call was successfully processed and the result was returned by the server. (Possibly asynchronous)
                     *
                     * @param result The deserialized Json object that was 'returned' by the server.
                     */
                    @Override
                    public void onResult(Object result) {
                        callbacks.onSendSuccess(result);
                    }

                    /**
                     * Called when the call couldn't be processed or was processed incorrectly by the server. (Possibly asynchronous)
                     *
                     * @param errorUri     The error's URI.
                     * @param errorDetails The error's details.
                     */
                    @Override
                    public void onError(String errorUri, String errorDetails) {
                        Log.w(TAG, String.format("Request failed: %s: %s", errorUri, errorDetails));

                        callbacks.onSendError(errorUri, errorDetails);
                    }
                }, data);
            }
        }
        else {
            // restUrl already ends with '/', so relativePath should not start with one.
            final String queryString = String.format("%s%s", restUrl, relativePath);

            Log.d(TAG, String.format("Sending request over HTTP (%s) - %s", method, queryString));

            // A String is sent as a JSON string literal, so hi is sent as "hi" with quotes; other
            // objects use toString, which yields JSON text for JSONObject and JSONArray. Null data
            // sends no body.
            String j = null;
            if (data != null) {
                if (data instanceof String) {
                    j = JSONObject.quote((String) data);
                } else {
                    j = data.toString();
                }
            }
            final String json = j;

            try {
                // The task runs on a shared executor, so all callbacks from this path arrive on
                // that thread. A rejected task is reported as NetworkError on the caller's thread.
                WebsocketHandler.getRestExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        HttpURLConnection conn = null;
                        String response;
                        int responseCode;
                        String location;
                        try {
                            URL url = new URL(queryString);
                            conn = (HttpURLConnection)url.openConnection();
                            conn.setDoInput(true);
                            conn.setRequestMethod(method);
                            conn.setRequestProperty("Accept", "application/json");
                            conn.setRequestProperty("Content-Type", "application/json");
                            // accessToken is read when the task runs, not when it is queued, so a
                            // token changed in between is the one sent.
                            conn.setRequestProperty("Authorization", String.format("Bearer %s", accessToken));
                            conn.setRequestProperty("User-Agent", USER_AGENT);
                            conn.setUseCaches(false);

                            if (json != null) {
                                // Write the request body encoded as UTF-8
                                byte[] bodyBytes = json.getBytes("UTF-8");
                                conn.setDoOutput(true);
                                // The length is counted in bytes, not characters, so a body of "é"
                                // in quotes is 3 characters but 4 bytes.
                                conn.setRequestProperty("Content-Length", Integer.toString(bodyBytes.length));
                                OutputStream out = conn.getOutputStream();
                                out.write(bodyBytes);
                                out.close();
                            }

                            InputStream is;
                            BufferedReader rd;
                            String line;
                            StringBuffer responseBuffer;
                            // HttpURLConnection throws from getInputStream for error status codes,
                            // which is why the error stream is read in the catch block.
                            try
                            {
                                is = conn.getInputStream();
                                rd = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                                responseBuffer = new StringBuffer();
                                while((line = rd.readLine()) != null) {
                                    responseBuffer.append(line);
                                    // Each line ends with '\r' instead of its original terminator;
                                    // the JSON tokenizer treats that as whitespace.
                                    responseBuffer.append('\r');
                                }

                                response = responseBuffer.toString();
                            }
                            catch (IOException e) {
                                // Reading the input stream failed, so read the error stream instead
                                try {
                                    is = conn.getErrorStream();
                                    if (is == null) {
                                        // Throwing here reaches the inner catch, so a missing
                                        // error stream leaves an empty response instead of failing
                                        // the request.
                                        throw new IOException("No HTTP error stream");
                                    }
                                    rd = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                                    responseBuffer = new StringBuffer();
                                    while((line = rd.readLine()) != null) {
                                        responseBuffer.append(line);
                                        responseBuffer.append('\r');
                                    }

                                    response = responseBuffer.toString();
                                }
                                catch (IOException e2) {
                                    Log.w(TAG, "Exception reading HTTP error stream", e2);
                                    response = "";
                                }
                            }
                            responseCode = conn.getResponseCode();
                            // Check for 'Location' header
                            location = conn.getHeaderField("Location");
                        }
                        catch (Exception e) {
                            Log.w(TAG, "Client protocol problem", e);
                            callbacks.onSendError("ProtocolError", "Client protocol problem");
                            return;
                        }
                        finally {
                            if (conn != null) {
                                conn.disconnect();
                            }
                        }

                        Log.d(TAG, String.format("Rest Response - %d", responseCode));

                        // A 404 is reported before the body is looked at, so its content is
                        // ignored.
                        if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                            Log.d(TAG, "Resource not found");

                            callbacks.onSendError("ResourceNotFound", "Resource not found response - 404");
                            return;
                        }

                        Object result = null;
                        // An empty or unparseable body leaves result null; on success the callback
                        // then receives null.
                        if (!response.isEmpty()) {
                            try {
                                result = new JSONTokener(response).nextValue();
                            }
                            catch (JSONException e1) {
                                // ignore, this time we're not interested in a JSON body
                            }
                        }

                        // Only 2xx counts as success, and Location is stored first, as null when
                        // the header is absent. On failure a JSON object body supplies code and
                        // message with defaults, while any other body gives RestError, for example
                        // "REST error 500".
                        if (responseCode >= 200 && responseCode < 300) {
                            callbacks.setLocation(location);
                            callbacks.onSendSuccess(result);
                        } else {
                            if (result != null && result instanceof JSONObject) {
                                JSONObject res = (JSONObject)result;
                                String code = res.optString("code", "InvalidContent");
                                String message = res.optString("message", "The request failed");

                                callbacks.onSendError(code, message);
                            } else {
                                Log.w(TAG, String.format("REST error %d (no data)", responseCode));
                                callbacks.onSendError("RestError", String.format("REST error %d", responseCode));
                            }
                        }
                    }
                });
            } catch (RejectedExecutionException e) {
                Log.w(TAG, "Exception submitting task", e);
                callbacks.onSendError("NetworkError", "A network error was encountered");
            }
        }
    }

    public WampConnection getWamp() {
        return wamp;
    }

    /**
     * Stores the status without connecting or disconnecting, unlike networkStatusChange.
     */
    public void setNetworkStatus(QuaroroSdk.NetworkStatus networkStatus) {
        this.networkStatus = networkStatus;
    }

    /**
     * Returns false only when a ready interface loses its usable network. In that case a running
     * socket is closed, which fires onWampDisconnected because ready is still true at that point.
     * When the network becomes usable and the interface is not ready, a configured persistent WAMP
     * setup reconnects and reports later through the token reply; REST-only becomes ready at once;
     * and a running socket still waiting on its token is left alone.
     */
    @Override
    public boolean networkStatusChange(QuaroroSdk.NetworkStatus newNetworkStatus) {
        networkStatus = newNetworkStatus;

        if (enabled && usableInternetConnection() && !ready) {
            Log.d(TAG, "Connecting as there's now a usable network connection");

            // Check if the connection is already open
            if (!running && wampBaseUri != null && wampUrl != null && persistent) {
                // No, start startup
                connectWamp();

                // onReady will be called when the connection gets established
            } else if (!running) {
                // REST only, so just mark as ready
                ready = true;

                return true;
            }
        } else if (ready && !usableInternetConnection()) {
            Log.d(TAG, "No usable network connection so disconnecting");

            // If the connection is open, closed it now
            if (running) {
                disconnectWamp();
            }
            ready = false;

            return false;
        }

        return true;
    }

    /**
     * Closes the socket only in persistent mode when staying connected in the background is turned
     * off, and returns false only then. ready is not cleared here.
     */
    @Override
    public boolean applicationWentBackground() {
        if (persistent && !persistentInBackground && running) {
            Log.d(TAG, "Went background so disconnecting");
            disconnectWamp();
            return false;
        }
        
        return true;
    }

    /**
     * The same conditions that chose WAMP in configureNetworking must all hold, together with a
     * usable network and no running socket; readiness then comes from the token reply.
     */
    @Override
    public void applicationWentForeground() {
        if (enabled && wampBaseUri != null && wampUrl != null && usableInternetConnection() && persistent && !running) {
            Log.d(TAG, "Went foreground so connecting");
            connectWamp();

            // onReady will be called when the connection gets established
        }
    }
}
