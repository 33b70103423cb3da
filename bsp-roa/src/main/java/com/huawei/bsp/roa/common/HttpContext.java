package com.huawei.bsp.roa.common;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Context of one REST request: the servlet request, the path variables of the matched URI and the
 * status the service chose for the reply.
 */
public class HttpContext {
    private final HttpServletRequest httpServletRequest;

    private final Map<String, String> pathParams;

    /**
     * Tells whether responseStatus holds a set value, since the int alone starts at 0.
     */
    private boolean haveResponseSetStatus = false;

    private int responseStatus;

    /**
     * @param httpServletRequest the request
     * @param pathParams path variable values of the matched URI template, by name
     */
    public HttpContext(HttpServletRequest httpServletRequest, Map<String, String> pathParams) {
        this.httpServletRequest = httpServletRequest;
        this.pathParams = pathParams;
    }

    public HttpServletRequest getHttpServletRequest() {
        return httpServletRequest;
    }

    public Map<String, String> getPathParams() {
        return pathParams;
    }

    /**
     * Sets the status of the reply, used instead of 200.
     */
    public void setResponseStatus(int responseStatus) {
        // A later call overwrites the status; the flag stays set.
        this.responseStatus = responseStatus;
        this.haveResponseSetStatus = true;
    }

    public boolean isHaveResponseSetStatus() {
        return haveResponseSetStatus;
    }

    public int getResponseStatus() {
        return responseStatus;
    }
}
