package com.quaroro.acisionsdk.rpc.impl;

import org.json.JSONObject;

/**
 * Calls the methods of one service at one address.
 */
public class RpcClient {
    private final RpcImpl rpc;
    private final String service;
    private final boolean loadshare;
    private String address;

    RpcClient(RpcImpl rpc, String address, String service, RpcClientOptions options) {
        this.rpc = rpc;
        this.address = address;
        this.service = service;
        this.loadshare = options != null && options.getLoadshareRequests();
    }

    /**
     * @return The address requests go to: the service address, or once a call has been answered
     * and requests are not load-shared, the device address of the instance that answered
     */
    public String getAddress() {
        return address;
    }

    public void call(String method, JSONObject params, RpcJsonCallbacks callbacks) {
        rpc.sendRequest(this, service, method, params, callbacks);
    }

    void answeredBy(String fromDevice) {
        if (!loadshare && fromDevice != null) {
            address = fromDevice;
        }
    }
}
