package com.huawei.aamonitor.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 异常堆栈转字符串
 *
 */
public final class ExceptionStackLogger {
    private ExceptionStackLogger() {
    }

    /**
     * get the stack trace of an exception as text
     *
     * @param throwable exception
     * @return stack trace
     */
    public static String getCallStack(Throwable throwable) {
        StringWriter writer = new StringWriter();
        // A null throwable throws NullPointerException here. The text includes causes and
        // suppressed exceptions, as printStackTrace writes them.
        throwable.printStackTrace(new PrintWriter(writer, true));
        return writer.toString();
    }
}
