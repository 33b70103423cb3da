package com.huawei.controller.dr.core.raft.bean.message;

import com.huawei.controller.dr.core.raft.bean.DataOperation;
import com.huawei.raft.bean.message.BaseMsg;

import lombok.Getter;

/**
 * business request sent to the outer port of a node.
 */
@Getter
public class RaftRequest extends BaseMsg {
    /**
     * A fixed serial version keeps serialized requests compatible while the fields stay the same.
     */
    private static final long serialVersionUID = -1259432651871524316L;

    private final DataOperation operation;

    private final String key;

    /**
     * value to set, null for the other operations
     */
    private final String value;

    /**
     * Nothing is checked: operation, key and value are stored as given.
     */
    public RaftRequest(String senderInstanceId, DataOperation operation, String key, String value) {
        super(senderInstanceId);
        this.operation = operation;
        this.key = key;
        this.value = value;
    }
}
