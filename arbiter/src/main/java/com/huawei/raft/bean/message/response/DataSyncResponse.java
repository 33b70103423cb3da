/*
 * Reply to a data log: the sender's instance id and whether it accepted the log, plus a
 * no-argument constructor for JSON parsing.
 */
package com.huawei.raft.bean.message.response;

/**
 * response for data log.
 */
public class DataSyncResponse extends AcceptableResponse {
    private static final long serialVersionUID = -6098460410114024194L;

    public DataSyncResponse(String senderInstanceId, Boolean isSuccessful) {
        super(senderInstanceId, isSuccessful);
    }

    /**
     * for JSON parsing
     */
    public DataSyncResponse() {
    }
}
