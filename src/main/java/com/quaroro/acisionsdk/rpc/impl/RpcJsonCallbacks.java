package com.quaroro.acisionsdk.rpc.impl;

import org.json.JSONObject;

/**
 * Result of one RPC call.
 */
public abstract class RpcJsonCallbacks {

    /**
     * @param result The result object the service returned (empty when it returned none)
     */
    public abstract void onSuccess(JSONObject result);

    /**
     * @param error The error the service or the transport reported
     */
    public abstract void onError(String error);
}
