package com.huawei.aamonitor.util.file;

import com.huawei.aamonitor.util.EnvsUtil;

import java.io.File;
import java.io.IOException;

/**
 * 安全目录检查: a path is secure when its canonical form lies under the etcd root or the monitor
 * root.
 *
 */
public final class AAMSecureFileUtil {
    private AAMSecureFileUtil() {
    }

    /**
     * whether the path is in a secure directory
     *
     * @param path path
     * @return boolean
     */
    public static boolean isInSecureDir(String path) {
        return path != null && isInSecureDir(new File(path));
    }

    /**
     * whether the file, existing or not, is in a secure directory
     *
     * @param file file
     * @return boolean
     */
    public static boolean isInSecureDir(File file) {
        try {
            // The canonical form resolves ".." and symbolic links, so /opt/monitor/../etc does not
            // count as under /opt/monitor. It also works for a file that does not exist.
            String canonicalPath = file.getCanonicalPath();
            return isUnder(canonicalPath, EnvsUtil.getEtcdRoot()) || isUnder(canonicalPath, EnvsUtil.getMonitorRoot());
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside.
            return false;
        }
    }

    /**
     * whether a path read from configuration is in a secure directory; false for null
     *
     * @param path path
     * @return boolean
     */
    public static boolean isInSecureDirWithoutInput(String path) {
        return isInSecureDir(path);
    }

    private static boolean isUnder(String canonicalPath, String root) throws IOException {
        String canonicalRoot = new File(root).getCanonicalPath();
        // The separator keeps a sibling such as /opt/monitor2 from passing as under /opt/monitor.
        // The root itself counts as inside.
        return canonicalPath.equals(canonicalRoot) || canonicalPath.startsWith(canonicalRoot + File.separator);
    }
}
