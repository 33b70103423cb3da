package com.huawei.raft.bean;

/**
 * state of the answer of one node to a request
 */
public enum ResponseState {
    ACCEPTED,
    REFUSED,
    /**
     * Neither accepted nor refused: no answer came back from the node.
     */
    NO_RESPONSE
}
