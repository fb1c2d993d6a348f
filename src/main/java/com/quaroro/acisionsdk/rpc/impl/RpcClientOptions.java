package com.quaroro.acisionsdk.rpc.impl;

/**
 * Options of an RPC client. By default a client keeps talking to the instance (device) that
 * answered its first call; with load-sharing every request goes to the service address.
 */
public class RpcClientOptions {
    private boolean loadshareRequests = false;

    public boolean getLoadshareRequests() {
        return loadshareRequests;
    }

    public void setLoadshareRequests(boolean loadshareRequests) {
        this.loadshareRequests = loadshareRequests;
    }
}
