package com.huawei.raft.thread;

import com.huawei.raft.thread.abortpolicyparams.AbortPoolParamsSmall;

import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * named thread pools, one a name
 */
public final class HaMonitorExecutorServiceUtil {
    private static final Map<String, ThreadPoolExecutor> POOLS = new ConcurrentHashMap<>();

    private HaMonitorExecutorServiceUtil() {
    }

    /**
     * get the pool of that name, made on first use
     *
     * @param params params of the pool
     * @return pool
     */
    public static ThreadPoolExecutor getThreadPoolByName(AbortPoolParamsSmall params) {
        // Pools are keyed by name only. A later call with the same name gets the first pool,
        // whatever its params.
        return POOLS.computeIfAbsent(params.getPoolName(), name -> {
            AtomicInteger count = new AtomicInteger();
            // The queue is bounded: extra threads start only when it is full, up to the max.
            // Beyond that, AbortPolicy throws RejectedExecutionException.
            return new ThreadPoolExecutor(params.getCorePoolSize(), params.getMaxPoolSize(),
                    params.getKeepAliveSeconds(), TimeUnit.SECONDS, new ArrayBlockingQueue<>(params.getQueueSize()),
                    runnable -> {
                        Thread thread = new Thread(runnable, name + "-" + count.incrementAndGet());
                        // Daemon threads do not keep the JVM alive.
                        thread.setDaemon(true);
                        return thread;
                    }, new ThreadPoolExecutor.AbortPolicy());
        });
    }
}
