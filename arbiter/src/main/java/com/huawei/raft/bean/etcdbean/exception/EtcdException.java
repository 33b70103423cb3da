package com.huawei.raft.bean.etcdbean.exception;

/**
 * error of an etcd-like operation, carried in a RaftResponse
 */
public class EtcdException extends Exception {
    /**
     * Changing this value stops responses serialised with the old value from being read back.
     */
    private static final long serialVersionUID = 6372036512286403916L;

    public EtcdException(String message) {
        // a data carrier of responses: no stack trace to send
        super(message, null, false, false);
    }
}
