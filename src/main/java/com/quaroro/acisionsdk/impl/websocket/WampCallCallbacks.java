/*
 * Receives the outcome of one remote call: a result value, or an error code with its description.
 */
package com.quaroro.acisionsdk.impl.websocket;

public interface WampCallCallbacks {
    void onResult(Object result);
    void onError(String errorURI, String errorDesc);
}
