/*
 * Forwards server-side tracking calls to the server tracker fetched from the
 * WoodpeckerTrackerManager on each call, turning the arguments into TrackerBeginInput and
 * TrackerEndInput builders. Extension info does not go through the tracker; it is written onto the
 * SpanLog currently held by Context, so it is kept only when a span log exists at the time of the
 * call. The context, endpoint and protocol arguments are not passed on.
 */
package com.huawei.talc.impl;

import com.huawei.talc.api.AppPoint;
import com.huawei.talc.api.Tracker;
import com.huawei.talc.api.TrackerContext;
import com.huawei.talc.bean.WoodpeckerAdd;
import com.huawei.talc.constant.MiddlewareType;
import com.huawei.talc.woodpecker.model.Context;
import com.huawei.talc.woodpecker.model.ExtInfo;
import com.huawei.talc.woodpecker.model.SpanLog;
import com.huawei.talc.woodpecker.model.TrackerBeginInput;
import com.huawei.talc.woodpecker.model.TrackerEndInput;
import com.huawei.talc.woodpecker.talc.WoodpeckerTracker;
import com.huawei.talc.woodpecker.talc.WoodpeckerTrackerFactory;
import com.huawei.talc.woodpecker.talc.WoodpeckerTrackerManager;

import java.util.HashMap;

/**
 * 启用全局采样时的服务端埋点适配器，把埋点转交给woodpecker的服务端tracker
 */
public class SrvTrackerImplAdapter implements Tracker {
    private WoodpeckerTrackerManager trackerManager = WoodpeckerTrackerFactory.getTrackerManager();

    @Override
    public void begin(TrackerContext context, AppPoint ep, String protocol, String path, String param) {
        WoodpeckerTracker tracker = trackerManager.getServerTracker();
        // The param argument goes in as the method and the path as the URL.
        tracker.begin(TrackerBeginInput.builder().method(param).url(path).build());
    }

    @Override
    public void begin(TrackerContext context, AppPoint ep, String protocol, String path, String url, String param,
                      MiddlewareType middlewareType) {

    }

    @Override
    public void begin(TrackerContext context, AppPoint ep, String protocol, String path, String url, String param) {
        WoodpeckerTracker tracker = trackerManager.getServerTracker();
        // Here the separate url, not the path, becomes the URL.
        tracker.begin(TrackerBeginInput.builder().method(param).url(url).build());
    }

    @Override
    public void setFromBrowser() {

    }

    @Override
    public void appendExtInfo(final String key, final Object value) {
        SpanLog spanLog = Context.getSpanLog();
        // With no current span log, the key and value are dropped.
        if (null == spanLog) {
            return;
        }

        ExtInfo extInfo = spanLog.getExtInfo();
        if (null == extInfo) {
            extInfo = ExtInfo.builder().build();
            spanLog.setExtInfo(extInfo);
        }

        // A null value is stored as an empty string.
        appendExtInfo(key, null == value ? "" : value.toString(), extInfo);
    }

    private void appendExtInfo(final String key, final String value, final ExtInfo extInfo) {
        // Switching on a null key throws NullPointerException. Known keys fill dedicated ExtInfo
        // fields ("methodName" sets the method field), and any other key goes into the annotation
        // map.
        switch (key) {
            case "opsStatus":
                extInfo.setOpsStatus(value);
                break;
            case "errCode":
                extInfo.setErrCode(value);
                break;
            case "errDesc":
                extInfo.setErrDesc(value);
                break;
            case "className":
                extInfo.setClassName(value);
                break;
            case "methodName":
                extInfo.setMethod(value);
                break;
            case "lineNum":
                // A non-numeric lineNum value makes Integer.parseInt throw NumberFormatException
                // to the caller.
                extInfo.setLineNum(Integer.parseInt(value));
                break;
            case "threadName":
                extInfo.setThreadName(value);
                break;
            default:
                appendExtCustom(key, value, extInfo);
                break;
        }

    }

    private void appendExtCustom(final String key, final String value, final ExtInfo extInfo) {
        HashMap<String, String> extInfoCustom = extInfo.getAnnotationMap();
        if (null == extInfoCustom) {
            extInfoCustom = new HashMap<>();
            extInfo.setAnnotationMap(extInfoCustom);
        }
        // A repeated custom key overwrites its earlier value.
        extInfoCustom.put(key, value);
    }

    @Override
    public void end(boolean result) {
        WoodpeckerTracker tracker = trackerManager.getServerTracker();
        // The result flag is not passed on; the end input carries httpCode 0 and id "0".
        tracker.end(TrackerEndInput.builder().httpCode(0).id("0").build());
    }

    @Override
    public void end(boolean result, int resultCode) {
        WoodpeckerTracker tracker = trackerManager.getServerTracker();
        // resultCode is sent as the HTTP code, for example 500 stays 500.
        tracker.end(TrackerEndInput.builder().httpCode(resultCode).id("0").build());
    }

    @Override
    public void end(boolean result, int resultCode, WoodpeckerAdd woodpeckerAdd) {
        WoodpeckerTracker tracker = trackerManager.getServerTracker();
        // Unlike the two-argument form, no id is set, and woodpeckerAdd is not passed on.
        tracker.end(TrackerEndInput.builder().httpCode(resultCode).build());
    }
}
