package com.huawei.raft.client.clientutils;

/**
 * client factory method
 */
public final class ClientBuilder {
    /**
     * Static factory only.
     */
    private ClientBuilder() {
    }

    /**
     * return client by host and port
     *
     * @param host host
     * @param port port
     * @param instanceId instance id
     * @return ArbiterBlockSocketClient
     */
    public static ArbiterBlockSocketClient builder(String host, int port, String instanceId) {
        // Returns a new client on every call; nothing is cached.
        return new ArbiterBlockSocketClient(host, port, instanceId);
    }
}
