package com.huawei.bsp.util;

/**
 * Escapes output text against script injection.
 */
public final class StringEscapeUtils {
    private StringEscapeUtils() {
    }

    /**
     * Replaces {@code <} and {@code >} by {@code &lt;} and {@code &gt;}; null stays null.
     */
    public static String escapeAngleBrackets(String str) {
        if (str == null) {
            return null;
        }
        // Quotes and ampersands pass through, e.g. "a&b<" becomes "a&b&lt;".
        return str.replace("<", "&lt;").replace(">", "&gt;");
    }
}
