/*
 * Looks up the named variable in the request context's path parameters and converts its text to
 * the target class with Commons BeanUtils ConvertUtils; one shared instance serves every call.
 */
package com.huawei.bsp.roa.common.methodInjector;

import com.huawei.bsp.roa.common.HttpContext;
import com.huawei.bsp.roa.common.RestMethodItem;
import com.huawei.bsp.roa.common.RestRegisterItem;

import java.lang.reflect.Type;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.beanutils.ConvertUtils;

/**
 * Injects a path variable of the matched URI, converted to the parameter type.
 */
public final class PathParamInjector {
    private static final PathParamInjector INSTANCE = new PathParamInjector();

    private PathParamInjector() {
    }

    public static PathParamInjector getInstance() {
        return INSTANCE;
    }

    public Object inject(Class<?> type, Type genericType, RestMethodItem methodItem, String name,
            HttpContext httpContext, RestRegisterItem registerItem, HttpServletResponse response,
            Map<String, Object> defaultValueMap) {
        Map<String, String> pathParams = httpContext.getPathParams();
        // A context with no path map and a name missing from the map both give null, so the caller
        // gets no value rather than an error.
        String value = pathParams == null ? null : pathParams.get(name);
        if (value == null) {
            return null;
        }
        // For example, "42" with type int gives the Integer 42.
        return ConvertUtils.convert(value, type);
    }
}
