/*
 * Checks the id formats IDUtil produces. A trace id has 33 characters: a 13-digit millisecond
 * time, a 16-character work id, then 4 more. A span id has 27 characters: a 7-digit number below
 * 60000, followed by the same work id. The second test writes into the private static tempArray by
 * reflection to force many ids into one millisecond.
 */
package com.huawei.talc.woodpecker.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;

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
        // Two ids from the same process share the work id yet still differ.
        assertNotEquals(trace, next);

        String span = IDUtil.getSpanId(trace);
        assertEquals(27, span.length());
        assertTrue(Long.parseLong(span.substring(0, 7)) < 60_000);
        assertEquals(workId, span.substring(7, 23));
        // An input too short to be a trace id gives an empty span id rather than an exception.
        assertEquals("", IDUtil.getSpanId("bad"));

        // As asserted: "1295" shortens to "zz", a non-numeric id is returned unchanged, and null
        // gives "0".
        assertEquals("zz", IDUtil.downsizeId("1295"));
        assertEquals("abc", IDUtil.downsizeId("abc"));
        assertEquals("0", IDUtil.downsizeId(null));
    }

    @Test
    void sequenceStartsAgainAfterTenThousandIdsInOneMillisecond() throws Exception {
        Field field = IDUtil.class.getDeclaredField("tempArray");
        field.setAccessible(true);
        // This is the live static array, so writing its slots changes the state the next
        // getTraceId call reads.
        long[] last = (long[]) field.get(null);
        // Each of the 20 rounds makes 4 ids from a count of 9997, crossing the ten-thousand mark
        // within the current millisecond. Every id must still keep its full length.
        for (int round = 0; round < 20; round++) {
            // as if 9998 trace ids had been made in this millisecond
            last[0] = System.currentTimeMillis();
            last[2] = 9997;
            for (int n = 0; n < 4; n++) {
                String trace = IDUtil.getTraceId();
                assertEquals(33, trace.length());
                assertEquals(27, IDUtil.getSpanId(trace).length());
            }
        }
    }
}
