package com.huawei.bsp.roa.common;

/**
 * A registered REST resource.
 */
public class RestRegisterItem {
    private final boolean needEncode;

    /**
     * @param needEncode whether angle brackets in the replies are escaped
     */
    public RestRegisterItem(boolean needEncode) {
        // Read when the reply is written, to decide whether it is escaped.
        this.needEncode = needEncode;
    }

    public boolean isNeedEncode() {
        return needEncode;
    }
}
