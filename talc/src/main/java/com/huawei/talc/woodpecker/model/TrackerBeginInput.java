/*
 * Lombok-built argument of WoodpeckerTracker.begin: the call's kind, method, url, object id and
 * initial ExtInfo.
 */
package com.huawei.talc.woodpecker.model;

import lombok.Builder;
import lombok.Data;

/**
 * TrackerBeginInput 开始埋点的输入
 */
@Data
@Builder
public class TrackerBeginInput {
    private String kind;
    private String method;
    private String url;
    private String objectId;
    private ExtInfo extInfo;
}
