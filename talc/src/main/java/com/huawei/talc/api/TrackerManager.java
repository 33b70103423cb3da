package com.huawei.talc.api;

import com.huawei.talc.config.TalcConfigure;

/**
 * TrackerManager 管理talc自身的tracker
 */
public class TrackerManager {
    /**
     * @return whether talc's own tracing is on, the talc_enable switch of the policy file
     */
    public boolean enableTracker() {
        // Evaluated on each call, so an edited policy file takes effect on the next check without
        // a restart.
        return TalcConfigure.getInstance().isTalcEnable();
    }
}
