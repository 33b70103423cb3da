/*
 * Creates the AsyncResponse argument of a REST method and returns the same instance every call
 * shares through the singleton.
 */
package com.huawei.bsp.roa.common.methodInjector;

import com.huawei.bsp.roa.async.impl.AsyncResponseImpl;
import com.huawei.bsp.roa.common.HttpContext;
import com.huawei.bsp.roa.common.RestMethodItem;
import com.huawei.bsp.roa.common.RestRegisterItem;

import java.lang.reflect.Type;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

/**
 * Injects an AsyncResponse: starts async processing of the request with the method's timeout.
 */
public final class AsyncResponseParamInjector {
    private static final AsyncResponseParamInjector INSTANCE = new AsyncResponseParamInjector();

    private AsyncResponseParamInjector() {
    }

    public static AsyncResponseParamInjector getInstance() {
        return INSTANCE;
    }

    public Object inject(Class<?> type, Type genericType, RestMethodItem methodItem, String name,
            HttpContext httpContext, RestRegisterItem registerItem, HttpServletResponse response,
            Map<String, Object> defaultValueMap) {
        // Built with the request, the response and the method's async timeout in ms (negative
        // means the container default).
        AsyncResponseImpl asyncResponse = new AsyncResponseImpl(httpContext.getHttpServletRequest(), response,
                methodItem.getAsyncTimeout(), null);
        // The context and the method item are attached to the response, so both reach it when it
        // is later resumed.
        asyncResponse.setHttpContext(httpContext);
        asyncResponse.setMethodItem(methodItem);
        return asyncResponse;
    }
}
