/*
 * Static pass-throughs to System.getenv and System.getProperty, each returning null for an absent
 * name.
 */
package com.huawei.bsp.deploy.util;

/**
 * Reads environment variables and system properties.
 */
public final class SystemUtil {
    private SystemUtil() {
    }

    public static String getenv(String name) {
        return System.getenv(name);
    }

    public static String getProperty(String name) {
        return System.getProperty(name);
    }
}
