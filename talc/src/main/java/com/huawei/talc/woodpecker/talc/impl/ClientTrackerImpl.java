/*
 * Records outgoing calls as SubSpans attached to the current thread's SpanLog in Context. begin
 * checks the tracking and sampling switches, then obtains or creates a SpanLog. It builds a
 * SubSpan with a start time and parent span, and stores it both in the SpanLog's list and as the
 * thread's current SubSpan. end takes that current SubSpan, fills in its end time, id, code and
 * extra info, and marks failure on root spans. It then releases this tracker to the manager and
 * closes the asynchronous server span if begin opened one. Because state passes through Context,
 * begin and end must run on the same thread, and exceptions are logged rather than thrown.
 */
package com.huawei.talc.woodpecker.talc.impl;

import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.talc.woodpecker.model.Context;
import com.huawei.talc.woodpecker.model.OpsStatus;
import com.huawei.talc.woodpecker.model.SpanLog;
import com.huawei.talc.woodpecker.model.SubSpan;
import com.huawei.talc.woodpecker.model.TrackerBeginInput;
import com.huawei.talc.woodpecker.model.TrackerEndInput;
import com.huawei.talc.woodpecker.talc.WoodpeckerTracker;
import com.huawei.talc.woodpecker.talc.WoodpeckerTrackerFactory;
import com.huawei.talc.woodpecker.util.Constant;
import com.huawei.talc.woodpecker.util.LogUtils;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class ClientTrackerImpl implements WoodpeckerTracker {

    private static final OssLog LOGGER = OssLogFactory.getLogger(ClientTrackerImpl.class);

    /**
     * Exits early for local spans, when tracking is off (enableTracker may load config on first
     * use), or when the request is not sampled.
     */
    @Override
    public void begin(TrackerBeginInput trackerBeginInput) {
        try {
            if (LogUtils.isLocalSpan() || !WoodpeckerTrackerFactory.enableTracker() || !WoodpeckerTrackerFactory.isSampling()) {
                // 不允许埋点
                return;
            }

            // 得到spanLog
            SpanLog spanLog = Context.getSpanLog();

            if (spanLog == null) {
                // A reference id (set via setThreadExchangeInfo) together with a non-empty url
                // marks work continued from another thread. A server span is opened with
                // WOODPECKER_ASYN_FLAG as kind, method and url, and the SpanLog is then re-read
                // from Context.
                if (!StringUtils.isEmpty(Context.getReferenceID()) && !StringUtils.isEmpty(trackerBeginInput.getUrl())) {
                    WoodpeckerTrackerFactory.subThreadBegin(Constant.WOODPECKER_ASYN_FLAG, Constant.WOODPECKER_ASYN_FLAG,
                            Constant.WOODPECKER_ASYN_FLAG);
                    spanLog = Context.getSpanLog();
                } else {
                    // 鉴别是否为自动任务
                    String isAutoTask = Context.getString(Constant.WOODPECKER_IS_AUTO_TASK_KEY);

                    // Only the exact string "true" counts as an auto task; anything else,
                    // including null, logs an error and records nothing.
                    if (!"true".equals(isAutoTask)) {
                        LOGGER.error("no spanLog, ClientTrackerImpl begin failed.");
                        return;
                    }
                    createAutoTaskSpanlog(trackerBeginInput);
                    spanLog = Context.getSpanLog();
                }
            }

            // 信息化SubSpan
            SubSpan.SubSpanBuilder builder = SubSpan.builder();
            builder.cs(LogUtils.getUTCTime());
            // The enclosing span id becomes the SubSpan's parent, linking the outgoing call to the
            // current server span.
            builder.parentSpan(Context.getSpanID());
            builder.url(trackerBeginInput.getUrl());
            builder.method(trackerBeginInput.getMethod());
            builder.kind(trackerBeginInput.getKind());

            // objectId is copied only when kind is "db", compared case-insensitively.
            if ("db".equalsIgnoreCase(trackerBeginInput.getKind())) {
                builder.objectId(trackerBeginInput.getObjectId());
            }

            SubSpan subSpan = builder.build();
            // The SubSpan is both appended to the SpanLog and held as the thread's current
            // SubSpan, which end later picks up.
            spanLog.getSubSpan().add(subSpan);
            Context.setSubSpan(subSpan);
        } catch (Exception e) {
            LOGGER.error("client WoodpeckerTracker begin is failed, traceId is {}, spanId is {}, parentId is {}, url is {}, exception message is {}",
                    new Object[]{Context.getTraceID(), Context.getSpanID(), Context.getParentID(),
                    trackerBeginInput == null ? "null" : trackerBeginInput.getUrl(), e.getMessage()});
        }
    }

    /**
     * Opens a server span for an auto task and turns it into a root span. Example: app name
     * "order" and url "/sync" give url "AutoTask-order-/sync". The SpanLog's id takes the Context
     * trace id, its traceId takes the Context span id, and its parent is "0".
     */
    private void createAutoTaskSpanlog(TrackerBeginInput trackerBeginInput) {
        String serviceName = Constant.SYSTEM_ENV_VAR_IMPL.getAppName();
        // 自动化任务url定义规则：AutoTask-serviceName-url
        String url = "AutoTask-" + serviceName + "-" + trackerBeginInput.getUrl();

        WoodpeckerTrackerFactory.subThreadBegin(Constant.WOODPECKER_AUTO_TASK_KIND, trackerBeginInput.getMethod(), url);

        // 覆写SpanLog
        SpanLog spanLog = Context.getSpanLog();
        spanLog.setIsRootSpan("true");
        spanLog.setId(Context.getTraceID());
        spanLog.setTraceId(Context.getSpanID());
        spanLog.setParentSpan("0");
        Context.setSpanLog(spanLog);
    }

    @Override
    public void end(TrackerEndInput trackerEndInput) {
        try {
            if (LogUtils.isLocalSpan() || !WoodpeckerTrackerFactory.enableTracker() || !WoodpeckerTrackerFactory.isSampling()) {
                // 不允许埋点
                return;
            }

            SubSpan subSpan = Context.getSubSpan();

            if (subSpan == null) {
                LOGGER.error("no subSpan, ClientTrackerImpl end failed.");
                return;
            }
            // Cleared before the SpanLog check, so even a failed end leaves no stale current
            // SubSpan on the thread.
            Context.removeSubSpan();

            SpanLog spanLog = Context.getSpanLog();
            if (spanLog == null) {
                LOGGER.error("no spanLog, ClientTrackerImpl end failed.");
                return;
            }

            // 包装subSpan
            subSpan.setCr(LogUtils.getUTCTime());
            subSpan.setId(trackerEndInput.getId());
            subSpan.setHttpCode(trackerEndInput.getHttpCode());
            subSpan.setExtInfo(trackerEndInput.getExtInfo());
            subSpan.setIsEnableTrace(trackerEndInput.getIsEnableTrace());

            // 设置结果
            if ("true".equalsIgnoreCase(spanLog.getIsRootSpan()) && "fail".equalsIgnoreCase(trackerEndInput.getReqResult())) {
                // Only a root span records a failed result.
                spanLog.setTraceResult(Constant.TRACE_FAIL);
            }

            // The tracker is released before any asynchronous server span is closed.
            WoodpeckerTrackerFactory.getTrackerManager().releaseClientTracker(this);

            //异步埋点end
            if (Constant.WOODPECKER_ASYN_FLAG.equals(spanLog.getMethod())) {
                //异步埋点结束
                WoodpeckerTrackerFactory.subThreadEnd(Constant.STACK_OK);
                // Reached only when the SpanLog's method is WOODPECKER_ASYN_FLAG, the value
                // begin's asynchronous branch passes. The server span is closed with STACK_OK,
                // then inheritable thread-local context is cleared.
                Context.removeInheritableThreadLocal();
            }
        } catch (Exception e) {
            LOGGER.error("client WoodpeckerTracker end is failed, traceId is {}, spanId is {}, parentId is {}, exception message is {}",
                    new Object[]{Context.getTraceID(), Context.getSpanID(), Context.getParentID(), e.getMessage()});
            // On failure, the SubSpan is still cleared and the tracker released so the next begin
            // on this thread starts fresh.
            Context.removeSubSpan();
            WoodpeckerTrackerFactory.getTrackerManager().releaseClientTracker(this);
        }
    }

    /**
     * WoodpeckerTrackerFactory.appendExtInfo forwards to the current tracker; when that is a
     * client tracker, the ops information is ignored.
     */
    @Override
    public void appendExtInfo(OpsStatus opsStatus, String errCode, String errDesc, HashMap<String, String> annotationMap) {
        // 什么都不做
    }

    @Override
    public void setParentIdForAsyn(String parentId) {
        // Unlike begin and end, this has no local-span check; it only overwrites the parent span
        // of the thread's current SpanLog.
        if (!WoodpeckerTrackerFactory.enableTracker() || !WoodpeckerTrackerFactory.isSampling()) {
            return;
        }
        SpanLog spanLog = Context.getSpanLog();
        if (null == spanLog) {
            LOGGER.error("no spanLog, ServerTrackerImpl end failed.");
            return;
        }
        spanLog.setParentSpan(parentId);
    }
}
