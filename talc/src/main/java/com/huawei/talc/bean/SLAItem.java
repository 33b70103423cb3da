/*
 * Records a request's start time, end time and result text for SLA; the fields have setters but no
 * getters.
 */
package com.huawei.talc.bean;

/**
 * SLAItem 一次请求的SLA计时
 */
public class SLAItem {
    private long startTime;

    private long endTime;

    private String result;

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setResult(String result) {
        this.result = result;
    }
}
