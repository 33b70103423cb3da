package com.huawei.bsp.roa.common;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.Arrays;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;

/**
 * One REST method: its Java method, parameter names, @Consumes/@Produces types and whether it
 * replies asynchronously.
 */
public class RestMethodItem {
    private final Method method;

    private final String[] argumentNames;

    private final boolean async;

    private final long asyncTimeout;

    /**
     * @param method the resource method; parameter names come from the class file (javac -parameters)
     * @param async whether the method replies through an AsyncResponse
     * @param asyncTimeout async timeout in ms, negative for the container default
     */
    public RestMethodItem(Method method, boolean async, long asyncTimeout) {
        this.method = method;
        // Without javac -parameters these are arg0, arg1 and so on, and lookups by parameter name
        // then miss.
        this.argumentNames = Arrays.stream(method.getParameters()).map(Parameter::getName).toArray(String[]::new);
        this.async = async;
        this.asyncTimeout = asyncTimeout;
    }

    public Method getMethod() {
        return method;
    }

    public boolean isAsync() {
        return async;
    }

    public long getAsyncTimeout() {
        return asyncTimeout;
    }

    public String[] getArgumentNames() {
        return argumentNames;
    }

    public String[] getConsumesType() {
        Consumes consumes = method.getAnnotation(Consumes.class);
        return consumes == null ? null : consumes.value();
    }

    public String[] getProducesType() {
        Produces produces = method.getAnnotation(Produces.class);
        return produces == null ? null : produces.value();
    }

    @Override
    public String toString() {
        // Used to name the method in error messages.
        return method.getDeclaringClass().getName() + "." + method.getName();
    }
}
