/*
 * Lombok builder and accessors make this the record that LogUtils.sendSpanLog serializes. Jackson
 * names the JSON keys after the getters, so renaming a field renames its key in
 * woodpecker_span.log. subSpan nests the recorded client calls.
 */
package com.huawei.talc.woodpecker.model;

import java.util.List;

import lombok.Builder;
import lombok.Data;

/**
 * SpanLog 一个woodpecker服务端span，结束时写成一行JSON；时间为UTC毫秒
 */
@Data
@Builder
public class SpanLog {
    private String id;
    private String traceId;
    private String parentSpan;
    private String isRootSpan;
    private String featureId;
    private String url;
    private String method;
    private long sr;
    private long ss;
    private String processId;
    private String serviceName;
    private String nodeId;
    private String productName;
    private String referenceId;
    private String relatedId;
    private String operationId;
    private int httpCode;
    private int traceResult;
    private ExtInfo extInfo;
    private List<SubSpan> subSpan;
}
