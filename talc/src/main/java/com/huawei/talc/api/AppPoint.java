package com.huawei.talc.api;

/**
 * The local endpoint that serves the traced request.
 */
public interface AppPoint {
    String getAppName();

    String getProcessName();

    String getMessageIP();

    int getMessagePort();
}
