/*
 * Records one server-side span per incoming request. begin builds a SpanLog from the request URL
 * and method, plus the trace, span, parent and reference ids already held in Context, and stores
 * it there. end reads it back, stamps the send time and HTTP code, settles the trace result and
 * passes the span to LogUtils.sendSpanLog. appendExtInfo and setParentIdForAsyn change the stored
 * SpanLog between those two calls, so begin must run first on the same thread. begin, end and
 * setParentIdForAsyn do nothing unless the tracker is enabled and the request is sampled;
 * appendExtInfo has no such gate.
 */
package com.huawei.talc.woodpecker.talc.impl;

import com.huawei.bsp.deploy.util.SystemUtil;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.talc.woodpecker.model.Context;
import com.huawei.talc.woodpecker.model.ExtInfo;
import com.huawei.talc.woodpecker.model.OpsStatus;
import com.huawei.talc.woodpecker.model.SpanLog;
import com.huawei.talc.woodpecker.model.TrackerBeginInput;
import com.huawei.talc.woodpecker.model.TrackerEndInput;
import com.huawei.talc.woodpecker.talc.ParseFeatureConfig;
import com.huawei.talc.woodpecker.talc.WoodpeckerTracker;
import com.huawei.talc.woodpecker.talc.WoodpeckerTrackerFactory;
import com.huawei.talc.woodpecker.util.Constant;
import com.huawei.talc.woodpecker.util.LogUtils;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ServerTracker的实现类
 */
public class ServerTrackerImpl implements WoodpeckerTracker
{
    /**
     * 日志对象
     */
    private static final Logger log = LoggerFactory.getLogger(ServerTrackerImpl.class);

    /**
     * woodpecker日志对象
     */
    private static final OssLog LOGGER = OssLogFactory.getLogger(ServerTrackerImpl.class);

    /**
     * 服务端begin主要处理逻辑
     *
     * @param trackerBeginInput TrackerBeginInput
     */
    @Override
    public void begin(TrackerBeginInput trackerBeginInput)
    {
        try
        {
            // The same enable and sampling gate opens end and setParentIdForAsyn. When it is
            // closed, none of them touch Context.
            if (!WoodpeckerTrackerFactory.enableTracker() || !WoodpeckerTrackerFactory.isSampling())
            {
                return;
            }

            //构建spanLog对象
            SpanLog spanLog = SpanLog.builder().build();

            //获取url解析feature相关内容
            String uri = trackerBeginInput.getUrl();
            String method = trackerBeginInput.getMethod();
            String featureId = ParseFeatureConfig.getFeatureIdByUri(uri, method);

            //设置业务特性信息
            spanLog.setFeatureId(featureId);

            //设置url
            spanLog.setUrl(trackerBeginInput.getUrl());

            //设置服务端接收时间
            spanLog.setSr(LogUtils.getUTCTime());

            //设置spanId
            spanLog.setId(Context.getSpanID());

            //设置进程Id
            spanLog.setProcessId(Constant.SYSTEM_ENV_VAR_IMPL.getProcessName());

            //设置servicename
            spanLog.setServiceName(Constant.SYSTEM_ENV_VAR_IMPL.getAppName());

            //设置NodeId
            spanLog.setNodeId(Constant.SYSTEM_ENV_VAR_IMPL.getNodeId());

            //根据是否是异步设置traceId
            setTraceId4SpanLog(trackerBeginInput, spanLog);

            //设置ExtInfo
            ExtInfo extInfo = trackerBeginInput.getExtInfo();
            //过滤掉为0的errcode，errdesc，annotationmap
            spanLog.setExtInfo(filteringExtInfo(extInfo));

            //设置productname
            spanLog.setProductName(SystemUtil.getenv("TENANT_NAME"));

            //设置父span
            String parentId = null == Context.getParentID() ? "0" : Context.getParentID();
            // A missing parent id becomes "0", which setIsRootSpan4SpanLog reads as the root
            // marker.
            spanLog.setParentSpan(parentId);

            //设置判断当前span是不是根span
            setIsRootSpan4SpanLog(parentId, spanLog);

            //初始化subSpan
            spanLog.setSubSpan(new CopyOnWriteArrayList<>());

            //设置method
            spanLog.setMethod(trackerBeginInput.getMethod());

            //设置referenceID
            spanLog.setReferenceId(Context.getReferenceID());
            //设置relatedId
            spanLog.setRelatedId(Context.getRelatedId());
            //设置operationID
            spanLog.setOperationId(Context.getOperationId());

            //把spanLog对象设置到线程本地变量上
            Context.setSpanLog(spanLog);
        }
        catch (Exception e)
        {
            // Any failure while building, a null input included, is logged with the current ids
            // instead of being thrown. Context.setSpanLog is then not reached.
            LOGGER.error("server WoodpeckerTracker begin is failed, traceId is {}, spanId is {}, parentId is {}, "
                            + "url is {}, exception message is {}",
                    new Object[] {Context.getTraceID(), Context.getSpanID(), Context.getParentID(),
                    trackerBeginInput == null ? "null" : trackerBeginInput.getUrl(), e.getMessage()});
        }
    }

    /**
     * 过滤扩展信息ExtInfo
     * @param extInfo
     * @return
     */
    private ExtInfo filteringExtInfo(ExtInfo extInfo)
    {
        if (extInfo == null)
        {
            return null;
        }
        //过滤掉为0的errcode，errdesc，annotationmap
        if (!Constant.OPT_STATUS_SUCCESS.equalsIgnoreCase(extInfo.getOpsStatus()) &&
                !"".equalsIgnoreCase(extInfo.getOpsStatus()) || !"".equalsIgnoreCase(extInfo.getErrCode()))
        {
            // Java binds && before ||, so the ExtInfo is kept when the ops status is neither "0"
            // nor empty, or when the error code is not empty. For example, status "0" with error
            // code "" gives null, while status "1" with error code "" keeps it.
            return extInfo;
        }
        return null;
    }

    /**
     * 根据当前span父节点，判断当前span是不是根span，并赋值
     *
     * @param parentId
     * @param spanLog
     */
    private void setIsRootSpan4SpanLog(String parentId, SpanLog spanLog)
    {
        // A non-empty reference id marks the span as root whatever its parent id is. The flag is
        // stored as the string "true" or "false", which end compares case-insensitively against
        // "true".
        if (StringUtils.isNotEmpty(Context.getReferenceID()))
        {
            spanLog.setIsRootSpan(String.valueOf(true));
        }
        else
        {
            // Without a reference id, only the "0" parent that begin sets for a missing parent
            // makes this a root span; a parent of "12" gives "false".
            spanLog.setIsRootSpan(String.valueOf("0".equals(parentId)));
        }
    }

    /**
     * 判断是否是异步
     *
     * @param trackerBeginInput
     * @param spanLog
     */
    private void setTraceId4SpanLog(TrackerBeginInput trackerBeginInput, SpanLog spanLog)
    {
        // For calls whose method equals the "asyn" flag, the trace id is taken from the reference
        // id rather than from the trace id.
        if (Constant.WOODPECKER_ASYN_FLAG.equals(trackerBeginInput.getMethod()))
        {
            spanLog.setTraceId(Context.getReferenceID());
        }
        else
        {
            spanLog.setTraceId(Context.getTraceID());
        }
    }

    /**
     * 服务端end主要处理逻辑
     *
     * @param trackerEndInput TrackerEndInput
     */
    @Override
    public void end(TrackerEndInput trackerEndInput)
    {
        try
        {
            if (!WoodpeckerTrackerFactory.enableTracker() || !WoodpeckerTrackerFactory.isSampling())
            {
                return;
            }
            SpanLog spanLog = Context.getSpanLog();

            // A missing SpanLog means begin was gated off or failed on this thread. The method
            // then returns without releasing the tracker.
            if (spanLog == null)
            {
                LOGGER.error("no spanLog, ServerTrackerImpl end failed.");
                return;
            }

            //移除当前SpanId
            Context.removeSpan();

            //设置服务端完成时间时间
            spanLog.setSs(LogUtils.getUTCTime());

            //设置http码
            spanLog.setHttpCode(trackerEndInput.getHttpCode());

            // traceResult starts at success (0) and can only move to failure (5). An earlier
            // failure on the span wins first, then a non-200 HTTP code on a root span, and only
            // while still successful does the end input's ExtInfo decide.
            int traceResult = Constant.TRACE_SUCCESS;
            //如果子生成span有异常，认为总体异常
            if (spanLog.getTraceResult() == Constant.TRACE_FAIL)
            {
                traceResult = Constant.TRACE_FAIL;
            }
            else
            {
                //计算当前span调用结果
                if ("true".equalsIgnoreCase(spanLog.getIsRootSpan()))
                {
                    // The HTTP code is checked only for root spans. A root span ending with 500
                    // becomes 5 and its ExtInfo is not consulted, while a non-root span with 500
                    // still goes on to the ExtInfo check.
                    if (spanLog.getHttpCode() != Constant.STACK_OK)
                    {
                        traceResult = Constant.TRACE_FAIL;
                    }
                }
                //从extinfo中解析结果
                ExtInfo extInfo = trackerEndInput.getExtInfo();
                if (extInfo != null && traceResult == Constant.TRACE_SUCCESS)
                {
                    // The end input's ExtInfo only feeds the result; it is not written into the
                    // span, which keeps the ExtInfo set by begin or appendExtInfo.
                    traceResult = LogUtils.calculateTraceResult(extInfo.getOpsStatus(), extInfo.getErrCode());
                }
            }
            //设置结果状态
            spanLog.setTraceResult(traceResult);

            //记录spanLog日志
            LogUtils.sendSpanLog(spanLog);

            //释放spanLog对象的能力给ThreadLocalHolder
            WoodpeckerTrackerFactory.getTrackerManager().releaseServerTracker(this);
        }
        catch (Exception e)
        {
            LOGGER.error("server WoodpeckerTracker end is failed, "
                            + "traceId is {}, spanId is {}, parentId is {}, exception message is {}",
                    new Object[] {Context.getTraceID(), Context.getSpanID(), Context.getParentID(), e.getMessage()});

            //移除当前SpanId
            Context.removeSpan();
            // The failure path repeats the span removal and tracker release, but the span is not
            // sent.
            WoodpeckerTrackerFactory.getTrackerManager().releaseServerTracker(this);
        }
    }

    @Override
    public void setParentIdForAsyn(String parentId)
    {
        // Inside the gate, only the parent of the stored SpanLog is replaced. The root flag
        // computed in begin is not recomputed.
        if (!WoodpeckerTrackerFactory.enableTracker() || !WoodpeckerTrackerFactory.isSampling())
        {
            return;
        }
        SpanLog spanLog = Context.getSpanLog();
        if (spanLog == null)
        {
            LOGGER.error("no spanLog, ServerTrackerImpl end failed.");
            return;
        }

        //设置父span
        spanLog.setParentSpan(parentId);
    }

    /**
     * 记录自定义埋点数据
     *
     * @param opsStatus
     * @param errCode
     * @param errDesc
     * @param annotationMap
     */
    @Override
    public void appendExtInfo(OpsStatus opsStatus, String errCode, String errDesc,
            HashMap<String, String> annotationMap)
    {
        SpanLog spanLog = Context.getSpanLog();

        if (spanLog == null)
        {
            LOGGER.error("no spanLog, append ExtInfo failed.");
            return;
        }
        // opsStatus is stored as the string of its code. The new ExtInfo replaces whatever begin
        // set without passing through filteringExtInfo, so a success status is kept here too.
        ExtInfo extInfo = ExtInfo.builder()
                .opsStatus(String.valueOf(opsStatus.getCode()))
                .errCode(errCode)
                .errDesc(errDesc)
                .annotationMap(annotationMap)
                .build();

        appendLocationInfo(extInfo);

        Context.getSpanLog().setExtInfo(extInfo);
    }

    private void appendLocationInfo(ExtInfo extInfo)
    {
        Thread currentThread = Thread.currentThread();
        if (currentThread == null)
        {
            LOGGER.error("get currentThread failed, can't append threadName and methodName and lineNum.");
            return;
        }
        extInfo.setThreadName(currentThread.getName());

        //取调用方的栈帧
        StackTraceElement[] stackElements = currentThread.getStackTrace();
        // The length check keeps index 4 in range. A shorter stack leaves class, line number and
        // method unset, while the thread name is already recorded.
        if (null != stackElements && stackElements.length > 4)
        {
            // Index 4 is a fixed depth. On a JVM that lists Thread.getStackTrace at index 0,
            // frames 1 to 3 are appendLocationInfo, appendExtInfo and its direct caller, so index
            // 4 is one caller further up. Calling appendLocationInfo from any other depth shifts
            // which frame is recorded.
            StackTraceElement stackElement = stackElements[4];
            String methodName = stackElement.getMethodName();
            String className = stackElement.getClassName();
            int lineNum = stackElement.getLineNumber();
            extInfo.setClassName(className);
            extInfo.setLineNum(Integer.valueOf(lineNum));
            extInfo.setMethod(methodName);
        }
    }
}
