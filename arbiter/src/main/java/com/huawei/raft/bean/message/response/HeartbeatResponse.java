/*
 * Reply to a leader's heartbeat, built by HeartbeatHandler from LocalContext.receiveHeartbeat: the
 * answering node's instance id and whether it accepted.
 */
package com.huawei.raft.bean.message.response;

/**
 * response for heartbeat.
 */
public class HeartbeatResponse extends AcceptableResponse {
    private static final long serialVersionUID = 1460927391217664671L;

    public HeartbeatResponse(String senderInstanceId, Boolean isSuccessful) {
        super(senderInstanceId, isSuccessful);
    }

    /**
     * for JSON parsing
     */
    public HeartbeatResponse() {
    }
}
