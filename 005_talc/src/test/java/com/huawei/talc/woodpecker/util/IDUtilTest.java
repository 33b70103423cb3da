package com.huawei.talc.woodpecker.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class IDUtilTest {
    @Test
    void traceAndSpanIdsHaveTheirFormatsAndIdsDownsize() {
        long before = System.currentTimeMillis();
        String trace = IDUtil.getTraceId();
        String next = IDUtil.getTraceId();
        assertEquals(33, trace.length());
        long time = Long.parseLong(trace.substring(0, 13));
        assertTrue(time >= before && time <= System.currentTimeMillis());
        String workId = trace.substring(13, 29);
        assertFalse(workId.isBlank());
        assertEquals(workId, next.substring(13, 29));
        assertNotEquals(trace, next);

        String span = IDUtil.getSpanId(trace);
        assertEquals(27, span.length());
        assertTrue(Long.parseLong(span.substring(0, 7)) < 60_000);
        assertEquals(workId, span.substring(7, 23));
        assertEquals("", IDUtil.getSpanId("bad"));

        assertEquals("zz", IDUtil.downsizeId("1295"));
        assertEquals("abc", IDUtil.downsizeId("abc"));
        assertEquals("0", IDUtil.downsizeId(null));
    }
}
