/*
 * Shared base for trackers, holding one request's state: the span data, the SLA item and name, the
 * sampling, async, browser and white-list flags, and a private context parsed from upstream.
 * Subclasses fill that state in begin and read it in end. The helpers here derive span names,
 * protocol codes and the sampling decision from it and from the TalcMgr singleton. clean resets
 * the span, the SLA item and three flags so the instance can serve another request, but leaves
 * whiteUrl, slaName and ctxExchange as they are.
 */
package com.huawei.talc.impl;

import com.huawei.talc.api.Tracker;
import com.huawei.talc.api.TrackerContext;
import com.huawei.talc.bean.BinaryAnnotation;
import com.huawei.talc.bean.SLAItem;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * TrackerImpl 完成分布式tracer的基本功能包含：客户端tracer，服务端tracer，Span数据的存储，公共功能的抽象
 */
public abstract class TrackerImpl implements Tracker {

    protected volatile SpanData tData = null;
    protected volatile SLAItem slaItem = null;
    protected volatile String slaName = "";
    protected volatile boolean isSample = false;
    protected volatile boolean isAsync = false;
    protected volatile boolean browserFlag = false;
    protected volatile boolean whiteUrl = false;

    protected TalcThreadCtxExchange ctxExchange =
        new TalcThreadCtxExchange();
    
    /**
     * One buffer reused by getName, which empties it before each build.
     */
    protected StringBuffer nameHelper = new StringBuffer(64);
    
    protected boolean isRootSpan() {
        // A context still at the -99 sentinel, either never filled from valid upstream IDs or
        // reset by set2InitStatus, means this request starts a new trace.
        return this.ctxExchange.isInitStatus();
    }

    protected String getName(final String appName, final String processName, final String path) {
        this.nameHelper.delete(0, nameHelper.length());
        // A null part is appended as the text "null", e.g. a null process name gives
        // "app:null:/path".
        this.nameHelper.append(appName).append(':').append(processName).append(':').append(path);
        return this.nameHelper.toString();
    }

    public void setAsync(final boolean isAsync) {
        this.isAsync = isAsync;
    }

    protected boolean isContextNull(final TrackerContext context) {
        return context.getTraceID() == null;
    }

    @Override
    public void appendExtInfo(final String key, final Object value) {
        // Extension info is kept only for sampled requests, and this relies on tData having been
        // set whenever isSample is true.
        if (!this.isSample) {
            return;
        }

        if (this.tData.getExtinfo() == null) {
            List<BinaryAnnotation> extInfo = new ArrayList<>();
            this.tData.setExtinfo(extInfo);
        }

        BinaryAnnotation anno = new BinaryAnnotation();
        anno.setKey(key);
        anno.setValue(null == value ? "" : value.toString());
        anno.setAnnotationType("STRING");
        this.tData.getExtinfo().add(anno);
    }

    // http和https均为1，redis 2，mysql 3，jdbc 4，tcp 5，其余为0
    protected short getProtocolType(final String proto) {
        // The comparison ignores case, so "HTTPS" gives 1 and "Redis" gives 2; a null protocol
        // throws NullPointerException.
        if (!"http".equals(proto.toLowerCase(Locale.ENGLISH)) && !"https".equals(proto.toLowerCase(Locale.ENGLISH))) {
            if ("redis".equals(proto.toLowerCase(Locale.ENGLISH))) {
                return 2;
            }
            if ("mysql".equals(proto.toLowerCase(Locale.ENGLISH))) {
                return 3;
            }
            if ("jdbc".equals(proto.toLowerCase(Locale.ENGLISH))) {
                return 4;
            }
            if ("tcp".equals(proto.toLowerCase(Locale.ENGLISH))) {
                return 5;
            }
            return 0;
        }
        return 1;
    }
    
    protected void setBusiness(final TrackerContext context) {
        if (context.getTraceBusiness() != null) {
            String business = "";
            try {
                // The business value is URL-decoded, so "a%20b" becomes "a b"; a malformed escape
                // gives "". If it is absent, the earlier value is kept.
                business = URLDecoder.decode(context.getTraceBusiness(), "UTF-8");
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                business = "";
            }
            this.ctxExchange.setTraceBusiness(business);
        }
    }

    protected boolean isSampling(final String url, final String appName) {
        // A browser-originated request is always sampled, skipping the black list and the rate. A
        // root request must pass both the black list and the sample rate. A child follows the
        // upstream sampling flag but is still dropped when blacklisted, e.g. upstream sampling
        // true with a blacklisted URL gives false.
        if (this.browserFlag) {
            this.isSample = true;
            return true;
        } else if (isRootSpan()) {
            this.isSample = (TalcMgr.getInstance().isGenerateSpan(url)
                   && TalcMgr.getInstance().isSample(appName, url));
        } else {
            this.isSample = this.ctxExchange.getSampling()
                    && TalcMgr.getInstance().isGenerateSpan(url);
        }
        return this.isSample;
    }

    protected boolean iswhiteUrl(String url) {
        // A URL counts as white when no black-list pattern matches it; the result is kept in
        // whiteUrl for the later woodpecker-mode checks.
        this.whiteUrl = TalcMgr.getInstance().isGenerateSpan(url);
        return this.whiteUrl;
    }

    @Override
    public void setFromBrowser() {
        this.browserFlag = true;
    }

    protected void cleanContext() {
        // Clears the calling thread's context, not this tracker's own ctxExchange.
        TalcThreadCtxExchange ctx = TalcMgr.getInstance().getThreadLocal().get();
        if (ctx != null) {
            ctx.clean();
        }
    }
    
    protected void clean() {
        if (this.tData != null) {
            this.tData = null;
        }

        if (this.slaItem != null) {
            this.slaItem = null;
        }

        this.isAsync = false;
        this.isSample = false;
        this.browserFlag = false;
    }
    
}
