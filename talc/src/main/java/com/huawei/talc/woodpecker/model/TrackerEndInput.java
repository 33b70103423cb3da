/*
 * Lombok-built argument of WoodpeckerTracker.end, naming the span by id, with its http code,
 * ExtInfo, trace switch and result.
 */
package com.huawei.talc.woodpecker.model;

import lombok.Builder;
import lombok.Data;

/**
 * TrackerEndInput 结束埋点的输入；reqResult为"fail"表示失败
 */
@Data
@Builder
public class TrackerEndInput {
    private String id;
    private int httpCode;
    private ExtInfo extInfo;
    private String isEnableTrace;
    private String reqResult;
}
