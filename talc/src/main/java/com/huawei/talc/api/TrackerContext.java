package com.huawei.talc.api;

import java.util.List;

/**
 * The upstream trace fields of an incoming request.
 */
public interface TrackerContext {
    /**
     * @return the trace id as decimal long text, or null when there is none
     */
    String getTraceID();

    /**
     * @return the parent span id as decimal long text, or null
     */
    String getParentID();

    /**
     * @return the span id as decimal long text, or null
     */
    String getSpanID();

    /**
     * @return whether the upstream call was sampled
     */
    boolean getSampling();

    String getSolutionVersion();

    String getSolutionOrg();

    String getTraceBizID();

    List<String> getRefTraceId();

    /**
     * @return the business text, URL-encoded UTF-8; null keeps the previous value
     */
    String getTraceBusiness();
}
