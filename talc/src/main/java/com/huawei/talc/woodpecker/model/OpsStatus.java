/*
 * Two ops outcomes with numeric codes: getCode gives 0 for SUCCESS and 1 for FAIL.
 */
package com.huawei.talc.woodpecker.model;

/**
 * OpsStatus 运维状态，0为成功
 */
public enum OpsStatus {
    SUCCESS(0),
    FAIL(1);

    private final int code;

    OpsStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }
}
