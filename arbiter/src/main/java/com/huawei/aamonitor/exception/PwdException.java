package com.huawei.aamonitor.exception;

/**
 * 密码加解密异常
 *
 */
public class PwdException extends Exception {
    private static final long serialVersionUID = -4619582613840196527L;

    /**
     * 构造函数
     *
     * @param messages message parts, joined with spaces
     */
    public PwdException(String... messages) {
        // No cause is kept. Only the joined text survives.
        super(String.join(" ", messages));
    }
}
