package com.huawei.aamonitor.util;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

/**
 * 时间工具
 *
 */
public final class TimeUtils {
    /**
     * Fixed to UTC, so the date never depends on the host time zone. The formatter is immutable
     * and can be shared between threads.
     */
    private static final DateTimeFormatter SHORT_DATE = DateTimeFormatter.ofPattern("yyyyMMdd")
            .withZone(ZoneOffset.UTC);

    private TimeUtils() {
    }

    /**
     * UTC date of a time moved by some days
     *
     * @param millis epoch milliseconds
     * @param offsetDays days to add, may be negative
     * @return yyyyMMdd
     */
    public static String utcTime2ShortDateFormat(long millis, int offsetDays) {
        // Example: millis 0 with offsetDays -1 gives 19691231.
        return SHORT_DATE.format(Instant.ofEpochMilli(millis).plus(offsetDays, ChronoUnit.DAYS));
    }
}
