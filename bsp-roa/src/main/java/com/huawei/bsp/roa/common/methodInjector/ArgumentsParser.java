/*
 * Builds the argument array for a REST resource method by reflection, with one slot per declared
 * parameter. HttpContext parameters, and AsyncResponse parameters on async methods, are filled by
 * their own injectors. Every other parameter is resolved through its @QueryParam or @PathParam
 * annotation, or otherwise from the body or form according to the content type. A null result
 * falls back to a request attribute named after the argument. After that it falls back to a
 * @DefaultValue or to the zero of a primitive type.
 */
package com.huawei.bsp.roa.common.methodInjector;

import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.huawei.bsp.roa.annotation.DefaultValue;
import com.huawei.bsp.roa.annotation.PathParam;
import com.huawei.bsp.roa.annotation.QueryParam;
import com.huawei.bsp.roa.async.AsyncResponse;
import com.huawei.bsp.roa.common.HttpContext;
import com.huawei.bsp.roa.common.RestMethodItem;
import com.huawei.bsp.roa.common.RestRegisterItem;
import com.huawei.bsp.roa.util.ServletUtils;
import com.huawei.bsp.roa.util.AnnotationUtils;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.lang3.StringUtils;

public class ArgumentsParser {

    private static final OssLog LOGGER = OssLogFactory.getLogger(ArgumentsParser.class);

    /**
     * These are boxed constants returned as the defaults for int and char parameters.
     */
    private static final Integer ZERO = 0;

    private static final Character SPACE = ' ';

    
    /**
     * args keeps the method's parameter order, so args[i] lines up with types[i] and anns[i]. An
     * AsyncResponse parameter on a method that is not async gets no special handling and goes
     * through the annotation path below.
     */
    public static Object[] parseArgumets(RestRegisterItem restRegisterItem, RestMethodItem methodItem,
            HttpContext httpContext, HttpServletResponse response, Map<String, Object> defaultValueMap)
                    throws ServiceException {
        Method method = methodItem.getMethod();
        Class<?>[] types = method.getParameterTypes();
        Object[] args = new Object[types.length];

        Annotation[][] anns = method.getParameterAnnotations();
        for (int i = 0; i < types.length; i++) {
            if (types[i] == HttpContext.class) {
                args[i] = HttpContextParamInjector.getInstance().inject(null, null, null, null, httpContext, null, null,
                        null);
            } else if (types[i] == AsyncResponse.class && methodItem.isAsync()) {
                args[i] = AsyncResponseParamInjector.getInstance().inject(null, null, methodItem, null, httpContext,
                        null, response, null);
            } else {

                Object[] result = getParamFromAnnotation(anns, i);
                QueryParam queryParam = (QueryParam) result[0];
                PathParam pathParam = (PathParam) result[1];

                // A parameter carrying both annotations is rejected when arguments are built,
                // rather than one of the two being chosen.
                if (queryParam != null && pathParam != null) {
                    throw new ServiceException(
                            "can't  annotation a parameter with @QueryParam and @PathParam at the same time:"
                                    + methodItem + "(" + types[i] + ")");
                }

                // The default is computed for every such parameter, because setArgs uses it both
                // for query parameters and as the final fallback.
                Object defVal = getDefaultValue(anns[i], types[i]);

                setArgs(restRegisterItem, methodItem, httpContext, defaultValueMap, method, types, args, i, queryParam,
                        pathParam, defVal);
            }
        }

        return args;
    }


    /**
     * Resolution for one parameter runs in order: query, path, unannotated body or form, request
     * attribute, default. The query and path steps exclude each other because of the earlier
     * check. The last two steps only fill args[i] while it is still null.
     */
    private static void setArgs(RestRegisterItem restRegisterItem, RestMethodItem methodItem, HttpContext httpContext,
            Map<String, Object> defaultValueMap, Method method, Class<?>[] types, Object[] args, int i,
            QueryParam queryParam, PathParam pathParam, Object defVal) throws ServiceException {
        if (queryParam != null) {
            String key = queryParam.value();

            // The copy leaves the caller's map unchanged. The parameter's own default travels
            // under "key_default_value_inside" and overwrites any caller entry with that key.
            Map<String, Object> defaltValMap = new HashMap<String, Object>();
            if (defaultValueMap != null) {
                defaltValMap.putAll(defaultValueMap);
            }
            defaltValMap.put("key_default_value_inside", defVal);
            
            args[i] = QueryParamFormParamInjector.getInstance().inject(types[i], null, methodItem, key,
                    httpContext, restRegisterItem, null, defaltValMap);
        }

        if (pathParam != null) {
            args[i] = PathParamInjector.getInstance().inject(types[i], null, methodItem, pathParam.value(), httpContext,
                    restRegisterItem, null, null);
        }

        // Unannotated parameters get the caller's map as it is, without defVal. For them defVal is
        // applied only after the attribute lookup.
        if (queryParam == null && pathParam == null) {
            args[i] = parseParam(restRegisterItem, methodItem, httpContext, defaultValueMap, method, types, i, null,
                    null);
        }

        // Any injector result of null leads to a request attribute lookup, keyed by the method's
        // recorded argument name at index i.
        if (args[i] == null) {
            args[i] = AttributeParamInjector.getInstance().inject(types[i], null, methodItem,
                    methodItem.getArgumentNames()[i], httpContext, restRegisterItem, null, null);
        }

        if (args[i] == null) {
            args[i] = defVal;
        }
    }

    /**
     * Returns a two-slot array holding the QueryParam at [0] and the PathParam at [1], each null
     * when absent.
     */
    private static Object[] getParamFromAnnotation(Annotation[][] anns, int index) {
        QueryParam queryParam = null;
        PathParam pathParam = null;
        for (Annotation a : anns[index]) {
            if (a.annotationType() == QueryParam.class) {
                queryParam = QueryParam.class.cast(a);
                continue;
            }
            if (a.annotationType() == PathParam.class) {
                pathParam = PathParam.class.cast(a);
                continue;
            }
        }
        Object[] result = new Object[2];
        result[0] = queryParam;
        result[1] = pathParam;
        return result;
    }

    private static Object parseParam(RestRegisterItem restRegisterItem, RestMethodItem methodItem,
            HttpContext httpContext, Map<String, Object> defaultValueMap, Method method, Class<?>[] types, int index,
            QueryParam queryParam, PathParam pathParam) throws ServiceException {

        // The standard Content-Type value wins. A header literally named "contentType" is used
        // only when it is missing.
        String type = httpContext.getHttpServletRequest().getContentType();
        if (type == null) {
            type = httpContext.getHttpServletRequest().getHeader("contentType");
        }
        String[] consumesTypes = methodItem.getConsumesType();
        // Body binding needs both a non-blank content type and declared consumed types. Otherwise
        // an error is logged and the parameter is read by name as query or form data.
        if (StringUtils.isNotBlank(type) && consumesTypes != null) {
            String contentType = ServletUtils.formatContentType(type);

            // JSON and XML receive the generic parameter type, so element types of a parameterized
            // type reach the injector. Plain text receives only the raw class.
            if (ServletUtils.JSON_TYPE_HW.equalsIgnoreCase(contentType)
                    || ServletUtils.APPLICATION_XML_TYPE_HW.equalsIgnoreCase(contentType)) {
                Type genericType = (method.getGenericParameterTypes())[index];
                return MessageBodyParamInjector.getInstance().inject(types[index], genericType, methodItem,
                        methodItem.getArgumentNames()[index], httpContext, restRegisterItem, null, defaultValueMap);

            } else if (ServletUtils.TEXT_TYPE_HW.equalsIgnoreCase(contentType)) {
                return MessageBodyParamInjector.getInstance().inject(types[index], null, methodItem,
                        methodItem.getArgumentNames()[index], httpContext, restRegisterItem, null, defaultValueMap);
            } else {
                // Any other content type is read by name as a query or form parameter.
                return QueryParamFormParamInjector.getInstance().inject(types[index], null, methodItem,
                        methodItem.getArgumentNames()[index], httpContext, restRegisterItem, null, defaultValueMap);
            }

        } else {
            LOGGER.error(
                    "The REST service do not have any of @PathParam/@QueryParam/@Consumes tags. This definition is confusing and may be NOT supported in the future, Please change your code.");
            return QueryParamFormParamInjector.getInstance().inject(types[index], null, methodItem,
                    methodItem.getArgumentNames()[index], httpContext, restRegisterItem, null, defaultValueMap);


        }
    }
     
    private static Object getDefaultValue(Annotation[] anns, Class type) {
        Object value = parseDefaultValue(anns, type);

        if (value == null) {
            value = getPrimitivesDefaultValue(type);
        }

        return value;
    }


    /**
     * The annotation's string is converted to the parameter class by ConvertUtils, so "5" on an
     * int parameter becomes the Integer 5.
     */
    private static Object parseDefaultValue(Annotation[] anns, Class type) {
        DefaultValue defaultValue = AnnotationUtils.getAnnotation(anns, DefaultValue.class);
        if (defaultValue != null) {
            String value = defaultValue.value();
            return ConvertUtils.convert(value, type);
        }
        return null;
    }


    /**
     * Returns a non-null value for each of the eight primitive types, so a primitive parameter
     * does not end up null. char defaults to a space. Wrapper classes such as Integer do not match
     * and get null.
     */
    private static Object getPrimitivesDefaultValue(Class type) {
        if (type == boolean.class) {
            return Boolean.FALSE;
        } else if (type == byte.class) {
            return Byte.valueOf("0");
        } else if (type == char.class) {
            return SPACE;
        } else if (type == double.class) {
            return 0.0;
        } else if (type == float.class) {
            return 0f;
        } else if (type == int.class) {
            return ZERO;
        } else if (type == long.class) {
            return 0L;
        } else if (type == short.class) {
            return Short.valueOf("0");
        }
        return null;
    }
}
