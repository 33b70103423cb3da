/*
 * Lombok builder and accessors for one client call record, nested in SpanLog.subSpan and held per
 * thread by Context while it is open.
 */
package com.huawei.talc.woodpecker.model;

import lombok.Builder;
import lombok.Data;

/**
 * SubSpan span内的一次客户端调用；时间为UTC毫秒
 */
@Data
@Builder
public class SubSpan {
    private String id;
    private String parentSpan;
    private String kind;
    private String url;
    private String method;
    private String objectId;
    private long cs;
    private long cr;
    private int httpCode;
    private String isEnableTrace;
    private ExtInfo extInfo;
}
