package com.huawei.raft.config;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * one node of the raft cluster, its instance id is its ip
 */
@Getter
@ToString
@AllArgsConstructor
public class NodeInfo {
    private final String ip;
}
