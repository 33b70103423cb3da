package com.huawei.bsp.biz.audit.gapi.local;

import com.huawei.bsp.encrypt.cbb.CipherException;
import com.huawei.bsp.encrypt.cbb.CipherUtil;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.regex.Pattern;

/**
 * File layout shared by FileObjectWriter and FileLoader.
 */
final class Utils {
    /**
     * Closes a batch; as a length it is -1, which no record can have.
     */
    static final byte[] DIGEST_FLAG = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};

    /**
     * Header of files whose digests carry a 4-byte length.
     */
    static final byte[] NEW_SUPPORT_VERSION = {'A', 'L', 'F', '2'};

    /**
     * Header of files whose digests have a fixed length.
     */
    static final byte[] OLD_SUPPORT_VERSION = {'A', 'L', 'F', '1'};

    private static final OssLog LOG = OssLogFactory.getLogger(Utils.class);

    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes; any stored record length above this fails
     * isTagLengthOverLimit.
     */
    private static final int MAX_RECORD_LENGTH = 10 * 1024 * 1024;

    private static final int DIGEST_LENGTH = 64;

    private static final int KMC_DIGEST_LENGTH = 104;

    /**
     * The suffix is appended with no separator, so data file "1000" has index file "1000index".
     */
    private static final String INDEX_SUFFIX = "index";

    /**
     * Data files are named by their creation time in milliseconds.
     */
    private static final Pattern DATA_FILE_NAME = Pattern.compile("\\d+");

    private Utils() {
    }

    /**
     * Big-endian, the inverse of byteArrayToInt.
     */
    static byte[] intToByteArray(int value) {
        // ByteBuffer is big-endian by default: 2 gives {0, 0, 0, 2}.
        return ByteBuffer.allocate(Integer.BYTES).putInt(value).array();
    }

    /**
     * Reads the first 4 bytes big-endian.
     */
    static int byteArrayToInt(byte[] bytes) {
        // Fewer than 4 bytes throws IndexOutOfBoundsException; bytes after the fourth are ignored.
        return ByteBuffer.wrap(bytes, 0, Integer.BYTES).getInt();
    }

    static String byteToString(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    static boolean isTagLengthOverLimit(int length) {
        // A negative length also counts as over the limit, including the -1 that DIGEST_FLAG reads
        // as.
        return length < 0 || length > MAX_RECORD_LENGTH;
    }

    /**
     * Fixed digest length of old-version files.
     */
    static int getDigestLength() throws CipherException {
        return isKmcMode() ? KMC_DIGEST_LENGTH : DIGEST_LENGTH;
    }

    static boolean isKmcMode() throws CipherException {
        // This may throw CipherException, so every digest-length lookup can throw as well.
        return !CipherUtil.isNotKmcMode();
    }

    /**
     * Null-safe; a failure to close is only logged.
     */
    static void closeResource(AutoCloseable resource) {
        if (resource == null) {
            return;
        }
        try {
            resource.close();
        } catch (Exception e) {
            LOG.debug("close resource failed, reason is " + e.getClass().getName());
        }
    }

    /**
     * Data files directly in dir, without index files; empty when dir cannot be listed.
     */
    static Collection<File> listDataFiles(File dir) {
        // listFiles returns null when dir is not a directory or cannot be read.
        File[] files = dir.listFiles(file -> file.isFile() && DATA_FILE_NAME.matcher(file.getName()).matches());
        return files == null ? Collections.emptyList() : Arrays.asList(files);
    }

    static File getIndexFile(File dataFile) {
        return new File(dataFile.getParentFile(), dataFile.getName() + INDEX_SUFFIX);
    }
}
