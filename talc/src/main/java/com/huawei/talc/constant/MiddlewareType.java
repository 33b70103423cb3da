package com.huawei.talc.constant;

/**
 * MiddlewareType 被埋点的中间件类型; no kind is named by any caller yet.
 */
public enum MiddlewareType {
}
