package com.huawei.bsp.roa.common;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;

/**
 * One REST method: its Java method, parameter names, @Consumes/@Produces types and whether it
 * replies asynchronously.
 */
public class RestMethodItem {
    private final Method method;

    private final String[] argumentNames;

    private final String[] consumesType;

    private final String[] producesType;

    private final boolean async;

    private final long asyncTimeout;

    /**
     * @param method the resource method; parameter names come from the class file (javac -parameters)
     * @param async whether the method replies through an AsyncResponse
     * @param asyncTimeout async timeout in ms, negative for the container default
     */
    public RestMethodItem(Method method, boolean async, long asyncTimeout) {
        this.method = method;
        Parameter[] params = method.getParameters();
        this.argumentNames = new String[params.length];
        for (int i = 0; i < params.length; i++) {
            argumentNames[i] = params[i].getName();
        }
        Consumes consumes = method.getAnnotation(Consumes.class);
        this.consumesType = consumes == null ? null : consumes.value();
        Produces produces = method.getAnnotation(Produces.class);
        this.producesType = produces == null ? null : produces.value();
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
        return consumesType;
    }

    public String[] getProducesType() {
        return producesType;
    }

    @Override
    public String toString() {
        return method.getDeclaringClass().getName() + "." + method.getName();
    }
}
