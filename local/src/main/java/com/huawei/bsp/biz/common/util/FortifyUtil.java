package com.huawei.bsp.biz.common.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * File access on canonical paths.
 */
public final class FortifyUtil {
    private FortifyUtil() {
    }

    /**
     * Opens the file read-write without truncating it, so its channel can take an exclusive lock.
     */
    public static RandomAccessFile getRandomAccessFile(String path) throws IOException {
        // Mode "rw" creates a missing file; the canonical path resolves ".", ".." and symbolic
        // links.
        return new RandomAccessFile(new File(path).getCanonicalFile(), "rw");
    }
}
