/*
 * Holds process-wide tracking switches and the single WoodpeckerTrackerManager, and decides per
 * call whether tracking applies. Config.loadFile writes the switches. Each enable* method and
 * getTrackerManager first calls config.loadConfig until a call returns true, so the policy file is
 * read lazily on first use. enableTracker also checks once for a WOODPECKER resource meta and
 * loads the feature config once tracking is on. The per-kind checks combine their flag with the
 * sampling value held in Context. The class also copies trace context to and from
 * ThreadExchangeInfo for hand-off between threads, and opens and closes server-tracker spans for
 * sub-requests.
 */
package com.huawei.talc.woodpecker.talc;

import com.huawei.bsp.commonlib.resp.util.ResourceType;
import com.huawei.bsp.deploy.util.AppVersionUtil;
import com.huawei.bsp.deploy.util.SystemUtil;
import com.huawei.talc.save.IDFactory;
import com.huawei.talc.woodpecker.model.Context;
import com.huawei.talc.woodpecker.model.OpsStatus;
import com.huawei.talc.woodpecker.model.ThreadExchangeInfo;
import com.huawei.talc.woodpecker.model.TrackerBeginInput;
import com.huawei.talc.woodpecker.model.TrackerEndInput;
import com.huawei.talc.woodpecker.util.Constant;

import java.util.HashMap;

public class WoodpeckerTrackerFactory {
    /**
     * Set once by checkWoodpeckerResource; it matters only when TENANT_NAME is not "manager".
     */
    private static boolean isWoodpeckerEnableFlag = false;
    private static boolean hasCheckWoodpeckerResource = false;
    private static Config config = new Config();
    /**
     * loadConfig returns true even when the policy file is absent, so this usually becomes true on
     * the first call. After that these methods never call loadConfig again, and later edits to the
     * file are not picked up here.
     */
    private static boolean isLoadConfig = false;
    private static boolean isLoadFeatureConfig = false;
    private static boolean isEnableTracker = false;
    private static boolean isEnableDBTracker = false;
    private static boolean isEnableRedisTracker = false;
    private static boolean isEnableJaxTracker = false;
    private static boolean isEnableHofsTracker = false;
    private static boolean isEnableWatchTracker = false;
    private static boolean isEnableMqTracker = false;
    private static final String TENANT_NAME = "TENANT_NAME";
    private static final String MANAGER_TENANT_NAME = "manager";
    /**
     * The one manager shared by all callers; getTrackerManager, getCurrentTracker and the
     * sub-request helpers all go through it.
     */
    private static final WoodpeckerTrackerManager TRAKER_MGR = new WoodpeckerTrackerManager();

    /**
     * set isEnableTracker
     *
     * @param isEnableTracker 是否启用
     */
    public static void setIsEnableTracker(boolean isEnableTracker) {
        WoodpeckerTrackerFactory.isEnableTracker = isEnableTracker;
    }

    /**
     * set isEnableDBTracker
     *
     * @param isEnableDBTracker 是否启用
     */
    protected static void setIsEnableDBTracker(boolean isEnableDBTracker) {
        WoodpeckerTrackerFactory.isEnableDBTracker = isEnableDBTracker;
    }

    /**
     * set isEnableRedisTracker
     *
     * @param isEnableRedisTracker 是否启用
     */
    protected static void setIsEnableRedisTracker(boolean isEnableRedisTracker) {
        WoodpeckerTrackerFactory.isEnableRedisTracker = isEnableRedisTracker;
    }

    /**
     * set isEnableJaxTracker
     *
     * @param isEnableJaxTracker 是否启用
     */
    protected static void setIsEnableJaxTracker(boolean isEnableJaxTracker) {
        WoodpeckerTrackerFactory.isEnableJaxTracker = isEnableJaxTracker;
    }

    /**
     * set isEnableHofsTracker
     *
     * @param isEnableHofsTracker 是否启用
     */
    protected static void setIsEnableHofsTracker(boolean isEnableHofsTracker) {
        WoodpeckerTrackerFactory.isEnableHofsTracker = isEnableHofsTracker;
    }

    /**
     * set isEnableWatchTracker
     *
     * @param isEnableWatchTracker 是否启用
     */
    protected static void setIsEnableWatchTracker(boolean isEnableWatchTracker) {
        WoodpeckerTrackerFactory.isEnableWatchTracker = isEnableWatchTracker;
    }

    /**
     * set isEnableMqTracker
     *
     * @param isEnableMqTracker 是否启用
     */
    protected static void setIsEnableMqTracker(boolean isEnableMqTracker) {
        WoodpeckerTrackerFactory.isEnableMqTracker = isEnableMqTracker;
    }

    /**
     * 获取WoodpeckerTrackerManager
     *
     * @return com.huawei.talc.woodpecker.talc.WoodpeckerTrackerManager
     */
    public static WoodpeckerTrackerManager getTrackerManager() {
        // Ensures the policy flags are read before a caller uses the manager.
        if (!isLoadConfig) {
            isLoadConfig = config.loadConfig();
        }
        return TRAKER_MGR;
    }

    /**
     * 判断tracker是否启用
     *
     * @return true/false
     */
    public static boolean enableTracker() {
        try {
            // Done first so the resource flag is known before the tenant check below.
            checkWoodpeckerResource();

            if (!isLoadConfig) {
                isLoadConfig = config.loadConfig();
            }
            if (!isLoadFeatureConfig) {
                // The feature config is attempted only after global_enable is "1"; since fileDir
                // returns true unless it throws, this normally happens once.
                if (isEnableTracker) {
                    isLoadFeatureConfig = config.loadFeatureConfig();
                }
            }
        } catch (Exception e) {
            // Any exception stops further feature-config attempts, while isEnableTracker keeps
            // whatever value it already had. If checkWoodpeckerResource threw, its done-flag stays
            // false and it runs again next call.
            isLoadFeatureConfig = true;
        }
        // Example: with TENANT_NAME=manager, global_enable=1 alone enables tracking. Any other
        // tenant also needs the WOODPECKER resource meta to exist.
        if (MANAGER_TENANT_NAME.equals(SystemUtil.getenv(TENANT_NAME))) {
            return isEnableTracker;
        } else {
            return isWoodpeckerEnableFlag && isEnableTracker;
        }
    }

    /**
     * 判断采样是否启动
     *
     * @return true/false
     */
    public static boolean isSampling() {
        // Reads the sampling value from the current thread's Context, so the answer can differ per
        // request.
        return Constant.WOODPECKER_ENABLE.equals(Context.getSampling());
    }

    /**
     * check woodpecker resource
     */
    private static void checkWoodpeckerResource() {
        if (hasCheckWoodpeckerResource) {
            return;
        }

        // A null resource meta means tracking stays off for non-manager tenants.
        isWoodpeckerEnableFlag = (null != AppVersionUtil.getInstance().getResourceMeta(ResourceType.WOODPECKER.getType()));
        hasCheckWoodpeckerResource = true;
    }

    /**
     * DB采样是否启用
     *
     * @return true/false
     */
    public static boolean enableDBTracker() {
        if (!isLoadConfig) {
            isLoadConfig = config.loadConfig();
        }

        // Both the db_enable switch and per-request sampling must be on; the other per-kind checks
        // below follow the same pattern.
        return isEnableDBTracker && isSampling();
    }

    /**
     * Redis采样是否启用
     *
     * @return true/false
     */
    public static boolean enableRedisTracker() {
        if (!isLoadConfig) {
            isLoadConfig = config.loadConfig();
        }

        return isEnableRedisTracker && isSampling();
    }

    /**
     * JAX采样是否启用
     *
     * @return true/false
     */
    public static boolean enableJAXTracker() {
        if (!isLoadConfig) {
            isLoadConfig = config.loadConfig();
        }

        return isEnableJaxTracker && isSampling();
    }

    /**
     * return isEnableHofsTracker
     *
     * @return true/false
     */
    public static boolean enableHofsTracker() {
        if (!isLoadConfig) {
            isLoadConfig = config.loadConfig();
        }
        return isEnableHofsTracker && isSampling();
    }

    /**
     * return isEnableWatchTracker
     *
     * @return true/false
     */
    public static boolean enableWatchTracker() {
        if (!isLoadConfig) {
            isLoadConfig = config.loadConfig();
        }
        return isEnableWatchTracker && isSampling();
    }

    /**
     * return isEnableMqTracker
     *
     * @return true/false
     */
    public static boolean enableMqTracker() {
        if (!isLoadConfig) {
            isLoadConfig = config.loadConfig();
        }
        return isEnableMqTracker && isSampling();
    }

    /**
     * 获取当前tracker
     *
     * @return WoodpeckerTracker
     */
    public static WoodpeckerTracker getCurrentTracker() {
        return TRAKER_MGR.getCurrentTracker();
    }

    /**
     * 获取traceId
     *
     * @return String
     */
    public static String getTraceId() {
        return Context.getTraceID();
    }

    /**
     * get ThreadExchangeInfo
     *
     * @return ThreadExchangeInfo
     */
    public static ThreadExchangeInfo getThreadExchangeInfo() {
        // The current trace id travels as referenceId and the current span id as parentId, so the
        // receiving thread can link back to this span.
        return ThreadExchangeInfo.builder()
                .isSampling(Context.getSampling())
                .referenceId(Context.getTraceID())
                .parentId(Context.getSpanID())
                .solutionVersion(Context.getSolutionVersion())
                .relatedId(Context.getRelatedId())
                .operationId(Context.getOperationId())
                .build();
    }

    /**
     * set ThreadExchangeInfo
     *
     * @param exchangeInfo 线程间传递的上下文信息
     */
    public static void setThreadExchangeInfo(ThreadExchangeInfo exchangeInfo) {
        Context.addSampling(exchangeInfo.getIsSampling());
        // The receiving thread gets a fresh trace id from IDFactory; the sender's trace id becomes
        // its reference id and the sender's span becomes its span id. exchangeInfo must be
        // non-null.
        Context.addTraceID(String.valueOf(IDFactory.generateTraceID()));
        Context.addSpanID(exchangeInfo.getParentId());
        Context.addReferenceID(exchangeInfo.getReferenceId());
        Context.addSolutionVersion(exchangeInfo.getSolutionVersion());
        Context.addRelatedId(exchangeInfo.getRelatedId());
        Context.addOperationId(exchangeInfo.getOperationId());
    }

    /**
     * 子请求开始
     *
     * @param kind   类型
     * @param method 请求方法
     * @param url    请求url
     */
    public static void subThreadBegin(String kind, String method, String url) {
        // Used by ClientTrackerImpl to open a server-side span when a client call starts without a
        // SpanLog in Context.
        TrackerBeginInput trackerBeginInput = TrackerBeginInput.builder()
                .kind(kind)
                .method(method)
                .url(url)
                .build();
        TRAKER_MGR.getServerTracker().begin(trackerBeginInput);
    }

    /**
     * 子请求结束
     *
     * @param httpCode 响应状态
     */
    public static void subThreadEnd(int httpCode) {
        // Closes the server span opened by subThreadBegin on the same thread.
        TRAKER_MGR.getServerTracker().end(TrackerEndInput.builder().httpCode(httpCode).build());
    }

    /**
     * 添加运维信息
     *
     * @param opsStatus     运维状态信息
     * @param errCode       错误编号
     * @param errDesc       错误描述
     * @param annotationMap 埋点信息
     */
    public static void appendExtInfo(OpsStatus opsStatus, String errCode, String errDesc, HashMap<String, String> annotationMap) {
        WoodpeckerTracker currentTracker = getCurrentTracker();
        // With no current tracker, the ops information is dropped without error.
        if (currentTracker == null) {
            return;
        }
        currentTracker.appendExtInfo(opsStatus, errCode, errDesc, annotationMap);
    }
}
