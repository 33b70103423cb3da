package com.huawei.aamonitor.exception;

import java.text.MessageFormat;

/**
 * AAM 服务异常
 *
 */
public class AamServiceException extends Exception {
    private static final long serialVersionUID = -1958043711604731142L;

    /**
     * 构造函数
     *
     * @param message message
     */
    public AamServiceException(String message) {
        super(message);
    }

    /**
     * 构造函数
     *
     * @param pattern message pattern with {0} style placeholders
     * @param args arguments of the pattern
     */
    public AamServiceException(String pattern, Object... args) {
        // MessageFormat treats single quotes as quoting, so an apostrophe in the pattern must be
        // doubled to appear in the message.
        super(MessageFormat.format(pattern, args));
    }
}
