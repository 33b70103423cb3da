package com.huawei.talc.woodpecker.util;

import java.nio.file.Paths;

/**
 * FileLoadUtil 配置文件路径处理
 */
public final class FileLoadUtil {
    private FileLoadUtil() {
    }

    /**
     * @param path a file path
     * @return the path normalised ("." and ".." steps and a trailing separator removed), "" for null
     */
    public static String checkFilePath(String path) {
        // A null path gives "" rather than an exception. For example, "conf/./a/../b.xml"
        // normalises to "conf/b.xml".
        if (path == null) {
            return "";
        }
        return Paths.get(path).normalize().toString();
    }
}
