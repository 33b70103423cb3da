package com.huawei.talc.api;

import com.huawei.talc.bean.WoodpeckerAdd;
import com.huawei.talc.constant.MiddlewareType;

/**
 * Tracker 一次调用的埋点：begin 开始一个span，end 结束并保存它
 */
public interface Tracker {
    void begin(TrackerContext context, AppPoint ep, String protocol, String path, String param);

    void begin(TrackerContext context, AppPoint ep, String protocol, String path, String url, String param);

    /**
     * MiddlewareType has no constants, so null is the only value that can be passed here.
     */
    void begin(TrackerContext context, AppPoint ep, String protocol, String path, String url, String param,
               MiddlewareType middlewareType);

    /**
     * Marks the request as coming from a browser; such a request is always sampled.
     */
    void setFromBrowser();

    void appendExtInfo(String key, Object value);

    void end(boolean result);

    void end(boolean result, int resultCode);

    void end(boolean result, int resultCode, WoodpeckerAdd woodpeckerAdd);
}
