package com.huawei.aamonitor.util;

import com.huawei.bsp.deploy.util.DefaultEnvUtil;
import com.huawei.bsp.deploy.util.SystemUtil;

import java.io.File;

/**
 * 环境变量工具: the etcd and monitor roots come from the environment variables ETCD_ROOT and
 * MONITOR_ROOT; unset, they are "etcd" and "monitor" under APP_ROOT (or the working directory).
 *
 */
public final class EnvsUtil {
    private EnvsUtil() {
    }

    /**
     * etcd root
     *
     * @return path
     */
    public static String getEtcdRoot() {
        return getRoot("ETCD_ROOT", "etcd");
    }

    /**
     * monitor root
     *
     * @return path
     */
    public static String getMonitorRoot() {
        return getRoot("MONITOR_ROOT", "monitor");
    }

    private static String getRoot(String envName, String defaultFolder) {
        String root = SystemUtil.getenv(envName);
        // An empty variable counts as unset, so a blank ETCD_ROOT still falls back to the default
        // folder.
        if (root != null && !root.isEmpty()) {
            return root;
        }
        String appRoot = DefaultEnvUtil.getAppRoot();
        // An empty app root also falls back, here to the working directory. Example: MONITOR_ROOT
        // unset and app root /opt/app give /opt/app/monitor.
        String base = appRoot == null || appRoot.isEmpty() ? System.getProperty("user.dir") : appRoot;
        return base + File.separator + defaultFolder;
    }
}
