package com.huawei.aamonitor.exception;

/**
 * 文件操作异常
 *
 */
public class FileException extends Exception {
    private static final long serialVersionUID = 2170466398124837563L;

    /**
     * 构造函数
     *
     * @param messages message parts, joined with spaces
     */
    public FileException(String... messages) {
        // Parts are joined with single spaces. No parts gives an empty message.
        super(String.join(" ", messages));
    }
}
