/*
 * Immutable vote request sent during leader election, carrying the requester's term and its last
 * committed log index alongside the sender id kept by the parent.
 */
package com.huawei.raft.bean.message.request;

import com.huawei.raft.bean.message.BaseMsg;

import lombok.Getter;

/**
 * msg for vote in leader-election process.
 *
 */


@Getter
public class VoteRequest extends BaseMsg {

    private static final long serialVersionUID = 2611556518986507537L;

    private final int requesterTerm;

    private final int lastCommittedLogIndex;

    public VoteRequest(String senderInstanceId, int requesterTerm, int lastCommittedLogIndex) {
        super(senderInstanceId);
        this.requesterTerm = requesterTerm;
        this.lastCommittedLogIndex = lastCommittedLogIndex;
    }
}
