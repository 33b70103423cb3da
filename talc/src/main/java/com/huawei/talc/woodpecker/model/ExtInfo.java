/*
 * Lombok-built holder of a span's ops details: status, error, code location, thread and extra
 * key-values. LogUtils leaves its null fields out of the JSON.
 */
package com.huawei.talc.woodpecker.model;

import java.util.HashMap;

import lombok.Builder;
import lombok.Data;

/**
 * ExtInfo span的运维扩展信息
 */
@Data
@Builder
public class ExtInfo {
    private String opsStatus;
    private String errCode;
    private String errDesc;
    private String className;
    private String method;
    private String threadName;
    private Integer lineNum;
    private HashMap<String, String> annotationMap;
}
