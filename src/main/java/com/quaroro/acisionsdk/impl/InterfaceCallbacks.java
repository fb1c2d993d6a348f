/*
 * Notifications a service gives its owner when it becomes ready, hits an error or disconnects.
 */
package com.quaroro.acisionsdk.impl;

public interface InterfaceCallbacks {
    void onReady();
    void onError();
    void onDisconnected();
}
