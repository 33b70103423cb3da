package com.huawei.bsp.roa.exceptionFrame;

import javax.servlet.http.HttpServletRequest;

/**
 * Application hook that formats the error replies of chosen exceptions.
 */
public interface ExServiceExceptionHandler {
    /**
     * @return true when this handler formats the reply for the exception
     */
    boolean needFormat(HttpServletRequest request, Throwable throwable);

    /**
     * @return the reply body: a String is written as is, anything else as JSON
     */
    Object formatException(HttpServletRequest request, Throwable throwable);

    /**
     * HTTP status of the error reply built by formatException for this exception.
     */
    int getHttpCode(Throwable throwable);
}
