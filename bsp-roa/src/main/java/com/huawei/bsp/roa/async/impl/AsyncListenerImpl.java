/*
 * Servlet async listener for one AsyncResponseImpl; only a timeout changes the reply. On timeout
 * it hands the response to the response's TimeoutHandler, or, when there is none, sets 503 and
 * completes the async context itself. Errors are only logged.
 */
package com.huawei.bsp.roa.async.impl;

import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.bsp.roa.async.TimeoutHandler;

import java.io.IOException;

import javax.servlet.AsyncEvent;
import javax.servlet.AsyncListener;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet async listener of an AsyncResponseImpl: on timeout it runs the response's TimeoutHandler,
 * or replies 503 when there is none.
 */
public class AsyncListenerImpl implements AsyncListener {
    private static final OssLog LOGGER = OssLogFactory.getLogger(AsyncListenerImpl.class);

    private final AsyncResponseImpl asyncResponse;

    public AsyncListenerImpl(AsyncResponseImpl asyncResponse) {
        this.asyncResponse = asyncResponse;
    }

    @Override
    public void onComplete(AsyncEvent event) throws IOException {
    }

    @Override
    public void onTimeout(AsyncEvent event) throws IOException {
        // The handler is read when the timeout fires, so one set after the listener was created
        // still counts.
        TimeoutHandler handler = asyncResponse.getTimeoutHandler();
        if (handler != null) {
            handler.handleTimeout(asyncResponse);
            // With a handler, completing the request is left to it.
            return;
        }
        LOGGER.warn("async request timed out without a timeout handler.");
        HttpServletResponse response = (HttpServletResponse) event.getAsyncContext().getResponse();
        response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
        // complete ends the request so the 503 status is sent.
        event.getAsyncContext().complete();
    }

    @Override
    public void onError(AsyncEvent event) throws IOException {
        LOGGER.error("async request failed.", event.getThrowable());
    }

    @Override
    public void onStartAsync(AsyncEvent event) throws IOException {
    }
}
