/*
 * Implements RPC on top of the messaging service. sendRequest encodes the call as JSON, records
 * the caller's callbacks in pending under a fresh UUID and sends the request as a message;
 * handleRPCResponse later takes the entry with the echoed id out of pending and completes it.
 * Pending is the only state these paths share: whichever of a response, a send error or disconnect
 * removes an entry first completes that call, so its callbacks fire at most once. init must run
 * before any request, because that is where the messaging service is looked up.
 */
package com.quaroro.acisionsdk.rpc.impl;

import android.util.Log;

import com.quaroro.acisionsdk.QuaroroSdk;
import com.quaroro.acisionsdk.QuaroroSdkConfiguration;
import com.quaroro.acisionsdk.impl.InterfaceCallbacks;
import com.quaroro.acisionsdk.impl.QuaroroSdkInterface;
import com.quaroro.acisionsdk.impl.Util;
import com.quaroro.acisionsdk.messaging.Messaging;
import com.quaroro.acisionsdk.messaging.MessagingOptions;
import com.quaroro.acisionsdk.messaging.MessagingReceivedMessage;
import com.quaroro.acisionsdk.messaging.MessagingSendCallbacks;
import com.quaroro.acisionsdk.messaging.MessagingSendOptions;
import com.quaroro.acisionsdk.messaging.impl.MessagingImpl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * RPC over messaging. A request is a message of content type
 * application/x-quaroro-sdk-rpc-request sent (immediate delivery only) to the client's address,
 * whose content is {"id": uuid, "service": name, "method": name, "params": {...}}. The answer is a
 * message of content type application/x-quaroro-sdk-rpc-response whose content is
 * {"id": the request's id, "result": {...}} or {"id": ..., "error": "text"}; messaging hands it to
 * handleRPCResponse. It has no connection of its own, so it is ready as soon as it is initialised.
 */
public class RpcImpl implements QuaroroSdkInterface, Rpc {
    private static final String TAG = "ASDK-Rpc";

    private MessagingImpl messaging;
    private InterfaceCallbacks callbacks;
    private boolean ready = false;

    /**
     * Keeps the client so the answer can re-point it, together with the callbacks to complete.
     */
    private static class PendingCall {
        final RpcClient client;
        final RpcJsonCallbacks callbacks;

        PendingCall(RpcClient client, RpcJsonCallbacks callbacks) {
            this.client = client;
            this.callbacks = callbacks;
        }
    }

    /**
     * A concurrent map, so a response, a send error and disconnect can remove entries alongside
     * new puts; remove hands each entry to just one of them.
     */
    private final Map<String, PendingCall> pending = new ConcurrentHashMap<>();

    public RpcImpl() {
    }

    @Override
    public void init(Map<String, QuaroroSdkInterface> services, QuaroroSdkConfiguration quaroroSdkConfiguration,
                     JSONObject serverConfig, QuaroroSdk.NetworkStatus startNetworkStatus, InterfaceCallbacks initCallbacks) {
        // If no messaging service is registered this is null, and every request then fails with
        // "Messaging is not available".
        messaging = (MessagingImpl) services.get("messaging");
        callbacks = initCallbacks;
        ready = true;
        initCallbacks.onReady();
    }

    @Override
    public RpcClient getClientForAddress(String address, String service, RpcClientOptions options) {
        return new RpcClient(this, address, service, options);
    }

    void sendRequest(final RpcClient client, String service, String method, JSONObject params, final RpcJsonCallbacks cb) {
        if (messaging == null || !messaging.isReady()) {
            doError(cb, "Messaging is not available");
            return;
        }
        // The random id is the correlation key that the response must echo in its "id".
        final String id = UUID.randomUUID().toString();
        JSONObject request = new JSONObject();
        try {
            request.put("id", id);
            request.put("service", service);
            request.put("method", method);
            // A null params is sent as an empty object, so the request always carries one.
            request.put("params", params == null ? new JSONObject() : params);
        } catch (JSONException e) {
            doError(cb, "Failed to encode request");
            return;
        }
        MessagingSendOptions options = new MessagingSendOptions();
        options.setContentType(MessagingImpl.RPC_REQUEST_CONTENT_TYPE);
        options.setDeliveryModes(new MessagingOptions.DeliveryModes[]{MessagingOptions.DeliveryModes.IMMEDIATE});
        // Registered before sending so that an answer or error arriving before sendMessageImpl
        // returns still finds the call.
        pending.put(id, new PendingCall(client, cb));
        // Recipients are {"to": [address]} using the client's current address, which after a first
        // answer may be the device that answered.
        messaging.sendMessageImpl(Collections.singletonMap("to", new JSONArray(Collections.singletonList(client.getAddress()))),
                request.toString(), options, false, new MessagingSendCallbacks() {
                    @Override
                    public void onMessagingError(Messaging m, String error, String text) {
                        PendingCall call = pending.remove(id);
                        if (call != null) {
                            doError(call.callbacks, error + ": " + text);
                        }
                    }
                });
    }

    /**
     * Completes the call that the response answers; responses to unknown ids are dropped.
     */
    public void handleRPCResponse(MessagingReceivedMessage message) {
        final JSONObject response;
        try {
            response = new JSONObject(message.getContent());
        } catch (JSONException e) {
            Log.w(TAG, "RPC response is not a JSON object");
            return;
        }
        // optString gives "" when the id is missing, which never matches a UUID key, so such
        // responses are dropped too.
        final PendingCall call = pending.remove(response.optString("id"));
        if (call == null) {
            Log.w(TAG, "RPC response for an unknown request");
            return;
        }
        // Unless the client load-shares, later calls go to this device: a request to a user
        // address that one of its devices answers sticks to that device.
        call.client.answeredBy(message.getFromDevice());
        // An "error" member wins even when a result is present too.
        if (response.has("error")) {
            doError(call.callbacks, response.optString("error"));
        } else {
            // A missing or non-object result reaches onSuccess as an empty object.
            final JSONObject result = response.optJSONObject("result");
            Util.doCallback(TAG, new Runnable() {
                @Override
                public void run() {
                    call.callbacks.onSuccess(result == null ? new JSONObject() : result);
                }
            });
        }
    }

    private void doError(final RpcJsonCallbacks cb, final String error) {
        Util.doCallback(TAG, new Runnable() {
            @Override
            public void run() {
                cb.onError(error);
            }
        });
    }

    @Override
    public boolean networkStatusChange(QuaroroSdk.NetworkStatus newNetworkStatus) {
        return true;
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public boolean applicationWentBackground() {
        return true;
    }

    @Override
    public void applicationWentForeground() {
    }

    /**
     * Calls still waiting for an answer fail; the interface reports itself disconnected.
     */
    @Override
    public void disconnect() {
        ready = false;
        // Removing entries while iterating a ConcurrentHashMap key set does not throw; the null
        // check skips calls that a response completed meanwhile.
        for (String id : pending.keySet()) {
            PendingCall call = pending.remove(id);
            if (call != null) {
                doError(call.callbacks, "Disconnected");
            }
        }
        if (callbacks != null) {
            callbacks.onDisconnected();
        }
    }

    @Override
    public void updateCredentials(JSONObject serverConfig) {
    }
}
