/*
 * Supplies a method parameter from the request attribute that has the parameter's name, but only
 * when the attribute's type fits.
 */
package com.huawei.bsp.roa.common.methodInjector;

import com.huawei.bsp.roa.common.HttpContext;
import com.huawei.bsp.roa.common.RestMethodItem;
import com.huawei.bsp.roa.common.RestRegisterItem;

import java.lang.reflect.Type;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.ClassUtils;

/**
 * Injects the request attribute named like the parameter when it has the parameter's type.
 */
public final class AttributeParamInjector {
    private static final AttributeParamInjector INSTANCE = new AttributeParamInjector();

    private AttributeParamInjector() {
    }

    public static AttributeParamInjector getInstance() {
        return INSTANCE;
    }

    public Object inject(Class<?> type, Type genericType, RestMethodItem methodItem, String name,
            HttpContext httpContext, RestRegisterItem registerItem, HttpServletResponse response,
            Map<String, Object> defaultValueMap) {
        Object value = httpContext.getHttpServletRequest().getAttribute(name);
        // primitiveToWrapper lets an int parameter take an Integer attribute: an attribute "count"
        // holding 5 gives 5, while the String "5" gives null. A missing attribute also fails
        // isInstance and gives null.
        if (ClassUtils.primitiveToWrapper(type).isInstance(value)) {
            return value;
        }
        return null;
    }
}
