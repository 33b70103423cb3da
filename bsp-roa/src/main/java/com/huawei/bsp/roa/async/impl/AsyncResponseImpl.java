/*
 * Holds a started servlet async context so that a REST call can write its result later. The
 * constructor starts async processing, sets the timeout and attaches a listener that receives this
 * object. The caller then sets the HTTP context, method item and register item. resume uses them
 * to write the result and then completes the context.
 */
package com.huawei.bsp.roa.async.impl;

import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.bsp.roa.async.AsyncResponse;
import com.huawei.bsp.roa.async.TimeoutHandler;
import com.huawei.bsp.roa.common.HttpContext;
import com.huawei.bsp.roa.common.RestMethodItem;
import com.huawei.bsp.roa.common.RestRegisterItem;
import com.huawei.bsp.roa.web.ResponseWriter;

import java.io.IOException;

import javax.servlet.AsyncContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AsyncResponseImpl  implements AsyncResponse{
    private static OssLog log = OssLogFactory.getLogger(AsyncResponseImpl.class);

    private AsyncContext asyncContext = null;

    private TimeoutHandler timeoutHandler = null;

    private HttpContext httpContext = null;

    private RestMethodItem methodItem = null;
    
    private RestRegisterItem registerItem = null;

    public AsyncResponseImpl(HttpServletRequest request, HttpServletResponse response, long timeout,
            TimeoutHandler defaultTimeoutHandler) {
        // The wrapped request and response passed here are the ones resume later gets back from
        // the async context.
        this.asyncContext = request.startAsync(request, response);
        if (asyncContext != null) {
            // A negative timeout leaves the container's default timeout in place. Zero is passed
            // through, and in the Servlet API a zero timeout means none.
            if (timeout >=0) {
                asyncContext.setTimeout(timeout);

            }
            AsyncListenerImpl asyncListener = new AsyncListenerImpl(this);
            asyncContext.addListener(asyncListener);

        }
        // This starts as the default handler, and setTimeoutHandler can replace it after
        // construction.
        this.timeoutHandler = defaultTimeoutHandler;

    }
    

    /**
     * An Exception payload is written as an error response through ResponseWriter. Any other value
     * is serialized with the method item's settings, and encoding stays off unless a register item
     * was set and asks for it. The finally block completes the context whether or not writing
     * succeeded. An IOException is only logged, and the method returns true unless an unchecked
     * exception escapes.
     */
    @Override
    public boolean resume(Object data) {
        HttpServletResponse response = (HttpServletResponse) asyncContext.getResponse();
        HttpServletRequest request = (HttpServletRequest) asyncContext.getRequest();
        try {
            if (data instanceof Exception) {
                ResponseWriter.handleException(request, response, (Exception) data);
                log.error("the httpRequest {} faile write data to response.", request.getPathInfo());
            } else {
                boolean isNeedEncode  =false; 
                if(registerItem != null)
                 isNeedEncode = registerItem.isNeedEncode();
                ResponseWriter.writeToResponse(httpContext, response, data, methodItem,isNeedEncode);
            }
        } catch (IOException ex) {
            log.error("the httpRequest {} faile write data to response.", request.getPathInfo());
            return true;
        
        } finally {
            asyncContext.complete();
        }

        return true;
    }

    public void setTimeoutHandler(TimeoutHandler timeoutHandler) {
        this.timeoutHandler = timeoutHandler;
    }

    public TimeoutHandler getTimeoutHandler() {
        return this.timeoutHandler;
    }

    public void setHttpContext(HttpContext httpContext) {
        this.httpContext = httpContext;
    }

    public void setMethodItem(RestMethodItem methodItem) {
        this.methodItem = methodItem;
    }


    public RestMethodItem getMethodItem() {
        return methodItem;
    }

    public void setRegisterItem(RestRegisterItem regItem) {
        this.registerItem = regItem;
    }

    public RestRegisterItem getRegisterItem() {
        return this.registerItem;
    }
    
    
    
}
