package com.huawei.bsp.roa.async;

/**
 * Called when an asynchronous reply is not given in time.
 */
public interface TimeoutHandler {
    /**
     * @param asyncResponse the response that timed out; the handler may resume it
     */
    void handleTimeout(AsyncResponse asyncResponse);
}
