package com.huawei.raft.thread.abortpolicyparams;

import lombok.Getter;

/**
 * params of a small named pool that aborts tasks beyond its queue
 */
@Getter
public class AbortPoolParamsSmall {
    private final String poolName;

    /**
     * Up to 8 threads, then 64 queued tasks, then up to 16 threads before tasks are rejected.
     */
    private final int corePoolSize = 8;

    private final int maxPoolSize = 16;

    private final int queueSize = 64;

    private final long keepAliveSeconds = 60L;

    public AbortPoolParamsSmall(String poolName) {
        this.poolName = poolName;
    }
}
