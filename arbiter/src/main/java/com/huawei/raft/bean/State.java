package com.huawei.raft.bean;

/**
 * role of a node in the raft cluster
 */
public enum State {
    FOLLOWER,
    /**
     * Set by becomeCandidate; finishElection then turns it into LEADER or FOLLOWER.
     */
    CANDIDATE,
    LEADER
}
