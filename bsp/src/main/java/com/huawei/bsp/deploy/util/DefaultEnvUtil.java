/*
 * Reads the deploy root from the variable named by Env.APP_ROOT; null when it is unset.
 */
package com.huawei.bsp.deploy.util;

import com.huawei.bsp.deploy.constanst.FwConstanst.Env;

/**
 * Roots of the deploy layout.
 */
public final class DefaultEnvUtil {
    private DefaultEnvUtil() {
    }

    public static String getAppRoot() {
        return SystemUtil.getenv(Env.APP_ROOT);
    }
}
