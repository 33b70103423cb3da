/*
 * Reads a request parameter from the query string or a form body and converts it with
 * ConvertUtils. Array classes take every repeated value and other classes take the first. A
 * missing parameter, or a class with no registered converter, yields null.
 */
package com.huawei.bsp.roa.common.methodInjector;

import com.huawei.bsp.roa.common.HttpContext;
import com.huawei.bsp.roa.common.RestMethodItem;
import com.huawei.bsp.roa.common.RestRegisterItem;

import java.lang.reflect.Type;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.beanutils.ConvertUtils;

/**
 * Injects a request parameter (query string or form body), converted to the parameter type; null when
 * the request has none or the type is not convertible.
 */
public final class QueryParamFormParamInjector {
    private static final QueryParamFormParamInjector INSTANCE = new QueryParamFormParamInjector();

    private QueryParamFormParamInjector() {
    }

    public static QueryParamFormParamInjector getInstance() {
        return INSTANCE;
    }

    public Object inject(Class<?> type, Type genericType, RestMethodItem methodItem, String name,
            HttpContext httpContext, RestRegisterItem registerItem, HttpServletResponse response,
            Map<String, Object> defaultValueMap) {
        HttpServletRequest request = httpContext.getHttpServletRequest();
        // For an array class every occurrence is kept, so n=1&n=2 with int[] gives {1, 2}.
        if (type.isArray()) {
            String[] values = request.getParameterValues(name);
            Class<?> componentType = type.getComponentType();
            // ConvertUtils.lookup returns null when no converter is registered for the component
            // class, and the method then returns null instead of converting.
            if (values == null || ConvertUtils.lookup(componentType) == null) {
                return null;
            }
            return ConvertUtils.convert(values, componentType);
        }
        // When the name repeats, getParameter gives only the first value.
        String value = request.getParameter(name);
        if (value == null || ConvertUtils.lookup(type) == null) {
            return null;
        }
        return ConvertUtils.convert(value, type);
    }
}
