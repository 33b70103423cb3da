package com.huawei.raft.config;

import lombok.Getter;

/**
 * raft request parameters in milliseconds, read from the etcd params file by field name
 */
@Getter
public class EtcdParams {
    private int voteRequestTimeOut = 500;

    private int heartbeatRequestTimeout = 500;

    private int datasyncRequestTimeout = 1000;

    private int countDownLatchMargin = 200;

    private int transferRequestTimeout = 3000;

    /**
     * Longer than the others because START_WATCH transfers use it instead of
     * transferRequestTimeout.
     */
    private int transferWatchRequestTimeout = 30000;
}
