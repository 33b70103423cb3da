/*
 * Result of a replicated operation returned to the caller: a sync flag and a message plus,
 * depending on the constructor, an etcd result, an etcd exception, a member list or a leader id.
 * Fields that the chosen constructor does not set stay null.
 */
package com.huawei.raft.bean.message.response;

import com.huawei.raft.bean.etcdbean.EtcdMembers;
import com.huawei.raft.bean.etcdbean.EtcdResult;
import com.huawei.raft.bean.etcdbean.exception.EtcdException;

import lombok.Getter;
import lombok.Setter;

/**
 * response contain operation.
 *
 */


@Getter
@Setter
public class RaftResponse {
    private Boolean isSynced;

    private String responseMsg;

    private EtcdResult etcdResult;

    private EtcdException etcdException;

    private EtcdMembers etcdMembers;

    private String etcdLeaderId;

    public RaftResponse(Boolean isSynced, String responseMsg, EtcdResult etcdResult, String etcdLeaderId) {
        this.isSynced = isSynced;
        this.responseMsg = responseMsg;
        this.etcdResult = etcdResult;
        this.etcdLeaderId = etcdLeaderId;
    }

    /**
     * Wraps the message in a new exception so this failure form always carries one, with the same
     * text as the message.
     */
    public RaftResponse(Boolean isSynced, String responseMsg) {
        this.isSynced = isSynced;
        this.responseMsg = responseMsg;
        this.etcdException = new EtcdException(responseMsg);
    }

    /**
     * Takes the message text from the exception so both fields agree; the exception argument must
     * not be null.
     */
    public RaftResponse(Boolean isSynced, EtcdException etcdException) {
        this.isSynced = isSynced;
        this.responseMsg = etcdException.getMessage();
        this.etcdException = etcdException;
    }

    public RaftResponse(Boolean isSynced, String responseMsg, EtcdResult etcdResult, EtcdException etcdException) {
        this.isSynced = isSynced;
        this.responseMsg = responseMsg;
        this.etcdResult = etcdResult;
        this.etcdException = etcdException;
    }

    /**
     * Form for member queries, which leaves the result and the exception null.
     */
    public RaftResponse(Boolean isSynced, String responseMsg, EtcdMembers etcdMembers, String etcdLeaderId) {
        this.isSynced = isSynced;
        this.responseMsg = responseMsg;
        this.etcdMembers = etcdMembers;
        this.etcdLeaderId = etcdLeaderId;
    }

    public RaftResponse() {
    }
}
