package com.huawei.raft.thread;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * base task of the raft thread pools: runs the task and logs what it throws
 */
public abstract class DRRunnable implements Runnable {
    private static final Logger LOGGER = LoggerFactory.getLogger(DRRunnable.class);

    @Override
    public void run() {
        try {
            // Catching here keeps the failure in the log instead of inside the pool's future.
            // Errors still propagate.
            runTask();
        } catch (RuntimeException e) {
            LOGGER.error("task [{}] failed, e: [{}]", getClass().getSimpleName(), e.toString());
        }
    }

    /**
     * the work of the task
     */
    public abstract void runTask();
}
