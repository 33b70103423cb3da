/*
 * Supplies the current request's HttpContext as a method argument.
 */
package com.huawei.bsp.roa.common.methodInjector;

import com.huawei.bsp.roa.common.HttpContext;
import com.huawei.bsp.roa.common.RestMethodItem;
import com.huawei.bsp.roa.common.RestRegisterItem;

import java.lang.reflect.Type;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

/**
 * Injects the request's HttpContext.
 */
public final class HttpContextParamInjector {
    private static final HttpContextParamInjector INSTANCE = new HttpContextParamInjector();

    private HttpContextParamInjector() {
    }

    public static HttpContextParamInjector getInstance() {
        return INSTANCE;
    }

    public Object inject(Class<?> type, Type genericType, RestMethodItem methodItem, String name,
            HttpContext httpContext, RestRegisterItem registerItem, HttpServletResponse response,
            Map<String, Object> defaultValueMap) {
        // Every argument other than httpContext is ignored.
        return httpContext;
    }
}
