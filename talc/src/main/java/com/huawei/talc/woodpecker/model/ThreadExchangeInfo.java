/*
 * Lombok value carrying the sampling flag and ids handed to another thread; it mirrors Context's
 * keys except trace id and span id.
 */
package com.huawei.talc.woodpecker.model;

import lombok.Builder;
import lombok.Data;

/**
 * ThreadExchangeInfo 交给另一个线程的trace上下文
 */
@Data
@Builder
public class ThreadExchangeInfo {
    private String isSampling;
    private String referenceId;
    private String parentId;
    private String solutionVersion;
    private String relatedId;
    private String operationId;
}
