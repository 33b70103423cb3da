package com.huawei.talc.impl;

import com.huawei.talc.bean.SLAItem;
import com.huawei.talc.save.Save;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * SLADataProcessor 在一个后台线程里按顺序把SLA项连同其名字交给Save
 */
class SLADataProcessor {
    private final Save saver;

    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "talc-sla-save");
        thread.setDaemon(true);
        return thread;
    });

    SLADataProcessor(Save saver) {
        this.saver = saver;
    }

    void addSLAItem(String slaName, SLAItem item) {
        this.executor.execute(() -> this.saver.saveSLA(slaName, item));
    }

    /**
     * Saves the items already queued (waiting up to 5 seconds) and stops the thread.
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
