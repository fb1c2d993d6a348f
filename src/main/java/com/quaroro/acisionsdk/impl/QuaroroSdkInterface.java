/*
 * Lifecycle contract shared by SDK services: initialisation with the service map, configurations
 * and starting network status, then hooks for network changes, background and foreground moves,
 * credential updates and disconnect. In NetworkInterface, the boolean hooks return false when the
 * hook drops the connection.
 */
package com.quaroro.acisionsdk.impl;

import com.quaroro.acisionsdk.QuaroroSdk;
import com.quaroro.acisionsdk.QuaroroSdkConfiguration;

import java.util.Map;

import org.json.JSONObject;

/**
 * Interface implemented by all services within the SDK
 */
public interface QuaroroSdkInterface {
    final static String ACTION_RECV="GCM_MESSAGE_RECEIVED";
    void init(Map<String, QuaroroSdkInterface> services, QuaroroSdkConfiguration quaroroSdkConfiguration,
              JSONObject serverConfig, QuaroroSdk.NetworkStatus startNetworkStatus,
              InterfaceCallbacks initCallbacks);
    boolean networkStatusChange(QuaroroSdk.NetworkStatus newNetworkStatus);
    boolean isReady();
    boolean applicationWentBackground();
    void applicationWentForeground();
    void disconnect();
    void updateCredentials(JSONObject serverConfig);
}
