package com.huawei.raft.config;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * one node of the raft cluster, its instance id is its ip
 */
@Getter
@AllArgsConstructor
public class NodeInfo {
    /**
     * Also the node's key and value in the cluster map of LocalContext.
     */
    private final String ip;
}
