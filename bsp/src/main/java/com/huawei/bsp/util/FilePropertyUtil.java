package com.huawei.bsp.util;

import java.io.File;

/**
 * File attributes.
 */
public final class FilePropertyUtil {
    private FilePropertyUtil() {
    }

    /**
     * The last modification time, 0 for a missing file.
     */
    public static long getFilelastModifiedTime(File file) {
        // Also returns 0 on an I/O error; a null file throws.
        return file.lastModified();
    }
}
