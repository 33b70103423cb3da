package com.huawei.raft.bean.etcdbean;

import lombok.Getter;
import lombok.ToString;

/**
 *功能描述：
 * ETCD存储的 Headers 信息
 *
 * "headers": {
 *     "etcdIndex": 858,
 *     "etcdClusterId": "<cluster id>",
 *     "raftTerm": 1,
 *     "raftIndex": 1797
 *    }
 *
 */
@ToString
@Getter
public class EtcdHeaders {
    /**
     * ETCD操作前 CreationIndex 事务日志序列号
     */
    private Long etcdIndex;

    /**
     * ETCD集群ID
     */
    private String etcdClusterId;

    /**
     * Raft协议体中的 任期
     */
    private Long raftTerm;

    /**
     * Raft协议体中的 选举的日志序列号
     */
    private Long raftIndex;

    /**
     * Setter for etcdIndex.
     * @param etcdIndex etcdIndex to set.
     */
    public void setEtcdIndex(Long etcdIndex) {
        // Setters and the no-argument constructor let a bean-style mapper fill an instance field
        // by field.
        this.etcdIndex = etcdIndex;
    }

    /**
     * Setter for etcdClusterId.
     * @param etcdClusterId etcdClusterId to set.
     */
    public void setEtcdClusterId(String etcdClusterId) {
        this.etcdClusterId = etcdClusterId;
    }

    /**
     * Setter for raftTerm.
     * @param raftTerm raftTerm to set.
     */
    public void setRaftTerm(Long raftTerm) {
        this.raftTerm = raftTerm;
    }

    /**
     * Setter for raftIndex.
     * @param raftIndex raftIndex to set.
     */
    public void setRaftIndex(Long raftIndex) {
        this.raftIndex = raftIndex;
    }

    /**
     * public EtcdHeaders construction.
     * @param etcdIndex
     * @param etcdClusterId
     * @param raftTerm
     * @param raftIndex
     */
    public EtcdHeaders(Long etcdIndex, String etcdClusterId, Long raftTerm, Long raftIndex) {
        // All four fields are boxed, so any may be null when a header is missing; callers must
        // check before unboxing the Long values.
        this.etcdIndex = etcdIndex;
        this.etcdClusterId = etcdClusterId;
        this.raftTerm = raftTerm;
        this.raftIndex = raftIndex;
    }

    /**
     * public EtcdHeaders construction.
     */
    public EtcdHeaders() {
    }
}
