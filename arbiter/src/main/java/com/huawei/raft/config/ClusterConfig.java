package com.huawei.raft.config;

import lombok.AllArgsConstructor;
import lombok.Getter;

import java.util.List;

/**
 * raft cluster config of the local node
 */
@Getter
@AllArgsConstructor
public class ClusterConfig {
    /**
     * inner port of every node (vote, heartbeat, data sync)
     */
    private final int commonPort;

    /**
     * outer port of every node (business requests)
     */
    private final int outerPort;

    /**
     * The nodes counted for majorities; each ip also serves as that node's instance id.
     */
    private final List<NodeInfo> nodes;

    private final String localIp;
}
