/*
 * Contract whose begin and end take TrackerBeginInput and TrackerEndInput.
 * WoodpeckerTrackerManager keeps one ServerTrackerImpl per thread behind it and records which
 * tracker is current.
 */
package com.huawei.talc.woodpecker.talc;

import com.huawei.talc.woodpecker.model.OpsStatus;
import com.huawei.talc.woodpecker.model.TrackerBeginInput;
import com.huawei.talc.woodpecker.model.TrackerEndInput;

import java.util.HashMap;

/**
 * WoodpeckerTracker woodpecker的埋点
 */
public interface WoodpeckerTracker {
    void begin(TrackerBeginInput input);

    void end(TrackerEndInput input);

    void appendExtInfo(OpsStatus opsStatus, String errCode, String errDesc, HashMap<String, String> annotationMap);

    void setParentIdForAsyn(String parentId);
}
