/*
 * Holds the single resource type, woodpecker, whose registered name getType returns.
 */
package com.huawei.bsp.commonlib.resp.util;

/**
 * ResourceType 应用版本文件中登记的资源类型
 */
public enum ResourceType {
    WOODPECKER("woodpeckeragent");

    private final String type;

    ResourceType(String type) {
        this.type = type;
    }

    public String getType() {
        return this.type;
    }
}
