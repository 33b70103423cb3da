/*
 * Base of the span and SLA processors: each instance owns one single-thread executor whose daemon
 * thread runs queued save tasks in submission order. Subclasses reach the saver through the
 * protected field and submit work through execute. shutdown stops new tasks and waits briefly for
 * queued ones.
 */
package com.huawei.talc.impl;

import com.huawei.talc.save.Save;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * SaveThread 在一个后台线程里按顺序执行保存，请求线程不等待写文件
 */
abstract class SaveThread {
    protected final Save saver;

    private final ExecutorService executor;

    SaveThread(Save saver, String threadName) {
        this.saver = saver;
        this.executor = Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r, threadName);
            // Daemon, so a pending save never keeps the JVM from exiting.
            thread.setDaemon(true);
            return thread;
        });
    }

    void execute(Runnable saving) {
        // Once shutdown has run, the executor rejects new tasks with RejectedExecutionException.
        this.executor.execute(saving);
    }

    /**
     * Saves what is already queued (waiting up to 5 seconds) and stops the thread.
     */
    void shutdown() {
        this.executor.shutdown();
        try {
            // The boolean result is ignored, so tasks still unfinished after 5 seconds are left
            // running on the daemon thread.
            this.executor.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
