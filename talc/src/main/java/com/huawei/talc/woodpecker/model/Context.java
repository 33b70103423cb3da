/*
 * Per-thread trace state for woodpecker, kept in three thread locals that are read and written
 * through static accessors. The string fields share one map, and a child thread copies that map
 * when it is created, so later changes on either side stay separate. The SpanLog and SubSpan are
 * plain thread locals and are not inherited. Adding a null removes the key.
 * removeInheritableThreadLocal clears all three at once, which a pooled thread needs between
 * requests.
 */
package com.huawei.talc.woodpecker.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Context woodpecker的线程上下文：trace字段（子线程继承一份拷贝），当前SpanLog和打开的SubSpan
 */
public final class Context {
    private static final String TRACE_ID = "traceId";
    private static final String SPAN_ID = "spanId";
    private static final String PARENT_ID = "parentId";
    private static final String SAMPLING = "sampling";
    private static final String REFERENCE_ID = "referenceId";
    private static final String SOLUTION_VERSION = "solutionVersion";
    private static final String RELATED_ID = "relatedId";
    private static final String OPERATION_ID = "operationId";

    /**
     * Keys are the private constants above, and values are never null, because put removes a key
     * rather than storing null.
     */
    private static final InheritableThreadLocal<Map<String, String>> FIELDS =
        new InheritableThreadLocal<Map<String, String>>() {
            @Override
            protected Map<String, String> initialValue() {
                // Each thread starts with an empty map, so every getter returns null until a value
                // is added.
                return new HashMap<>();
            }

            @Override
            protected Map<String, String> childValue(Map<String, String> parentValue) {
                // Copies the parent's map when the child Thread is created; without the copy, both
                // threads would share and mutate one HashMap.
                return new HashMap<>(parentValue);
            }
        };

    /**
     * Not inheritable, so a thread started mid-request sees no SpanLog or SubSpan.
     */
    private static final ThreadLocal<SpanLog> SPAN_LOG = new ThreadLocal<>();
    private static final ThreadLocal<SubSpan> SUB_SPAN = new ThreadLocal<>();

    private Context() {
    }

    public static String getTraceID() {
        return getString(TRACE_ID);
    }

    public static String getSpanID() {
        return getString(SPAN_ID);
    }

    public static String getParentID() {
        return getString(PARENT_ID);
    }

    /**
     * @return the sampling flag, "1" when sampled
     */
    public static String getSampling() {
        return getString(SAMPLING);
    }

    public static String getSolutionVersion() {
        return getString(SOLUTION_VERSION);
    }

    public static String getReferenceID() {
        return getString(REFERENCE_ID);
    }

    public static String getRelatedId() {
        return getString(RELATED_ID);
    }

    public static String getOperationId() {
        return getString(OPERATION_ID);
    }

    /**
     * Returns null for any key never added or later cleared with a null value.
     */
    public static String getString(String key) {
        return FIELDS.get().get(key);
    }

    public static void addTraceID(String traceId) {
        put(TRACE_ID, traceId);
    }

    public static void addParentID(String parentId) {
        put(PARENT_ID, parentId);
    }

    public static void addSpanID(String spanId) {
        put(SPAN_ID, spanId);
    }

    public static void addSampling(String sampling) {
        put(SAMPLING, sampling);
    }

    public static void addReferenceID(String referenceId) {
        put(REFERENCE_ID, referenceId);
    }

    public static void addSolutionVersion(String solutionVersion) {
        put(SOLUTION_VERSION, solutionVersion);
    }

    public static void addRelatedId(String relatedId) {
        put(RELATED_ID, relatedId);
    }

    public static void addOperationId(String operationId) {
        put(OPERATION_ID, operationId);
    }

    /**
     * A null value clears the key, so a pooled thread does not keep the previous request's value.
     */
    private static void put(String key, String value) {
        if (value == null) {
            FIELDS.get().remove(key);
        } else {
            FIELDS.get().put(key, value);
        }
    }

    public static SpanLog getSpanLog() {
        return SPAN_LOG.get();
    }

    public static void setSpanLog(SpanLog spanLog) {
        SPAN_LOG.set(spanLog);
    }

    public static SubSpan getSubSpan() {
        return SUB_SPAN.get();
    }

    public static void setSubSpan(SubSpan subSpan) {
        SUB_SPAN.set(subSpan);
    }

    public static void removeSubSpan() {
        SUB_SPAN.remove();
    }

    /**
     * 移除当前Span
     */
    public static void removeSpan() {
        // Leaves the trace fields and SubSpan in place; removeInheritableThreadLocal clears
        // everything.
        SPAN_LOG.remove();
    }

    /**
     * Clears the whole context of this thread.
     */
    public static void removeInheritableThreadLocal() {
        // remove rather than clearing the map, so the next get builds a fresh empty map through
        // initialValue.
        FIELDS.remove();
        SPAN_LOG.remove();
        SUB_SPAN.remove();
    }
}
