package com.huawei.controller.dr.core.raft.bean;

/**
 * operation of a business request on the key tree
 */
public enum DataOperation {
    /**
     * Only SET carries a value in a request; see RaftRequest.
     */
    SET,
    GET,
    DELETE,
    START_WATCH
}
