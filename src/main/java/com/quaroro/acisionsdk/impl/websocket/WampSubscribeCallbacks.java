/*
 * Receives each event for a subscribed topic, along with its payload.
 */
package com.quaroro.acisionsdk.impl.websocket;

public interface WampSubscribeCallbacks {
    void onEvent(String topicUri, Object payload);
}
