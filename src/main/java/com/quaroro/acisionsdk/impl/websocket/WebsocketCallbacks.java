/*
 * Events for one socket, delivered on the main thread: up, failed, closed, or message received.
 */
package com.quaroro.acisionsdk.impl.websocket;

public interface WebsocketCallbacks {
    void onEstablished();
    void onError();
    void onClosed();
    void onReceived(String message);
}
