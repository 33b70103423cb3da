package com.huawei.raft.utils;

import java.util.concurrent.TimeUnit;

/**
 * sleep without checked exception
 */
public final class SleepUtils {
    private SleepUtils() {
    }

    /**
     * sleep, an interrupt ends it early and is kept on the thread
     *
     * @param duration duration
     * @param unit unit
     */
    public static void sleep(long duration, TimeUnit unit) {
        try {
            unit.sleep(duration);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so calling loops can see it and stop.
            Thread.currentThread().interrupt();
        }
    }
}
