package com.huawei.aamonitor.util.file;

import com.huawei.aamonitor.exception.FileException;
import com.huawei.aamonitor.util.ExceptionStackLogger;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;

/**
 * 文件操作工具
 *
 */
public final class AAMFileUtil {
    private AAMFileUtil() {
    }

    /**
     * whether the file exists
     *
     * @param file file
     * @return boolean
     */
    public static boolean exists(File file) {
        // Null gives false instead of throwing.
        return file != null && file.exists();
    }

    /**
     * whether the path exists
     *
     * @param path path
     * @return boolean
     */
    public static boolean exists(String path) {
        // Null gives false; an empty path also gives false, since it names no file.
        return path != null && new File(path).exists();
    }

    /**
     * write a text file, creating its directory if missing
     *
     * @param dir directory
     * @param fileName file name
     * @param content content
     * @throws FileException ex
     */
    public static void writeStringToFile(String dir, String fileName, String content) throws FileException {
        try {
            // commons-io creates missing parent directories and overwrites an existing file. The
            // content is written as UTF-8.
            FileUtils.writeStringToFile(new File(dir, fileName), content, StandardCharsets.UTF_8);
        } catch (IOException e) {
            // The whole stack trace goes into the exception, not only the message.
            throw new FileException("write file failed,", ExceptionStackLogger.getCallStack(e));
        }
    }

    /**
     * delete a file or a directory with its content; a missing path is no error
     *
     * @param path path
     * @throws FileException ex
     */
    public static void delete(String path) throws FileException {
        File file = new File(path);
        // A missing path returns quietly, so deleting twice is not an error. A broken symbolic
        // link also reports missing and is left in place.
        if (!file.exists()) {
            return;
        }
        try {
            // Directories are removed with all their content.
            FileUtils.forceDelete(file);
        } catch (IOException e) {
            throw new FileException("delete file failed,", ExceptionStackLogger.getCallStack(e));
        }
    }

    /**
     * canonical path
     *
     * @param path path
     * @return canonical path, or null on failure
     */
    public static String getCanonicalPath(String path) {
        if (path == null) {
            return null;
        }
        try {
            return new File(path).getCanonicalPath();
        } catch (IOException e) {
            // An I/O failure yields null, like a null path, so callers cannot tell the two apart.
            return null;
        }
    }

    /**
     * copy a file
     *
     * @param src source file
     * @param dest destination file
     * @throws FileException ex
     */
    public static void copyFile(String src, String dest) throws FileException {
        try {
            // Overwrites an existing destination, creates its parent directories and keeps the
            // source's modification date.
            FileUtils.copyFile(new File(src), new File(dest));
        } catch (IOException e) {
            throw new FileException("copy file failed,", ExceptionStackLogger.getCallStack(e));
        }
    }

    /**
     * copy a directory with its content
     *
     * @param srcDir source directory
     * @param destDir destination directory
     * @throws FileException ex
     */
    public static void copyDirectory(String srcDir, String destDir) throws FileException {
        try {
            // Merges into an existing destination: files of the same name are overwritten, files
            // only in the destination remain.
            FileUtils.copyDirectory(new File(srcDir), new File(destDir));
        } catch (IOException e) {
            throw new FileException("copy directory failed,", ExceptionStackLogger.getCallStack(e));
        }
    }
}
