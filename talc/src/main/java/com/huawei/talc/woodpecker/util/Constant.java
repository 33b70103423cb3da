/*
 * Holds the shared constants the tracing code reads: HTTP header names carried between services,
 * the switch keys with their "1"/"0" values, the async method flag, auto-task markers, URL
 * feature-matching pieces and numeric result codes. SYSTEM_ENV_VAR_IMPL is a single instance
 * created when the class loads; ServerTrackerImpl reads process, app and node names from it, and
 * IDUtil hashes the process name into its ids. In ServerTrackerImpl, end starts from TRACE_SUCCESS
 * (0), sets TRACE_FAIL (5) on failure, and compares root spans against STACK_OK (200).
 * filteringExtInfo treats OPT_STATUS_SUCCESS ("0") as a status not worth keeping.
 */
package com.huawei.talc.woodpecker.util;

import com.huawei.bsp.deploy.util.SystemEnvVariablesImpl;

/**
 * uptrace常量数据
 */
public class Constant
{
    //阿波罗的环境变量
    public static final SystemEnvVariablesImpl SYSTEM_ENV_VAR_IMPL = new SystemEnvVariablesImpl();

    /**
     * 远程调试字段
     */
    public static final String REMOTE_DEBUG = "x-remote-debug";

    /**
     * 灰度字段
     */
    public static final String GRAY_ROUTE = "x-gray-route";


    /**
     * 如果第一次不是dc发送的请求，需要生成一个真实ip，所以初始化一个字段给realip
     */
    public static final String REAL_IP = "x-real-ip";


    /**
     * http协议中追踪id的头
     */
    public static final String TRACE_ID = "x-trace-id";

    /**
     *
     * 参考主键，标识线程间调用的traceid
     */
    public static final String REFERENCE_ID = "x-reference-id";

    /**
     * http协议中子span使用头
     */
    public static final String SPAN_ID = "x-span-id";

    /**
     * http协议中请求状态使用头
     */
    public static final String REQ_STATUS = "x-req-status";

    /**
     * http协议中父span使用头
     */
    public static final String PARENT_SPAN_ID = "x-parent-id";

    /**
     * http协议中related使用头
     */
    public static final String RELATED_ID = "x-related-id";

    /**
     * http协议中operation使用头
     */
    public static final String OPERATION_ID = "x-operation-id";

    /**
     * http协议中业务采样开关使用头
     */
    public static final String SYSPROPS_SAMPLING = "x-sysprops-sampling";

    /**
     * http协议中业务调用链埋点开关使用头
     */
    public static final String TRACE_ENABLE = "x-trace-enable";

    /**
     * http协议中业务版本使用头
     */
    public static final String SOLUTION_VERSION = "x-router-isolate";

    /**
     * 总开关RedisTemplate-Key
     */
    public static final String ENABLE_WOODPECKER_KEY = "global_enable";

    /**
     * db采样开关RedisTemplate-Key
     */
    public static final String ENABLE_WOODPECKER_DB_KEY = "db_enable";

    /**
     * redis采样开关RedisTemplate-Key
     */
    public static final String ENABLE_WOODPECKER_REDIS_KEY = "redis_enable";

    /**
     * jax采样开关RedisTemplate-Key
     */
    public static final String ENABLE_WOODPECKER_JAX_KEY = "jax_enable";

    /**
     * hofs采样开关RedisTemplate-Key
     */
    public static final String ENABLE_WOODPECKER_HOFS_KEY = "hofs_enable";

    /**
     * watch采样开关RedisTemplate-Key
     */
    public static final String ENABLE_WOODPECKER_WATCH_KEY = "watch_enable";

    /**
     * mq采样开关RedisTemplate-Key
     */
    public static final String ENABLE_WOODPECKER_MQ_KEY = "mq_enable";

    /**
     * enable-woodpecker : 采样
     * disable-woodpecker : 不采样
     */
    public static final String WOODPECKER_DISABLE = "0";
    /**
     * WOODPECKER_ENABLE is also the sampling value on which HttpUtils adds the auto-task sampling
     * header to a servlet response.
     */
    public static final String WOODPECKER_ENABLE = "1";

    /**
     * enable-db-woodpecker：采样
     * disable-db-woodpecker：不采样
     */
    public static final String WOODPECKER_DB_ENABLE = "1";
    /**
     * Each per-kind switch pair below reuses the global strings, "1" to enable and "0" to disable;
     * only the values matter, not the order in which the pair is declared.
     */
    public static final String WOODPECKER_DB_DISABLE = "0";

    /**
     * enable-redis-woodpecker：采样
     * disable-redis-woodpecker：不采样
     */
    public static final String WOODPECKER_REDIS_ENABLE = "1";
    public static final String WOODPECKER_REDIS_DISABLE = "0";

    /**
     * enable-jax-woodpecker：采样
     * disable-jax-woodpecker：不采样
     */
    public static final String WOODPECKER_JAX_ENABLE = "1";
    public static final String WOODPECKER_JAX_DISABLE = "0";

    /**
     * enable-hofs-woodpecker：采样
     * disable-hofs-woodpecker：不采样
     */
    public static final String WOODPECKER_HOFS_ENABLE = "1";
    public static final String WOODPECKER_HOFS_DISABLE = "0";

    /**
     * enable-watch-woodpecker：采样
     * disable-watch-woodpecker：不采样
     */
    public static final String WOODPECKER_WATCH_ENABLE = "1";
    public static final String WOODPECKER_WATCH_DISABLE = "0";

    /**
     * enable-mq-woodpecker：采样
     * disable-mq-woodpecker：不采样
     */
    public static final String WOODPECKER_MQ_ENABLE = "1";
    /**
     * WOODPECKER_MQ_DISABLE closes the last switch pair; the "asyn" flag that follows is a method
     * value checked in ServerTrackerImpl, not a switch.
     */
    public static final String WOODPECKER_MQ_DISABLE = "0";

    /**
     * 异步调用标识
     */
    public static final String WOODPECKER_ASYN_FLAG = "asyn";

    /**
     * autoTask启动方式
     */
    public static final String WOODPECKER_AUTO_TASK_KIND = "rest";

    /**
     * autoTask标识
     */
    public static final String WOODPECKER_IS_AUTO_TASK_KEY = "IsAutoTask";

    /**
     * autoTask采样标识
     */
    public static final String WOODPECKER_AUTO_TASK_SAMPLING = "x-autotask-sampling";

    /**
     * autoTask入口类
     */
    public static final String WOODPECKER_AUTO_TASK_ENTRY_CLASS = "com.huawei.bsp.roa.util.restclient.HttpRest";

    /**
     * uri路径中左大括号
     */
    public static final String LEFT_BRACE = "{";

    /**
     * uri路径中右大括号
     */
    public static final String RIGHT_BRACE = "}";

    /**
     * 特征化URL的正则
     */
    public static final String FEATURE_URL_PATTERN_KEY = "[a-zA-Z0-9_\\-.]+";

    /**
     * http协议中traceResult状态码，异常
     */
    public static final int TRACE_FAIL = 5;

    /**
     * http协议中traceResult状态码，成功
     */
    public static final int TRACE_SUCCESS = 0;

    /**
     * http协议中状态200
     */
    public static final int STACK_OK = 200;

    /**
     * 操作状态成功值
     */
    public static final String OPT_STATUS_SUCCESS = "0";
}
