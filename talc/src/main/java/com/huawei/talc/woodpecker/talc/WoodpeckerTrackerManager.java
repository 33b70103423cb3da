package com.huawei.talc.woodpecker.talc;

import com.huawei.talc.woodpecker.talc.impl.ServerTrackerImpl;

/**
 * WoodpeckerTrackerManager 每个线程一个服务端tracker（其状态都在Context里），并记住线程当前的tracker
 */
public class WoodpeckerTrackerManager {
    /**
     * Each thread lazily gets its own ServerTrackerImpl on first use and keeps it for the thread's
     * life, because nothing here removes it.
     */
    private final ThreadLocal<WoodpeckerTracker> serverTrackers = ThreadLocal.withInitial(ServerTrackerImpl::new);

    /**
     * Empty until getServerTracker runs on this thread, and cleared again by release.
     */
    private final ThreadLocal<WoodpeckerTracker> currentTracker = new ThreadLocal<>();

    /**
     * @return this thread's server tracker, which also becomes its current tracker
     */
    public WoodpeckerTracker getServerTracker() {
        WoodpeckerTracker tracker = this.serverTrackers.get();
        this.currentTracker.set(tracker);
        return tracker;
    }

    /**
     * @return this thread's current tracker, or null when none is in use
     */
    public WoodpeckerTracker getCurrentTracker() {
        return this.currentTracker.get();
    }

    public void releaseClientTracker(WoodpeckerTracker tracker) {
        release(tracker);
    }

    public void releaseServerTracker(WoodpeckerTracker tracker) {
        release(tracker);
    }

    private void release(WoodpeckerTracker tracker) {
        // Compares by reference, so a tracker can release only itself. Releasing a tracker that is
        // not current leaves the current one in place.
        if (this.currentTracker.get() == tracker) {
            this.currentTracker.remove();
        }
    }
}
