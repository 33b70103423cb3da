package com.huawei.talc.api;

/**
 * TrackerFactory talc tracker的静态入口
 */
public final class TrackerFactory {
    /**
     * One manager serves the whole process; it holds no state and reads the switch from
     * TalcConfigure on every call.
     */
    private static final TrackerManager TRACKER_MGR = new TrackerManager();

    private TrackerFactory() {
    }

    public static TrackerManager getTrackerManager() {
        return TRACKER_MGR;
    }

    /**
     * Hands a finished server tracker back. Trackers are not pooled here, since nothing takes one
     * back out, so the released instance is simply left to the garbage collector.
     *
     * @param tracker the tracker whose request has ended
     */
    public static void releaseSrvTracker(Tracker tracker) {
    }
}
