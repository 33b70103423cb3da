package com.huawei.aamonitor.cert.util;

import com.huawei.aamonitor.util.EnvsUtil;

import java.io.File;

/**
 * 证书目录
 *
 */
public final class CertPathUtil {
    private CertPathUtil() {
    }

    /**
     * CA folder, ca under the etcd root
     *
     * @return path
     */
    public static String getCaFolder() {
        // Read from EnvsUtil on every call, so the result follows the current etcd root.
        return EnvsUtil.getEtcdRoot() + File.separator + "ca";
    }

    /**
     * SSL folder, ssl under the etcd root
     *
     * @return path
     */
    public static String getSslFolder() {
        return EnvsUtil.getEtcdRoot() + File.separator + "ssl";
    }

    /**
     * temporary folder for the scripts, tmp under the monitor root
     *
     * @return path
     */
    public static String getTmpFolder() {
        // Under the monitor root, not the etcd root.
        return EnvsUtil.getMonitorRoot() + File.separator + "tmp";
    }
}
