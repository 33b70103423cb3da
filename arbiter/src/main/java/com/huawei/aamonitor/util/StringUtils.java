package com.huawei.aamonitor.util;

/**
 * 字符串工具
 *
 */
public final class StringUtils {
    private StringUtils() {
    }

    /**
     * value, or the default when value is null or empty
     *
     * @param value value
     * @param defaultValue default
     * @return str
     */
    public static String getOrDefault(String value, String defaultValue) {
        // Whitespace-only text is not empty, so " " is returned, not the default.
        return value == null || value.isEmpty() ? defaultValue : value;
    }
}
