package com.huawei.talc.impl;

import com.huawei.talc.bean.BinaryAnnotation;

import java.util.ArrayList;
import java.util.List;

import lombok.Setter;

/**
 * SpanData 一个talc span，保存时写成一行JSON
 */
@Setter
public class SpanData {
    /**
     * True for a client span, false for a server span.
     */
    private final boolean client;
    private boolean async;
    private boolean result;
    private long traceId;
    /**
     * For a root span id equals traceId and parentId is 0.
     */
    private long id;
    private long parentId;
    /**
     * Holds System.nanoTime, so it only orders spans taken in the same JVM.
     */
    private long seqno;
    /**
     * begin and end are wall-clock epoch milliseconds.
     */
    private long begin;
    private long end;
    private String business;
    private String solutionVersion;
    private String name;
    private String ip;
    private String append;
    private String path;
    private String env;
    private String stage;
    private List<String> refTraceId;
    private int port;
    /**
     * Protocol code from getProtocolType, from 0 to 5.
     */
    private short type;
    private int resultCode;
    private List<BinaryAnnotation> extinfo;

    public SpanData(boolean client) {
        this.client = client;
    }

    public long getTraceId() {
        return this.traceId;
    }

    public long getId() {
        return this.id;
    }

    public String getSolutionVersion() {
        return this.solutionVersion;
    }

    public List<BinaryAnnotation> getExtinfo() {
        return this.extinfo;
    }

    /**
     * Keeps a copy, since the thread context clears its own list when the request ends.
     *
     * @param refTraceId referenced trace ids, may be null
     */
    public void setRefTraceId(List<String> refTraceId) {
        this.refTraceId = refTraceId == null ? null : new ArrayList<>(refTraceId);
    }
}
