/*
 * Adds WAMP socket events to the lifecycle callbacks. NetworkInterface fires onWampConnected once
 * the token is accepted, and onWampDisconnected when a ready socket closes.
 */
package com.quaroro.acisionsdk.impl;

public interface NetworkInterfaceCallbacks extends InterfaceCallbacks {
    void onWampConnected();
    void onWampDisconnected();
}
