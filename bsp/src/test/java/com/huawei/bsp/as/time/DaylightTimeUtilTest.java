/*
 * Checks DaylightTimeUtil against Europe/Berlin in 2024, where clocks jumped from 02:00 to 03:00
 * on 31 March and fell back from 03:00 to 02:00 on 27 October. Results are epoch milliseconds, so
 * the tests pin the wall-clock times of the gap and the overlap to exact UTC instants.
 */
package com.huawei.bsp.as.time;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.bsp.as.util.Pair;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.TimeZone;

class DaylightTimeUtilTest {
    private static final TimeZone BERLIN = TimeZone.getTimeZone("Europe/Berlin");

    private static final long HOUR = 3600_000L;

    @Test
    void classifiesTimesOfSwitchDays() {
        assertEquals(DaylightTimeUtil.NORMAL_TIME, DaylightTimeUtil.judgeDaylightTime("2024-01-10 12:00:00", BERLIN));
        assertEquals(DaylightTimeUtil.IN_DAYLIGHT_SAVING_TIME,
            DaylightTimeUtil.judgeDaylightTime("2024-07-01  12:00:00", BERLIN));
        assertEquals(DaylightTimeUtil.ON_DAYLIGHT_SAVING_TIME,
            DaylightTimeUtil.judgeDaylightTime("2024-03-31 02:30:00", BERLIN));
        assertEquals(DaylightTimeUtil.OVER_DAYLIGHT_SAVING_TIME,
            DaylightTimeUtil.judgeDaylightTime("2024-10-27 02:30:00", BERLIN));
        assertThrows(IllegalArgumentException.class, () -> DaylightTimeUtil.judgeDaylightTime(null, BERLIN));
        // Null and a date in another layout both raise IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> DaylightTimeUtil.judgeDaylightTime("31.03.2024", BERLIN));
    }

    @Test
    void timesOfTheGapAndTheOverlap() throws Exception {
        // 02:30 of the spring gap maps to the first minute of daylight time, 01:00 UTC
        assertEquals(List.of(1711846800000L), DaylightTimeUtil.getTime("2024-03-31 02:30:00", BERLIN));
        // 02:30 of the autumn overlap happens twice, 00:30 and 01:30 UTC
        assertEquals(List.of(1729989000000L, 1729989000000L + HOUR),
            DaylightTimeUtil.getTime("2024-10-27 02:30:00", BERLIN));

        // The overloads without a zone use the JVM default, so it is switched to Berlin and
        // restored in finally for later tests.
        TimeZone saved = TimeZone.getDefault();
        TimeZone.setDefault(BERLIN);
        try {
            assertEquals(DaylightTimeUtil.OVER_DAYLIGHT_SAVING_TIME,
                DaylightTimeUtil.judgeDaylightTime("2024-10-27 02:30:00"));
            assertEquals(2, DaylightTimeUtil.getTime("2024-10-27 02:30:00").size());
            assertEquals(DaylightTimeUtil.ON_DAYLIGHT_SAVING_TIME,
                DaylightTimeUtil.judgeDaylightTime("2024-03-31 02:30:00"));
            assertEquals(List.of(1711846800000L), DaylightTimeUtil.getTime("2024-03-31 02:30:00"));
            // A January day has no switch, so the interval stays in one piece.
            assertEquals(1, DaylightTimeUtil.getIntervalTime("2024-01-01 00:00:00", "2024-01-02 00:00:00").size());
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    @Test
    void intervalsSplitAroundTheRepeatedHour() {
        // from before the overlap into its second pass: up to 02:30 daylight, then the standard
        // hour from 02:00 to 02:30
        List<Pair<Long, Long>> pieces = DaylightTimeUtil.getIntervalTime("2024-10-27 01:00:00",
            "2024-10-27 02:30:00", BERLIN);
        assertEquals(2, pieces.size());
        // 01:00 daylight time is 23:00 UTC on 26 October; 1729983600000 plus 1.5 hours gives the
        // first piece's end, 1729989000000.
        assertEquals(1729983600000L, pieces.get(0).getFirst());
        assertEquals(1729989000000L, pieces.get(0).getSecond());
        // The second piece starts at 1729990800000, 01:00 UTC, which is 02:00 standard time.
        assertEquals(1729990800000L, pieces.get(1).getFirst());
        assertEquals(1729989000000L + HOUR, pieces.get(1).getSecond());

        // from inside the overlap to after it
        pieces = DaylightTimeUtil.getIntervalTime("2024-10-27 02:15:00", "2024-10-27 04:00:00", BERLIN);
        assertEquals(2, pieces.size());
        // The daylight piece ends one second before the clocks fall back, at 02:59:59 daylight
        // time.
        assertEquals(1729990800000L - 1000, pieces.get(0).getSecond());

        // An end before the start yields no pieces.
        assertTrue(DaylightTimeUtil.getIntervalTime("2024-10-28 00:00:00", "2024-10-27 00:00:00", BERLIN).isEmpty());
    }
}
