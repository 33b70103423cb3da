package com.huawei.talc.save;

import java.util.concurrent.ThreadLocalRandom;

/**
 * IDFactory 生成64位的trace id和span id
 */
public final class IDFactory {
    private IDFactory() {
    }

    /**
     * @return a random id from 1 to Long.MAX_VALUE - 1, so never 0 (cleared) nor -99 (no trace)
     */
    public static long generateTraceID() {
        // The upper bound is exclusive and the lower bound is 1, so every id is positive.
        return ThreadLocalRandom.current().nextLong(1L, Long.MAX_VALUE);
    }

    /**
     * @return a random id, as generateTraceID
     */
    public static long generateSpanID() {
        return ThreadLocalRandom.current().nextLong(1L, Long.MAX_VALUE);
    }
}
