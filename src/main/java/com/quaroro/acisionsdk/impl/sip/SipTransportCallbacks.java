/*
 * Notifies a listener that the transport connected, reconnected or failed to connect.
 */
package com.quaroro.acisionsdk.impl.sip;

public interface SipTransportCallbacks {
    void onConnect();
    void onReconnect();
    void onFailToConnect();
}
