/*
 * Static factory that puts a code, message and cause into a new ROAException.
 */
package com.huawei.bsp.roa.exception.builder;

import com.huawei.bsp.roa.exception.ROAException;

/**
 * Builds ROAExceptions.
 */
public final class ROAExceptionBuilder {
    private ROAExceptionBuilder() {
    }

    public static ROAException build(int code, String message, Throwable cause) {
        return new ROAException(code, message, cause);
    }
}
