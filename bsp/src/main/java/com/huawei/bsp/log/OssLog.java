package com.huawei.bsp.log;

/**
 * The project's log interface. Messages take SLF4J style {} placeholders; a Throwable as the last
 * argument is logged with its stack trace.
 */
public interface OssLog {
    void error(String msg);

    void error(String format, Object... args);

    void warn(String msg);

    void warn(String format, Object... args);

    void info(String msg);

    void info(String format, Object... args);

    /**
     * debug and trace accept only a fixed message; they have no placeholder overloads.
     */
    void debug(String msg);

    void trace(String msg);
}
