/*
 * Runs a WAMP client over one native WebSocket. connect parses the URL into host, path, port and
 * TLS flag, then opens a socket with the "wamp" subprotocol through WebsocketHandler, which
 * reports back through the WebsocketCallbacks methods on the main thread. The first message
 * received must be a welcome array: only then does established become true and onOpen fire, and
 * later messages go to pending calls or topic handlers. Each outgoing call is tracked by a random
 * UUID in calls until a reply or a 10-second timeout removes it. After an error or close, a timer
 * may reconnect using the stored host, port, path and flag.
 */
package com.quaroro.acisionsdk.impl.websocket;

import android.util.Log;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;

public class WampConnection implements WebsocketCallbacks {
    private final static String TAG = "ASDK-WampConnection";

    /**
     * Created by connect if absent, and cancelled and cleared by disconnect; retries are scheduled
     * only while it is non-null.
     */
    private Timer reconnectionTimer;
    private String url;

    /**
     * Native client ID from the latest clientConnect; it is 0 when that connect failed, and each
     * retry replaces it.
     */
    private long clientID;
    private boolean ssl;
    private String host;
    private String path;
    private int port;
    /**
     * False until a valid welcome arrives; onReceived uses it to choose between the welcome check
     * and normal dispatch.
     */
    private boolean established;

    private WampConnectionCallbacks callbacks;

    /**
     * Synchronized because replies are handled on the main thread while timeouts fire on the
     * executor thread.
     */
    private Map<String, WampCall> calls = Collections.synchronizedMap(new HashMap<String, WampCall>());
    /**
     * One handler per topic, so subscribing to the same topic again replaces the earlier handler.
     */
    private Map<String, WampSubscribeCallbacks> subscribes = Collections.synchronizedMap(new HashMap<String, WampSubscribeCallbacks>());

    private boolean shouldAutoReconnect = false;
    private long autoReconnectDelayMillis = TimeUnit.SECONDS.toMillis(3);
    private long autoReconnectMaxRetries = 10;
    /**
     * Counts closes since the last accepted welcome; only an accepted welcome resets it to 0.
     */
    private long autoReconnectNumRetries = 0;

    public void connect(String url, WampConnectionCallbacks callbacks) {
        this.url = url;
        this.callbacks = callbacks;
        // Reset so that a reused instance does not keep the TLS flag or the open state from an
        // earlier URL.
        ssl = false;
        established = false;
        if (reconnectionTimer == null) {
            reconnectionTimer = new Timer("ASDK-WampConnection-Reconnection");
        }
        try {
            URI u = new URI(url);
            String scheme = u.getScheme();
            if (scheme != null && scheme.equals("wss")) {
                ssl = true;
            }

            host = u.getHost();
            if (host == null) {
                Log.e(TAG, String.format("No Host found URL: %s", url));
                return;
            }

            path = u.getRawPath();
            String query = u.getRawQuery();
            String fragment = u.getRawFragment();
            if (path == null || path.isEmpty()) {
                if (query == null && fragment == null) {
                    path = "/";
                }
                else {
                    path = "";
                }
            }
            if (query != null) {
                path = path + '?' + query;
            }
            if (fragment != null) {
                path = path + '#' + fragment;
            }

            // getPort returns -1 when the URL names no port, so the scheme's default port is used
            // instead.
            port = u.getPort();
            if (port < 0) {
                port = ssl ? 443 : 80;
            }
        } catch (URISyntaxException ex) {
            Log.e(TAG, String.format("Couldn't decode URL: %s", url));
            return;
        }

        Log.d(TAG, String.format("Host: %s Path: %s Port: %d SSL: %d", host, path, port, ssl ? 1 : 0));

        clientID = WebsocketHandler.clientConnect(host, port, ssl ? 1 : 0, path, host, "", "wamp", this);
    }

    public String getUrl() {
        return url;
    }

    /**
     * An open socket is not enough here; the connection counts as open only after onReceived
     * accepts the welcome.
     */
    @Override
    public void onEstablished() {
        Log.d(TAG, "WAMP connection established, waiting for welcome");
    }

    /**
     * WebsocketHandler has already dropped the client by the time this runs; the owner is told
     * first, then a reconnect may be scheduled.
     */
    @Override
    public void onError() {
        Log.d(TAG, "WAMP connection error");
        callbacks.onError();
        handleConnectionClose();
    }

    @Override
    public void onClosed() {
        Log.d(TAG, "WAMP connection closed");
        callbacks.onClose();
        handleConnectionClose();
    }

    /**
     * The counter goes up before the test, so with the default limit of 10 the first nine closes
     * in a row schedule a retry and the tenth does not. Each retry waits autoReconnectDelayMillis,
     * 3 s by default.
     */
    private void handleConnectionClose() {
        established = false;
        autoReconnectNumRetries++;
        if (shouldAutoReconnect && reconnectionTimer != null && autoReconnectNumRetries < autoReconnectMaxRetries)
        {
            TimerTask t = new TimerTask() {
                @Override
                public void run() {
                    // Runs on the timer thread, blocking it until the executor returns the new
                    // client ID.
                    clientID = WebsocketHandler.clientConnect(host, port, ssl ? 1 : 0, path, host, "", "wamp", WampConnection.this);
                }
            };
            reconnectionTimer.schedule(t, autoReconnectDelayMillis);
        }
    }

    /**
     * Any parse failure, or an unknown type, disconnects the socket and reports onError to the
     * owner.
     */
    @Override
    public void onReceived(String message) {
        if (!established) {
            try {
                JSONArray j = new JSONArray(message);
                // A welcome must be a four-element array with 0 first and 1 third; anything else
                // is handled like a parse failure.
                if (j.length() != 4 || j.getInt(0) != 0 || j.getInt(2) != 1) {
                    throw new JSONException("Bad welcome message");
                }
            } catch (JSONException ex) {
                WebsocketHandler.clientDisconnect(clientID);
                Log.d(TAG, "JSON exception in onReceived not established");
                callbacks.onError();
                return;
            }
            established = true;
            // A valid welcome ends the retry run, so counting starts again from zero at the next
            // close.
            autoReconnectNumRetries = 0;
            callbacks.onOpen();
        }
        else {
            try {
                JSONArray j = new JSONArray(message);
                int type = j.getInt(0);
                switch (type) {
                    // Type 3 carries a result: element 1 is the call ID and element 2 is the value
                    // passed to onResult.
                    case 3: {
                        String callID = j.getString(1);
                        if (callID != null) {
                            // remove makes delivery happen once: whichever of the reply or the
                            // timeout removes the entry first wins, and the other finds nothing.
                            WampCall c = calls.remove(callID);
                            if (c != null) {
                                c.timeoutFuture.cancel(false);
                                c.callbacks.onResult(j.get(2));
                            }
                        }
                        break;
                    }
                    // Type 4 carries an error: element 2 is an error URI and element 3 is its
                    // description.
                    case 4: {
                        String callID = j.getString(1);
                        if (callID != null) {
                            WampCall c = calls.remove(callID);
                            if (c != null) {
                                c.timeoutFuture.cancel(false);
                                String url = j.getString(2);
                                // Keeps the part after '#', so "prefix#notFound" gives "notFound";
                                // with no '#', indexOf is -1 and the whole URI is kept.
                                String code = url.substring(url.indexOf('#') + 1);
                                c.callbacks.onError(code, j.getString(3));
                            }
                        }
                        break;
                    }
                    // Type 8 is an event for the topic in element 1, carrying the payload in
                    // element 2; events for topics with no handler are dropped.
                    case 8: {
                        String topicUri = j.getString(1);
                        if (topicUri != null) {
                            WampSubscribeCallbacks c = subscribes.get(topicUri);
                            if (c != null) {
                                c.onEvent(topicUri, j.get(2));
                            }
                        }
                        break;
                    }
                    default:
                        throw new JSONException("Unexpected message type");
                }
            } catch (JSONException ex) {
                Log.e(TAG, "JSON exception in onReceived", ex);
                WebsocketHandler.clientDisconnect(clientID);
                callbacks.onError();
            }
        }
    }

    /**
     * The call is registered and its timeout started before sending, so even a fast reply finds
     * the entry. The message is 2, the call ID, the procedure URI, then each argument as its own
     * element. If the client is gone, nothing is sent and the caller hears only through the
     * timeout.
     */
    public void call(String procUri, WampCallCallbacks callbacks, Object... args) {
        String uuid = UUID.randomUUID().toString();
        calls.put(uuid, new WampCall(uuid, callbacks));
        JSONArray j = new JSONArray();
        j.put(2);
        j.put(uuid);
        j.put(procUri);
        for (Object o : args) {
            j.put(o);
        }
        WebsocketHandler.clientSend(clientID, j.toString());
    }

    /**
     * The handler is stored before sending, so an event that arrives right after the request is
     * already routed.
     */
    public void subscribe(String topicUri, WampSubscribeCallbacks callbacks) {
        subscribes.put(topicUri, callbacks);
        JSONArray j = new JSONArray();
        j.put(5);
        j.put(topicUri);
        WebsocketHandler.clientSend(clientID, j.toString());
    }

    /**
     * The handler is removed first, so any event for the topic that arrives afterwards is dropped.
     */
    public void unsubscribe(String topicUri) {
        subscribes.remove(topicUri);
        JSONArray j = new JSONArray();
        j.put(6);
        j.put(topicUri);
        WebsocketHandler.clientSend(clientID, j.toString());
    }

    /**
     * The fourth element, true, is added only when excludeMe is set; no reply is tracked.
     */
    public void publish(String topicUri, Object event, boolean excludeMe) {
        JSONArray j = new JSONArray();
        j.put(7);
        j.put(topicUri);
        j.put(event);
        if (excludeMe) {
            j.put(true);
        }
        WebsocketHandler.clientSend(clientID, j.toString());
    }

    /**
     * Clearing the timer also keeps handleConnectionClose from scheduling retries until connect
     * runs again. Pending call timeouts are cancelled, so none of them fire after this.
     */
    public void disconnect() {
        if (reconnectionTimer != null) {
            reconnectionTimer.cancel();
            reconnectionTimer = null;
        }
        for (WampCall call : calls.values()) {
            call.timeoutFuture.cancel(false);
        }
        WebsocketHandler.clientDisconnect(clientID);
    }

    public void setShouldAutoReconnect(boolean shouldAutoReconnect) {
        this.shouldAutoReconnect = shouldAutoReconnect;
    }

    public void setAutoReconnectDelayMillis(long autoReconnectDelayMillis) {
        this.autoReconnectDelayMillis = autoReconnectDelayMillis;
    }

    /**
     * Compared with the close count after it has been raised, so a value of 1 or less means no
     * retry is ever scheduled.
     */
    public void setAutoReconnectMaxRetries(long autoReconnectMaxRetries) {
        this.autoReconnectMaxRetries = autoReconnectMaxRetries;
    }

    /**
     * Pairs a pending call's handler with its timeout task, which is scheduled on the
     * WebsocketHandler executor as soon as the call is built.
     */
    private class WampCall {
        Future<?> timeoutFuture;
        WampCallCallbacks callbacks;

        public WampCall(final String uuid, WampCallCallbacks callbacks) {
            this.callbacks = callbacks;
            timeoutFuture = WebsocketHandler.getExecutor().schedule(new Runnable() {
                @Override
                public void run() {
                    // Runs on the executor thread, so a timeout's onError reaches the handler on a
                    // different thread than replies do.
                    WampCall c = calls.remove(uuid);
                    if (c != null) {
                        Log.e(TAG, "WAMP callback timed out");
                        c.callbacks.onError("Timeout", "Timed out waiting for WAMP response.");
                    }
                }
            }, 10, TimeUnit.SECONDS);
        }
    }
}
