package com.quaroro.acisionsdk.rpc.impl;

/**
 * Remote procedure calls to services reached by address, carried as messages.
 */
public interface Rpc {

    /**
     * @param address Address of the service (a user address, or a device address to reach one instance)
     * @param service Name of the service, e.g. "recording"
     * @param options Client options, or null for the defaults
     * @return A client whose calls go to that service
     */
    RpcClient getClientForAddress(String address, String service, RpcClientOptions options);
}
