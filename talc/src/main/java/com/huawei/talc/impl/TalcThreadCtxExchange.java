/*
 * Mutable holder for one request's trace IDs, sampling flag and business and solution strings. It
 * serves both as each tracker's parsed upstream context and as the per-thread context that TalcMgr
 * hands out. There are two reset states. set2InitStatus puts the IDs at -99, which isInitStatus
 * reports and trackers read as a root span with no upstream trace; clean puts them at 0, so a
 * cleaned context does not count as initial.
 */
package com.huawei.talc.impl;

import java.util.List;

/**
 * TalcThreadCtxExchange 用于存放微服务的跟踪信息
 */
public class TalcThreadCtxExchange {

    /**
     * -99 is the initial-status sentinel tested by isInitStatus, so a new instance starts as a
     * root-span context.
     */
    private long traceID = -99;
    private long spanID = -99;
    private long parentID = -99;

    private String traceBusiness = "";

    private String solutionVersion = "";
    
    private String solutionOrg = "";

    private String traceBizID = "";

    private boolean sampling = false;
    
    /**
     * Null means no reference trace IDs; setRefTraceId stores the given list itself, not a copy.
     */
    private List<String> refTraceId = null;

    /**
     * 初始化请求状态上下文
     *
     */
    public void set2InitStatus() {
        // Uses the same -99 sentinel as the field defaults, so an instance reset here behaves like
        // a new one for isInitStatus.
        this.setTraceID(-99);
        this.setParentID(-99);
        this.setSpanID(-99);
        this.setSampling(false);

        this.setTraceBusiness("");
        this.setSolutionVersion("");
        this.setSolutionOrg("");
        this.setTraceBizID("");
        this.cleanRefTraceId();
    }

    /**
     * 清理线程变量
     *
     */
    public void clean() {
        this.setTraceID(0);
        this.setParentID(0);
        this.setSpanID(0);
        this.setSampling(false);

        this.setTraceBusiness("");
        this.setSolutionVersion("");
        this.setSolutionOrg("");
        this.setTraceBizID("");
        this.cleanRefTraceId();
    }

    /**
     * @return 获取初始化状态标志
     */
    public boolean isInitStatus() {
        // Only the trace ID is tested; the span and parent IDs play no part.
        return this.getTraceID() == -99;
    }

    /**
     * @return traceID
     */
    public long getTraceID() {
        return this.traceID;
    }

    /**
     * @param traceID
     */
    public void setTraceID(long traceID) {
        this.traceID = traceID;
    }

    /**
     * @return spanID
     */
    public long getSpanID() {
        return this.spanID;
    }

    /**
     * spanID
     *
     * @param spanID
     */
    public void setSpanID(long spanID) {
        this.spanID = spanID;
    }

    /**
     * @return parentID
     */
    public long getParentID() {
        return this.parentID;
    }

    /**
     * @param parentID
     */
    public void setParentID(long parentID) {
        this.parentID = parentID;
    }

    /**
     * @return sampling
     */
    public boolean getSampling() {
        return this.sampling;
    }

    /**
     * @param sampling
     */
    public void setSampling(boolean sampling) {
        this.sampling = sampling;
    }

    /**
     * @return traceBusiness
     */
    public String getTraceBusiness() {
        return this.traceBusiness;
    }

    /**
     * @param traceBusiness
     */
    public void setTraceBusiness(String traceBusiness) {
        this.traceBusiness = traceBusiness;
    }

    /**
     * getSolutionVersion
     *
     * @return the solutionVersion
     */
    public String getSolutionVersion() {
        return this.solutionVersion;
    }

    /**
     * setSolutionVersion
     *
     * @param solutionVersion
     */
    public void setSolutionVersion(String solutionVersion) {
        this.solutionVersion = solutionVersion;
    }

    /**
     * getSolutionOrg
     *
     * @return the solutionOrg
     */
    public String getSolutionOrg() {
        return this.solutionOrg;
    }

    /**
     * setSolutionOrg
     *
     * @param solutionOrg
     */
    public void setSolutionOrg(String solutionOrg) {
        this.solutionOrg = solutionOrg;
    }

    /**
     * getTraceBizID
     *
     * @return the traceBizID
     */
    public String getTraceBizID() {
        return this.traceBizID;
    }

    /**
     * setTraceBizID
     *
     * @param traceBizID
     */
    public void setTraceBizID(String traceBizID) {
        this.traceBizID = traceBizID;
    }

    public List<String> getRefTraceId() {
        return refTraceId;
    }

    public void setRefTraceId(List<String> refTraceId) {
        this.refTraceId = refTraceId;
    }

    public void cleanRefTraceId() {
        if (null != this.refTraceId) {
            // Clearing empties the shared list object before the reference is dropped. This
            // affects every holder of that list, such as both the tracker's context and the
            // thread's context in a server tracker, which receive the same list.
            this.refTraceId.clear();
            this.refTraceId = null;
        }
    }
}
