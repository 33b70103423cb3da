/*
 * Moves tracing ids between HTTP messages and Context. The two paresHeader methods copy incoming
 * request headers into Context, and the addHeader overloads copy Context values onto outgoing
 * client requests (Spring ClientHttpRequest, Jetty Request, JAX-RS ClientRequestContext) and onto
 * server responses (servlet and JAX-RS). Each copy is skipped when its Context value is empty,
 * except the trace-enable header, which both response writers set unconditionally. The overloads
 * differ in which ids they carry: only the Jetty variant forwards the reference id and honours the
 * auto-task flag. Only the servlet request parser regenerates a repeated span id and validates
 * related and operation ids.
 */
package com.huawei.talc.woodpecker.util;

import com.huawei.talc.save.IDFactory;
import com.huawei.talc.woodpecker.model.Context;
import com.huawei.talc.woodpecker.talc.WoodpeckerTrackerFactory;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.core.MultivaluedMap;

import org.apache.logging.log4j.util.Strings;
import org.eclipse.jetty.client.api.Request;
import org.springframework.http.HttpHeaders;
import org.springframework.http.client.ClientHttpRequest;

/**
 * 解析添加请求头
 */
public final class HttpUtils {

    /**
     * 解析http request httpHeader并初始化
     *
     * @param request HttpServletRequest
     */
    public static void paresHeader(HttpServletRequest request) {
        //初始化trace
        Context.addTraceID(request.getHeader(Constant.TRACE_ID));

        //初始化当前parentId
        Context.addParentID(request.getHeader(Constant.PARENT_SPAN_ID));

        //初始化当前sampling
        Context.addSampling(request.getHeader(Constant.SYSPROPS_SAMPLING));

        //初始化reference
        Context.addReferenceID(request.getHeader(Constant.REFERENCE_ID));

        //初始化solution
        Context.addSolutionVersion(request.getHeader(Constant.SOLUTION_VERSION));

        //parentId与spanId相同时重新生成spanId，初始化当前spanId
        if (request.getHeader(Constant.PARENT_SPAN_ID) != null
                && request.getHeader(Constant.PARENT_SPAN_ID).equals(request.getHeader(Constant.SPAN_ID))) {
            // When the incoming span id equals the parent id, a fresh span id is generated.
            Context.addSpanID(String.valueOf(IDFactory.generateSpanID()));
        } else {
            // Otherwise the header value, which is null when the header is absent, is passed to
            // Context unchanged.
            Context.addSpanID(request.getHeader(Constant.SPAN_ID));
        }

        String relatedId = request.getHeader(Constant.RELATED_ID);
        String operationId = request.getHeader(Constant.OPERATION_ID);

        //字段检验
        boolean isRelatedIdLengthRight = relatedId != null && (relatedId.length() > 14 && relatedId.length() < 20);
        // Related ids are accepted only at 15 to 19 characters and operation ids only below 256; a
        // related id of 14 characters fails the check.
        boolean isOperationIdLengthRight = operationId != null && operationId.length() < 256;

        // Both ids must pass together. If either fails, neither is stored, so a valid operation id
        // is dropped along with a bad related id.
        if (isRelatedIdLengthRight && isOperationIdLengthRight) {
            //初始化related和operation
            Context.addRelatedId(request.getHeader(Constant.RELATED_ID));
            Context.addOperationId(request.getHeader(Constant.OPERATION_ID));
        }
    }

    /**
     * httpcline发送前在ClientHttpRequest上添加http requestHeader
     *
     * @param request ClientHttpRequest
     */
    public static void addHeader(ClientHttpRequest request) {
        // These headers are appended with add, so a header already present keeps its earlier value
        // alongside the new one. This variant forwards the context's parent id as the parent
        // header and sends no reference id.
        HttpHeaders headers = request.getHeaders();

        if (Strings.isNotEmpty(Context.getTraceID())) {
            headers.add(Constant.TRACE_ID, Context.getTraceID());
        }

        if (Strings.isNotEmpty(Context.getSolutionVersion())) {
            headers.add(Constant.SOLUTION_VERSION, Context.getSolutionVersion());
        }

        if (Strings.isNotEmpty(Context.getSpanID())) {
            headers.add(Constant.SPAN_ID, Context.getSpanID());
        }

        if (Strings.isNotEmpty(Context.getParentID())) {
            headers.add(Constant.PARENT_SPAN_ID, Context.getParentID());
        }

        if (Strings.isNotEmpty(Context.getSampling())) {
            headers.add(Constant.SYSPROPS_SAMPLING, Context.getSampling());
        }
    }

    /**
     * httpclient发送前在Request上添加http requestHeader
     *
     * @param request Request
     */
    public static void addHeader(Request request) {
        //设置traceId
        if (Strings.isNotEmpty(Context.getTraceID())) {
            // setHeader clears any existing value first, so each header set here ends with exactly
            // one value.
            setHeader(request, Constant.TRACE_ID, Context.getTraceID());
        }

        //设置solutionVersion
        if (Strings.isNotEmpty(Context.getSolutionVersion())) {
            setHeader(request, Constant.SOLUTION_VERSION, Context.getSolutionVersion());
        }

        //设置spanId
        if (Strings.isNotEmpty(Context.getSpanID())) {
            setHeader(request, Constant.SPAN_ID, Context.getSpanID());
        }

        //设置parentId
        if (Strings.isNotEmpty(Context.getSpanID())) {
            // The outgoing parent header carries the current span id, so the called service sees
            // this span as its parent.
            setHeader(request, Constant.PARENT_SPAN_ID, Context.getSpanID());
        }

        //设置采样标识
        if (!"true".equals(Context.getString(Constant.WOODPECKER_IS_AUTO_TASK_KEY))
                && Strings.isNotEmpty(Context.getSampling())) {
            // The sampling header is withheld when Context marks an auto task with "true".
            setHeader(request, Constant.SYSPROPS_SAMPLING, Context.getSampling());
        }

        //设置referenceId
        if (Strings.isNotEmpty(Context.getReferenceID())) {
            // Only this overload forwards the reference id downstream.
            setHeader(request, Constant.REFERENCE_ID, Context.getReferenceID());
        }
    }

    /**
     * 添加header
     *
     * @param response HttpServletResponse
     */
    public static void addHeader(HttpServletResponse response) {
        //设置traceId
        if (Strings.isNotEmpty(Context.getTraceID())) {
            // setHeader on the servlet response replaces earlier values of the same name.
            response.setHeader(Constant.TRACE_ID, Context.getTraceID());
        }

        //设置solutionVersion
        if (Strings.isNotEmpty(Context.getSolutionVersion())) {
            response.setHeader(Constant.SOLUTION_VERSION, Context.getSolutionVersion());
        }

        //设置spanId
        if (Strings.isNotEmpty(Context.getSpanID())) {
            response.setHeader(Constant.SPAN_ID, Context.getSpanID());
        }

        //设置parentId
        if (Strings.isNotEmpty(Context.getSpanID())) {
            // As in the Jetty request, the parent header on this response carries the current span
            // id.
            response.setHeader(Constant.PARENT_SPAN_ID, Context.getSpanID());
        }

        //设置采样标识
        if (Strings.isNotEmpty(Context.getSampling())) {
            response.setHeader(Constant.SYSPROPS_SAMPLING, Context.getSampling());
        }

        //autoTask设置采样头
        if (Constant.WOODPECKER_ENABLE.equals(Context.getSampling())) {
            // When sampling is "1", the response also carries the auto-task sampling header set to
            // "1". The trace-enable header that follows is written as "true" or "false".
            response.setHeader(Constant.WOODPECKER_AUTO_TASK_SAMPLING, Constant.WOODPECKER_ENABLE);
        }

        //设置enableTraceHeader
        response.setHeader(Constant.TRACE_ENABLE, String.valueOf(WoodpeckerTrackerFactory.enableTracker()));
    }

    /**
     * 在ClientRequestContext上添加http requestHeader
     *
     * @param request ClientRequestContext
     */
    public static void addHeader(ClientRequestContext request) {

        // Values are appended to the JAX-RS multivalued map, so existing entries under the same
        // name are kept.
        MultivaluedMap<String, Object> headers = request.getHeaders();

        if (Strings.isNotEmpty(Context.getSpanID())) {
            headers.add(Constant.SPAN_ID, Context.getSpanID());
        }

        if (Strings.isNotEmpty(Context.getSolutionVersion())) {
            headers.add(Constant.SOLUTION_VERSION, Context.getSolutionVersion());
        }

        if (Strings.isNotEmpty(Context.getTraceID())) {
            headers.add(Constant.TRACE_ID, Context.getTraceID());
        }

        if (Strings.isNotEmpty(Context.getParentID())) {
            headers.add(Constant.PARENT_SPAN_ID, Context.getSpanID());
        }

        if (Strings.isNotEmpty(Context.getSampling())) {
            headers.add(Constant.SYSPROPS_SAMPLING, Context.getSampling());
        }

    }

    /**
     * 解析请求头
     *
     * @param request ContainerRequestContext
     */
    public static void paresHeader(ContainerRequestContext request) {

        //解析TRACE_ID,放到本地变量
        Context.addTraceID(request.getHeaderString(Constant.TRACE_ID));

        //解析PARENT_SPAN_ID,放到本地变量
        Context.addParentID(request.getHeaderString(Constant.PARENT_SPAN_ID));

        //解析SPAN_ID,放到本地变量
        Context.addSpanID(request.getHeaderString(Constant.SPAN_ID));

        //解析SYSPROPS_SAMPLING,放到本地变量
        Context.addSampling(request.getHeaderString(Constant.SYSPROPS_SAMPLING));

        //解析SOLUTION_ISOLATE,放到本地变量
        Context.addSolutionVersion(request.getHeaderString(Constant.SOLUTION_VERSION));
    }

    /**
     * 在ContainerResponseContext上添加RESPONSE Header
     *
     * @param response ContainerResponseContext
     */
    public static void addHeader(ContainerResponseContext response) {
        // The response carries the context's parent id in the parent header and the span id in the
        // span header. It ends with the trace-enable flag.
        MultivaluedMap<String, Object> header = response.getHeaders();

        //添加PARENT_SPAN_ID
        if (Strings.isNotEmpty(Context.getParentID())) {
            header.add(Constant.PARENT_SPAN_ID, Context.getParentID());
        }

        //添加TRACE_ID
        if (Strings.isNotEmpty(Context.getTraceID())) {
            header.add(Constant.TRACE_ID, Context.getTraceID());
        }

        //添加SOLUTION_ISOLATE
        if (Strings.isNotEmpty(Context.getSolutionVersion())) {
            header.add(Constant.SOLUTION_VERSION, Context.getSolutionVersion());
        }

        //添加SYSPROPS_SAMPLING
        if (Strings.isNotEmpty(Context.getSampling())) {
            header.add(Constant.SYSPROPS_SAMPLING, Context.getSampling());
        }

        //添加SPAN_ID
        if (Strings.isNotEmpty(Context.getSpanID())) {
            header.add(Constant.SPAN_ID, Context.getSpanID());
        }

        //添加TRACE_ENABLE
        header.add(Constant.TRACE_ENABLE, String.valueOf(WoodpeckerTrackerFactory.enableTracker()));
    }

    /**
     * 设置request上的header,包含清理操作
     *
     * @param request  Request
     * @param keyName  key名字
     * @param keyValue key的值
     */
    private static void setHeader(Request request, String keyName, String keyValue) {
        // Jetty's header method removes the named header when given null, so this call clears
        // earlier values before the next line adds the new one. Swapping the two lines would leave
        // the header empty.
        request.header(keyName, null);
        request.header(keyName, keyValue);
    }
}
