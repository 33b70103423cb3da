package com.huawei.talc.impl;

import com.huawei.talc.save.Save;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * TalcDataProcessor 在一个后台线程里按顺序把span交给Save，请求线程不等待写文件
 */
class TalcDataProcessor {
    private final Save saver;

    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "talc-span-save");
        thread.setDaemon(true);
        return thread;
    });

    TalcDataProcessor(Save saver) {
        this.saver = saver;
    }

    void saveSpan(SpanData span) {
        this.executor.execute(() -> this.saver.saveSpan(span));
    }

    /**
     * Saves the spans already queued (waiting up to 5 seconds) and stops the thread.
     */
    void shutdown() {
        this.executor.shutdown();
        try {
            this.executor.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
