package com.huawei.aamonitor.util;

/**
 * 命令行工具输出
 *
 */
public final class SystemToolUtil {
    private SystemToolUtil() {
    }

    /**
     * print a progress line to the console
     *
     * @param message message
     */
    public static void println(String message) {
        // Writes to standard output, bypassing the application logger and its configuration.
        System.out.println(message);
    }
}
