/*
 * Tells the owner of a WampConnection that it opened, closed or failed.
 */
package com.quaroro.acisionsdk.impl.websocket;

public interface WampConnectionCallbacks {
    void onOpen();
    void onClose();
    void onError();
}
