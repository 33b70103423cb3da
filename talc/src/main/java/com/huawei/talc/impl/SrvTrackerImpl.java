/*
 * Server-side tracking of one incoming request. begin records the SLA start time, reads the
 * upstream trace IDs from the TrackerContext and decides whether to sample; if sampled, it fills a
 * SpanData and publishes its IDs to the per-thread context. end records the SLA result, saves the
 * span through TalcMgr and hands the tracker back with TrackerFactory.releaseSrvTracker. When
 * WoodpeckerTrackerFactory reports tracking enabled and the TrackerManager does not, begin, end
 * and appendExtInfo skip all of that and forward only non-blacklisted, sampled requests to
 * SrvTrackerImplAdapter. The whiteUrl flag set in begin lets end and appendExtInfo make the same
 * forwarding choice later, so begin must run before them.
 */
package com.huawei.talc.impl;

import com.huawei.bsp.deploy.util.SystemUtil;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.talc.api.AppPoint;
import com.huawei.talc.api.TrackerContext;
import com.huawei.talc.api.TrackerFactory;
import com.huawei.talc.api.TrackerManager;
import com.huawei.talc.bean.SLAItem;
import com.huawei.talc.bean.WoodpeckerAdd;
import com.huawei.talc.config.TalcConfigure;
import com.huawei.talc.constant.MiddlewareType;
import com.huawei.talc.save.IDFactory;
import com.huawei.talc.woodpecker.talc.WoodpeckerTrackerFactory;

public final class SrvTrackerImpl extends TrackerImpl {
    /**
     * Forwarding target, used only in the woodpecker mode tested at the top of begin, end and
     * appendExtInfo.
     */
    private SrvTrackerImplAdapter srvTrackerImplAdapter = new SrvTrackerImplAdapter();
    private static final OssLog LOGGER = OssLogFactory.getLogger(SrvTrackerImpl.class);

    @Override
    public void begin(final TrackerContext context, final AppPoint ep, final String protocol, final String path,
                      final String param) {
        // The short form has no separate URL, so the path doubles as the URL; in the woodpecker
        // branch the adapter then receives the path as its url.
        final String url = path;
        begin(context, ep, protocol, path, url, param);
    }

    @Override
    public void begin(final TrackerContext context, final AppPoint ep, final String protocol, final String path,
                      final String url, final String param,
                      final MiddlewareType middlewareType) {

    }

    @Override
    public void begin(final TrackerContext context, final AppPoint ep, final String protocol, String path,
                      final String url, final String param) {
        // Any exception below is logged and swallowed, so begin never fails the request; state set
        // before the failure, such as the SLA start time, stays in place.
        try {
            TrackerManager manager = TrackerFactory.getTrackerManager();
            // In woodpecker mode none of TALC's own span or SLA state is touched; iswhiteUrl runs
            // before the sampling check and always stores its result in whiteUrl, which end and
            // appendExtInfo read again later.
            if (WoodpeckerTrackerFactory.enableTracker() && !manager.enableTracker()) {
                // 启用全局采样时，白名单内的请求交由woodpecker埋点
                if (iswhiteUrl(path) && WoodpeckerTrackerFactory.isSampling()) {
                    srvTrackerImplAdapter.begin(context, ep, protocol, path, url, param);
                }
                return;
            }
            // The SLA start time is taken before the TALC enable check, so SLA timing still works
            // with span collection disabled.
            initSlaItemAndSlaName(ep, path);
            if (!TalcConfigure.getInstance().isTalcEnable()) {
                return;
            }
            // Without a context nothing is sampled: with isSample false, end cleans up and
            // releases the tracker without saving, and the thread-local context is left unchanged
            // here.
            if (context == null) {
                this.isSample = false;
                return;
            }
            // Parses the upstream IDs into this.ctxExchange; invalid IDs reset it to the initial
            // state, which isRootSpan then treats as the start of a new trace.
            initCtxExchange(context);
            // These four values reach the thread-local context before the sampling decision, so
            // later code on the same thread sees them whether or not this request is sampled.
            final TalcThreadCtxExchange ctx =
                TalcMgr.getInstance().getThreadLocal().get();
            ctx.setSolutionVersion(this.ctxExchange.getSolutionVersion());
            ctx.setSolutionOrg(this.ctxExchange.getSolutionOrg());
            ctx.setTraceBizID(this.ctxExchange.getTraceBizID());
            ctx.setRefTraceId(this.ctxExchange.getRefTraceId());
            
            // 是否需要采样
            if (!isSampling(path, ep.getAppName())) {
                setThreadLocal(true);
                return;
            }
            // setBusiness must run before dotting, which copies the decoded business value from
            // ctxExchange into the span.
            setBusiness(context);
            dotting(ep, protocol, path, param);
        } catch (Exception e) {
            LOGGER.error("server tracker begin is failed, url is {}, exception message is {}", url, e.getMessage());
        }
    }
    
    /**
     * Fills the span for a sampled request, then publishes it to the thread-local context. A root
     * span gets one fresh ID used as both trace ID and span ID, with parent 0. Otherwise the
     * trace, parent and span IDs are taken unchanged from the upstream context, so this server
     * span keeps the span ID its caller assigned. An existing tData is reused, not replaced.
     */
    private void dotting(AppPoint ep, final String protocol, String path, final String param) {
        if (this.tData == null) {
            this.tData = new SpanData(false);
        }
        this.tData.setAsync(this.isAsync);
        if (isRootSpan()) {
            long rootSpanId = IDFactory.generateTraceID();
            this.tData.setTraceId(rootSpanId);
            this.tData.setId(rootSpanId);
            this.tData.setParentId(0L);
        } else {
            this.tData.setTraceId(this.ctxExchange.getTraceID());
            this.tData.setParentId(this.ctxExchange.getParentID());
            this.tData.setId(this.ctxExchange.getSpanID());
        }
        this.tData.setBusiness(this.ctxExchange.getTraceBusiness());
        this.tData.setRefTraceId(this.ctxExchange.getRefTraceId());
        this.tData.setSolutionVersion(this.ctxExchange.getSolutionVersion());
        // nanoTime gives an ordering value, not a wall-clock time; the begin and end times use
        // currentTimeMillis instead.
        this.tData.setSeqno(System.nanoTime());
        // For example app "order", process "p1" and path "/v1/pay" give the name
        // "order:p1:/v1/pay"; the SLA name is built the same way.
        this.tData.setName(getName(ep.getAppName(), ep.getProcessName(), path));

        setIpForTData(ep);
        setPortForTData(ep);

        this.tData.setBegin(System.currentTimeMillis());
        this.tData.setType(getProtocolType(protocol));
        this.tData.setAppend(param);
        this.tData.setPath(path);

        setEnvName();
        setStageName();

        // Must come last, because it reads the trace ID, span ID and solution version just set on
        // tData.
        setThreadLocal(false);
    }

    /**
     * Runs only when SLA is enabled; the SLAItem is reused across requests on this tracker, and
     * only its start time is reset here.
     */
    private void initSlaItemAndSlaName(AppPoint ep, String path) {
        if (TalcConfigure.getInstance().isSlaEnable()) {
            if (this.slaItem == null) {
                this.slaItem = new SLAItem();
            }
            this.slaItem.setStartTime(System.currentTimeMillis());
            this.slaName = getName(ep.getAppName(), ep.getProcessName(), path);
        }
    }
    
    private void initCtxExchange(final TrackerContext context) {
        // Each ID must be an optional minus sign followed by 1 to 20 digits. A 20-digit value
        // passes this check yet exceeds the long range, so Long.parseLong throws
        // NumberFormatException, which begin's catch logs, ending begin early.
        final ParamChecker checker =
                new ParamChecker().regexCheck(context.getTraceID(), "^-{0,1}[0-9]{1,20}$")
                        .regexCheck(context.getParentID(), "^-{0,1}[0-9]{1,20}$")
                        .regexCheck(context.getSpanID(), "^-{0,1}[0-9]{1,20}$");
        if (checker.isOk()) {

            this.ctxExchange.setTraceID(Long.parseLong(context.getTraceID()));
            this.ctxExchange.setParentID(Long.parseLong(context.getParentID()));
            this.ctxExchange.setSpanID(Long.parseLong(context.getSpanID()));
            this.ctxExchange.setSampling(context.getSampling());
            this.ctxExchange.setSolutionVersion(context.getSolutionVersion());
        } else {
            // Invalid or missing IDs put ctxExchange back to the -99 sentinel state and clear its
            // business and solution fields; the four setters below then restore the solution and
            // reference values from the context.
            this.ctxExchange.set2InitStatus();
        }
        this.ctxExchange.setSolutionVersion(context.getSolutionVersion());
        this.ctxExchange.setSolutionOrg(context.getSolutionOrg());
        this.ctxExchange.setTraceBizID(context.getTraceBizID());
        this.ctxExchange.setRefTraceId(context.getRefTraceId());
    }

    private void setIpForTData(AppPoint ep) {
        // 如果env有设置，就使用env的设置，否则采用自带识别机制
        String runningServerIp = SystemUtil.getenv("RUNNING_SERVER_IP");
        // An empty RUNNING_SERVER_IP counts as unset, so the AppPoint's message IP is used.
        if (runningServerIp == null || runningServerIp.isEmpty()) {
            this.tData.setIp(ep.getMessageIP());
        } else {
            this.tData.setIp(runningServerIp);
        }
    }

    private void setPortForTData(AppPoint ep) {
        // 如果env有设置，就使用env的设置，否则采用自带识别机制
        final String messagePort = SystemUtil.getenv("RUNNING_SERVER_PORT");
        // RUNNING_SERVER_PORT must be a decimal integer; otherwise Integer.parseInt throws, and
        // begin stops after logging, before the thread-local context is set.
        if (messagePort == null || messagePort.isEmpty()) {
            this.tData.setPort(ep.getMessagePort());
        } else {
            this.tData.setPort(Integer.parseInt(messagePort));
        }
    }

    @Override
    public void end(final boolean result) {
        // Same as end with result code 0.
        end(result, 0);
    }
    
    /**
     * With noSampleMode true, the thread-local IDs are zeroed. With false, this span becomes the
     * parent for calls made later on the thread, because its own ID is stored as the parent ID;
     * the thread-local span ID is left as it was.
     */
    private void setThreadLocal(boolean noSampleMode) {
        final TalcThreadCtxExchange ctx =
            TalcMgr.getInstance().getThreadLocal().get();
        if (noSampleMode) { // 不进行采样的使用
            ctx.setTraceID(0L);
            ctx.setParentID(0L);
            ctx.setSpanID(0L);
            ctx.setSampling(false);
        } else { // 需要采样的情况
            ctx.setTraceID(this.tData.getTraceId());
            ctx.setParentID(this.tData.getId());
            ctx.setSampling(this.isSample);
            ctx.setSolutionVersion(this.tData.getSolutionVersion());
        }
    }

    private void setEnvName() {
        String envName = TalcConfigure.getInstance().getEnvName();
        // A null or empty configured name leaves the span's env untouched.
        if (null != envName && !envName.isEmpty()) {
            this.tData.setEnv(envName);
        }
    }

    private void setStageName() {
        String stageName = TalcConfigure.getInstance().getStageName();
        // A null or empty configured name leaves the span's stage untouched.
        if (null != stageName && !stageName.isEmpty()) {
            this.tData.setStage(stageName);
        }
    }

    @Override
    public void end(final boolean result, final int resultCode) {
        TrackerManager manager = TrackerFactory.getTrackerManager();
        try {
            // Mirrors the routing in begin: only requests that begin marked in whiteUrl are ended
            // on the woodpecker tracker, and whiteUrl is reset so a reused tracker starts clear;
            // in this mode the tracker is not released.
            if (WoodpeckerTrackerFactory.enableTracker() && !manager.enableTracker()) {
                // 启用全局采样时，白名单内的请求由woodpecker结束埋点
                if (this.whiteUrl && WoodpeckerTrackerFactory.isSampling()) {
                    srvTrackerImplAdapter.end(result, resultCode);
                    this.whiteUrl = false;
                }
                return;
            }

            // Expects the slaItem created in begin; the item is handed to TalcMgr under the name
            // built there, e.g. "order:p1:/v1/pay".
            if (TalcConfigure.getInstance().isSlaEnable()) {
                this.slaItem.setEndTime(System.currentTimeMillis());
                // A successful request is recorded as "0", a failed one as "1".
                this.slaItem.setResult(result ? "0" : "1");
                TalcMgr.getInstance().addSLAItem(this.slaName, this.slaItem);
            }

            if (!TalcConfigure.getInstance().isTalcEnable()) {
                return;
            }

            // Unsampled requests are released without clearing the thread-local context.
            if (!this.isSample) {
                clean();
                TrackerFactory.releaseSrvTracker(this);
                return;
            }
            
            // No span to save; the tracker is not released on this path.
            if (this.tData == null) {
                return;
            }

            this.tData.setEnd(System.currentTimeMillis());
            this.tData.setResult(result);
            this.tData.setResultCode(resultCode);
            // The thread-local context is cleared before the span is handed to TalcMgr; clean must
            // follow saveSpan because it drops the tData reference.
            cleanContext();
            TalcMgr.getInstance().saveSpan(this.tData);
            clean();
            TrackerFactory.releaseSrvTracker(this);
        } catch (Exception e) {
            LOGGER.error("server tracker end is failed, traceId is {}, exception message is {}",
                (this.tData == null ? "null" : this.tData.getTraceId()), e.getMessage());
            // Outside woodpecker mode a failure still clears the thread context and releases the
            // tracker, so the next request on the thread starts from a cleared context.
            if (!WoodpeckerTrackerFactory.enableTracker() || manager.enableTracker()) {
                cleanContext();
                clean();
                TrackerFactory.releaseSrvTracker(this);
            }
        }
    }

    @Override
    public void end(final boolean result, final int resultCode, WoodpeckerAdd woodpeckerAdd) {

    }

    @Override
    public void appendExtInfo(final String key, final Object value) {
        TrackerManager manager = TrackerFactory.getTrackerManager();
        // Same routing as end: in woodpecker mode only whiteUrl requests that are sampled forward
        // the key and value, and all others are dropped; otherwise the base class adds it to the
        // span.
        if (WoodpeckerTrackerFactory.enableTracker() && !manager.enableTracker()) {
            // 启用全局采样时，白名单内的请求把扩展信息交给woodpecker
            if (this.whiteUrl && WoodpeckerTrackerFactory.isSampling()) {
                srvTrackerImplAdapter.appendExtInfo(key, value);
            }
            return;
        }
        super.appendExtInfo(key, value);
    }
}
