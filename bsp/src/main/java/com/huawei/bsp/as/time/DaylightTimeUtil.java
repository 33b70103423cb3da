/*
 * Classifies a local "yyyy-MM-dd HH:mm:ss" string in a time zone as normal, in daylight saving
 * time, skipped by the spring-forward jump, or repeated by the fall-back, and turns it into epoch
 * milliseconds. judgeDaylightTime normalises the text, parses it leniently in the zone and either
 * compares the re-formatted text with the input or probes two hours back. getTime maps each class
 * to one or two instants. getIntervalTime combines the start and end lists into separate pairs,
 * using getTimeOfSwitchToRepeat to find where a repeated hour begins. Overloads without a zone use
 * TimeZone.getDefault().
 */
package com.huawei.bsp.as.time;

import com.huawei.bsp.as.util.Pair;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class DaylightTimeUtil {

    public static final int NORMAL_TIME = 0;

    /**
     * The local time does not exist because the clock jumps forward when daylight saving time starts.
     */
    public static final int ON_DAYLIGHT_SAVING_TIME = -1;

    /**
     * The local time lies within daylight saving time.
     */
    public static final int IN_DAYLIGHT_SAVING_TIME = 1;

    /**
     * The local time occurs twice because the clock is set back when daylight saving time ends.
     */
    public static final int OVER_DAYLIGHT_SAVING_TIME = 2;

    /**
     * Shared by every parser and formatter here; parsed instants therefore carry zero
     * milliseconds.
     */
    public static final String TIME_FORMAT_STR = "yyyy-MM-dd HH:mm:ss";

    /**
     * Ends the piece before a repeated period one second ahead of the fall-back instant.
     */
    private static final long MILLI_OF_ONE_SECOND = 1000;

    /**
     * NOTE: this interface will use default time zone.
     */
    public static int judgeDaylightTime(String timeString) {
        return judgeDaylightTime(timeString, TimeZone.getDefault());
    }

    /**
     * Throws IllegalArgumentException for null arguments and, through Timestamp.valueOf, for text
     * not in timestamp form. The lenient parse moves a skipped time forward, so a daylight instant
     * whose text differs from the input was skipped: with a jump from 02:00 to 03:00, "02:30"
     * parses to the instant shown as "03:30".
     */
    public static int judgeDaylightTime(String timeString, TimeZone timeZone) {
        if (timeString == null || timeZone == null) {
            throw new IllegalArgumentException("The 'timeString' or 'timeZone' can not be null.");
        }
        SimpleDateFormat sdf = new SimpleDateFormat(TIME_FORMAT_STR);
        sdf.setTimeZone(timeZone);
        // Normalising first makes the equality check compare zero-padded text with zero-padded
        // text; unpadded input in daylight time would otherwise be reported as skipped.
        String parseTimeString = validateTimeString(timeString);
        Calendar cal = parse2Calendar(parseTimeString, timeZone, sdf);
        Date date = cal.getTime();
        boolean isDaylight = timeZone.inDaylightTime(date);
        if (isDaylight) {
            String tempTimeString = sdf.format(date);
            if (!parseTimeString.equals(tempTimeString)) {
                return DaylightTimeUtil.ON_DAYLIGHT_SAVING_TIME;
            } else {
                return DaylightTimeUtil.IN_DAYLIGHT_SAVING_TIME;
            }
        } else {
            if (isRepeatTime(cal)) {
                return DaylightTimeUtil.OVER_DAYLIGHT_SAVING_TIME;
            } else {
                return DaylightTimeUtil.NORMAL_TIME;
            }
        }
    }

    private static String validateTimeString(String timeString) {
        String timeStr = timeString;
        // Splitting on single spaces and skipping empty pieces collapses runs of spaces; the
        // rebuilt text ends with a space.
        String[] timeParts = timeString.split(" ");
        StringBuilder timeSb = new StringBuilder();
        for (String timePart : timeParts) {
            if (!timePart.isEmpty()) {
                timeSb.append(timePart).append(" ");
            }
        }
        // Serves only as a format check that throws IllegalArgumentException; the Timestamp itself
        // is discarded.
        Timestamp.valueOf(timeSb.toString());
        // The text is normalised in UTC, which has no daylight saving gap: Timestamp works in the
        // default time zone and would move a time inside that zone's gap forward. The format
        // drops any fraction, so the result can be compared with SimpleDateFormat output.
        SimpleDateFormat utcSdf = new SimpleDateFormat(TIME_FORMAT_STR);
        utcSdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date utcDate = utcSdf.parse(timeSb.toString(), new ParsePosition(0));
        if (utcDate != null) {
            timeStr = utcSdf.format(utcDate);
        }
        return timeStr;
    }

    private static Calendar parse2Calendar(String timeString, TimeZone timeZone, SimpleDateFormat sdf) {
        Calendar cal = Calendar.getInstance(timeZone);
        try {
            Date date = sdf.parse(timeString);
            cal.setTime(date);
            // forces the calendar fields to be computed
            cal.get(Calendar.HOUR_OF_DAY);
        } catch (ParseException e) {
            // keep the current time
        }
        return cal;
    }

    /**
     * Whether the calendar's local time occurs twice after the clock has been set back.
     */
    private static boolean isRepeatTime(Calendar calendar) {
        // Example for a fall-back from 02:00 daylight to 01:00 standard: for 01:30 standard, two
        // hours back is 00:30 daylight, so dstOffset is 3600000, and stepping back that much gives
        // 01:30 daylight, the same hour, so the time repeats. For 02:30 standard the step lands on
        // 01:30 standard and the hours differ. Only transitions within the preceding two hours are
        // found.
        Calendar calendarCopy = (Calendar) calendar.clone();
        calendarCopy.add(Calendar.HOUR_OF_DAY, -2);
        if (!calendar.getTimeZone().inDaylightTime(calendarCopy.getTime())) {
            return false;
        } else {
            int dstOffset = calendarCopy.get(Calendar.DST_OFFSET);
            calendarCopy.add(Calendar.HOUR_OF_DAY, 2);
            int hourBeforeMinus = calendarCopy.get(Calendar.HOUR_OF_DAY);
            calendarCopy.add(Calendar.MILLISECOND, 0 - dstOffset);
            int hourAfterMinus = calendarCopy.get(Calendar.HOUR_OF_DAY);
            if (hourBeforeMinus == hourAfterMinus) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * DST offset of the date, looking two hours back when the date itself is not in daylight time.
     */
    private static int getDstOffsetWhenIsDaylightTime(Date date, TimeZone timeZone) {
        Calendar calendar = Calendar.getInstance(timeZone);
        calendar.setTime(date);
        // The later occurrence of a repeated time is itself standard time, so the offset is read
        // two hours earlier, inside daylight time.
        if (!timeZone.inDaylightTime(date)) {
            calendar.add(Calendar.HOUR_OF_DAY, -2);
        }
        return calendar.get(Calendar.DST_OFFSET);
    }

    /**
     * Resolves a skipped time to the moment the clock jumped: from the lenient parse, truncated to
     * the minute, it steps back one minute while still in daylight time and returns the last
     * minute that was. With a jump from 02:00 to 03:00, "02:30" parses as 03:30 daylight and walks
     * back to 03:00.
     */
    private static long getTimeOnDaylightTime(Date date, TimeZone timeZone) {
        Calendar calendar = Calendar.getInstance(timeZone);
        calendar.setTime(date);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long time;
        do {
            time = calendar.getTimeInMillis();
            calendar.add(Calendar.MINUTE, -1);
        } while (timeZone.inDaylightTime(calendar.getTime()));
        return time;
    }

    /**
     * get time by different daylight dateType.
     * A repeated local time returns two Long values, every other time returns one.
     */
    public static List<Long> getTime(String time) throws ParseException {
        return getTime(time, TimeZone.getDefault());
    }

    /**
     * Parses the raw string, not the normalised text. A repeated time yields its earlier, daylight
     * occurrence first and the parsed standard instant second; with a one-hour offset they are
     * 3600000 ms apart, and subtractExact throws ArithmeticException on overflow.
     */
    public static List<Long> getTime(String time, TimeZone timeZone) throws ParseException {
        List<Long> timeLongList = new ArrayList<>();
        int result = judgeDaylightTime(time, timeZone);
        SimpleDateFormat sdf = new SimpleDateFormat(TIME_FORMAT_STR);
        sdf.setTimeZone(timeZone);
        Date date = sdf.parse(time);
        long timeLong;
        switch (result) {
            case NORMAL_TIME:
                timeLongList.add(date.getTime());
                break;
            case ON_DAYLIGHT_SAVING_TIME:
                timeLongList.add(getTimeOnDaylightTime(date, timeZone));
                break;
            case IN_DAYLIGHT_SAVING_TIME:
                timeLong = date.getTime();
                timeLongList.add(timeLong);
                break;
            case OVER_DAYLIGHT_SAVING_TIME:
                long offset = getDstOffsetWhenIsDaylightTime(date, timeZone);
                timeLong = date.getTime();
                timeLongList.add(Math.subtractExact(timeLong, offset));
                timeLongList.add(timeLong);
                break;
            default:
                break;
        }
        return timeLongList;
    }

    /**
     * Generate a list of time-intervals from two time strings.
     * Discrete time-intervals will be generated if the time strings fall on
     * repeated periods due to daylight time change.
     * <p>
     * NOTE: it accord to default time zone
     *
     * @param startTimeStr start time string, such as 2017-07-30 23:33:21
     * @param endTimeStr   end time string
     * @return time interval lists
     */
    public static List<Pair<Long, Long>> getIntervalTime(String startTimeStr, String endTimeStr) {
        return getIntervalTime(startTimeStr, endTimeStr, TimeZone.getDefault());
    }

    /**
     * No interval when either list is empty or the start's first instant is not before the end's
     * first; one pair for two single times; otherwise pieces that keep each side of a fall-back
     * apart. A ParseException gives an empty list, while an IllegalArgumentException from
     * classification propagates.
     */
    public static List<Pair<Long, Long>> getIntervalTime(String startTimeStr, String endTimeStr, TimeZone timeZone) {
        List<Pair<Long, Long>> intervalTimeList = new ArrayList<>();
        try {
            List<Long> startTimeList = getTime(startTimeStr, timeZone);
            List<Long> endTimeList = getTime(endTimeStr, timeZone);
            if (startTimeList.size() == 0 || endTimeList.size() == 0 || startTimeList.get(0) >= endTimeList.get(0)) {
                return intervalTimeList;
            } else if (startTimeList.size() == 1 && endTimeList.size() == 1) {
                addToList(intervalTimeList, startTimeList.get(0), endTimeList.get(0));
                return intervalTimeList;
            } else if (startTimeList.size() == 1) {
                return getStartEqualOne(timeZone, intervalTimeList, startTimeList, endTimeList);
            } else if (endTimeList.size() == 1) {
                return getEndEqualOne(timeZone, intervalTimeList, startTimeList, endTimeList);
            } else if (startTimeList.get(1) < endTimeList.get(0)) {
                return getStartLessEnd(timeZone, intervalTimeList, startTimeList, endTimeList);
            } else {
                // Both in the same repeated period: daylight occurrences pair up, and so do
                // standard ones.
                addToList(intervalTimeList, startTimeList.get(0), endTimeList.get(0));
                addToList(intervalTimeList, startTimeList.get(1), endTimeList.get(1));
                return intervalTimeList;
            }
        } catch (ParseException e) {
            return intervalTimeList;
        }
    }

    private static List<Pair<Long, Long>> getStartEqualOne(TimeZone timeZone,
                                                           List<Pair<Long, Long>> intervalTimeList,
                                                           List<Long> startTimeList, List<Long> endTimeList) {
        // For a fall-back from 02:00 to 01:00 and end "01:30", the pieces end at 01:30 daylight
        // and run from 01:00 standard to 01:30 standard.
        Long timeOfSwitchToRepeat = getTimeOfSwitchToRepeat(endTimeList.get(0), timeZone);
        addToList(intervalTimeList, startTimeList.get(0), endTimeList.get(0));
        addToList(intervalTimeList, timeOfSwitchToRepeat, endTimeList.get(1));
        return intervalTimeList;
    }

    private static List<Pair<Long, Long>> getEndEqualOne(TimeZone timeZone,
                                                         List<Pair<Long, Long>> intervalTimeList,
                                                         List<Long> startTimeList, List<Long> endTimeList) {
        Long timeOfSwitchToRepeat = getTimeOfSwitchToRepeat(startTimeList.get(0), timeZone);
        addToList(intervalTimeList, startTimeList.get(0), timeOfSwitchToRepeat - MILLI_OF_ONE_SECOND);
        addToList(intervalTimeList, startTimeList.get(1), endTimeList.get(0));
        return intervalTimeList;
    }

    private static List<Pair<Long, Long>> getStartLessEnd(TimeZone timeZone,
                                                          List<Pair<Long, Long>> intervalTimeList,
                                                          List<Long> startTimeList, List<Long> endTimeList) {
        Long timeOfSwitchToRepeatStart = getTimeOfSwitchToRepeat(startTimeList.get(0), timeZone);
        Long timeOfSwitchToRepeatEnd = getTimeOfSwitchToRepeat(endTimeList.get(0), timeZone);
        addToList(intervalTimeList, startTimeList.get(0), timeOfSwitchToRepeatStart - MILLI_OF_ONE_SECOND);
        addToList(intervalTimeList, startTimeList.get(1), endTimeList.get(0));
        addToList(intervalTimeList, timeOfSwitchToRepeatEnd, endTimeList.get(1));
        return intervalTimeList;
    }

    private static void addToList(List<Pair<Long, Long>> intervalTimes, Long startTime, Long endTime) {
        // Drops empty and reversed pieces, so a case may return fewer pairs than it builds.
        if (startTime < endTime) {
            intervalTimes.add(new Pair<>(startTime, endTime));
        }
    }

    /**
     * Steps forward one second from the daylight occurrence until daylight time ends and returns
     * the first standard-time second; from 01:30 daylight with the switch at 02:00 daylight that
     * takes 1800 steps.
     */
    private static Long getTimeOfSwitchToRepeat(Long repeatedEarlierTime, TimeZone timeZone) {
        Calendar calendar = Calendar.getInstance(timeZone);
        calendar.setTimeInMillis(repeatedEarlierTime);
        while (timeZone.inDaylightTime(calendar.getTime())) {
            calendar.add(Calendar.SECOND, 1);
        }
        return calendar.getTimeInMillis();
    }
}
