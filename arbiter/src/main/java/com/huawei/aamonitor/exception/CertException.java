package com.huawei.aamonitor.exception;

/**
 * 证书管理异常
 *
 */
public class CertException extends Exception {
    private static final long serialVersionUID = 5512047913368820815L;

    /**
     * 构造函数
     *
     * @param messages message parts, joined with spaces
     */
    public CertException(String... messages) {
        // Parts are joined with single spaces, e.g. "save manifest", "ca.cer", "failed" gives
        // "save manifest ca.cer failed".
        super(String.join(" ", messages));
    }

    /**
     * 构造函数
     *
     * @param cause cause
     * @param messages message parts, joined with spaces
     */
    public CertException(Throwable cause, String... messages) {
        super(String.join(" ", messages), cause);
    }
}
