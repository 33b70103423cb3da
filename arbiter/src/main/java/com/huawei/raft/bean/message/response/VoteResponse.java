/*
 * Reply to a candidate's vote request, built by VoteRequestHandler: the voter's instance id and
 * whether LocalContext.receiveVoteRequest granted the vote.
 */
package com.huawei.raft.bean.message.response;

/**
 * response for vote request.
 */
public class VoteResponse extends AcceptableResponse {
    private static final long serialVersionUID = -4537465817433759487L;

    public VoteResponse(String senderInstanceId, Boolean isSuccessful) {
        super(senderInstanceId, isSuccessful);
    }

    /**
     * for JSON parsing
     */
    public VoteResponse() {
    }
}
