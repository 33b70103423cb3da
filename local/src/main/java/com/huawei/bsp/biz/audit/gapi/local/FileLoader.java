/*
 * Reads a local data file back and verifies it, either to resume writing it or to pass its records
 * to a consumer. A file starts with a 4-byte version, followed by batches of length-prefixed
 * records, and each batch ends with a digest tag and an HMAC over that batch's bytes. loadWriter
 * picks the newest writable file. tryLoadExistingFile locks it and walks it through readForConsume
 * with no consumer. A writer resumes that file only when it verifies and holds from 1 to 9999
 * records. With a consumer, readForConsume instead hands each batch's records, from the stored
 * start index on, to the callback.
 */
package com.huawei.bsp.biz.audit.gapi.local;

import com.huawei.bsp.biz.common.util.FortifyUtil;
import com.huawei.bsp.encrypt.cbb.CipherException;
import com.huawei.bsp.encrypt.cbb.CipherManager;
import com.huawei.bsp.encrypt.cbb.CipherUtil;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;

class FileLoader {
    private static final OssLog LOG = OssLogFactory.getLogger(FileLoader.class);

    /**
     * Width in bytes of the version header, and also of every record length tag, digest tag and
     * new-format digest length prefix.
     */
    private static final int VERSION_LENGTH = 4;

    /**
     * Both a count of 0 and the -1 failure result from tryLoadExistingFile lead to a fresh file
     * instead of appending.
     */
    static FileObjectWriter loadWriter(File dir) throws IOException {
        // step1:文件是否存在
        Optional<File> file = getNewestFileName(dir);
        if (file.isPresent()) {
            // step2：加载文件，摘要校验
            int loadedCount = tryLoadExistingFile(file.get());
            if (loadedCount > 0) {
                return new FileObjectWriter(file.get(), loadedCount);
            }
        }
        return FileObjectWriter.createNewFileObject(dir);
    }

    private static int loadRecord(FileInputStream inputStream, long dataLength, File file)
            throws IOException, CipherException {
        return readForConsume(inputStream, dataLength, file, null, Utils.NEW_SUPPORT_VERSION);
    }

    /**
     * total starts as the byte count after the header and drops by every tag, record and digest
     * read, so the loop ends at the end of data. counter numbers the records read, and the method
     * returns the number reached.
     */
    static int readForConsume(FileInputStream inputStream, long dataLength, File file,
            FileObjectReader.RecordConsumer callback, byte[] fileVersion) throws IOException, CipherException {
        byte[] tagBuffer = new byte[VERSION_LENGTH];
        int counter = 0;
        long total = dataLength;
        int byteCount = 0;
        List<byte[]> byteList = new ArrayList<>();
        List<String> readData = new ArrayList<>();
        // A null callback makes startIndex Integer.MAX_VALUE, so no record is buffered, nothing is
        // consumed and the resend log below never fires.
        int startIndex = loadStartIndex(callback, file);
        while (total > 0) {
            try {
                // Every entry starts with a 4-byte tag that is either the digest flag or a record
                // length.
                if (inputStream.read(tagBuffer) != VERSION_LENGTH) {
                    throw new IOException("tag length is not enough");
                }
                total -= VERSION_LENGTH;
                if (Arrays.equals(tagBuffer, Utils.DIGEST_FLAG)) {
                    // The digest covers all record bytes since the previous digest. A failed check
                    // throws CipherException, which is not an IOException (tryLoadExistingFile
                    // catches the two separately), so it leaves this method.
                    int digestLength = readAndCheckDigest(inputStream, getRecordByte(byteList, byteCount), counter,
                            fileVersion);
                    // New-format digests carry a 4-byte length prefix that readAndCheckDigest
                    // leaves out of its returned length, so it is subtracted here.
                    if (Arrays.equals(Utils.NEW_SUPPORT_VERSION, fileVersion)) {
                        total -= VERSION_LENGTH;
                    }
                    byteList.clear();
                    byteCount = 0;
                    total -= digestLength;
                    // index is the number of records before the first buffered one. With
                    // startIndex 3 and a 5-record batch, the 4th and 5th records are buffered and
                    // index is 5 - 2 = 3.
                    consumer(callback, readData, counter > startIndex, counter - readData.size());
                } else {
                    byte[] record = readRecord(inputStream, tagBuffer, counter);
                    String recordString = Utils.byteToString(record);
                    total -= record.length;
                    counter++;
                    byteCount += record.length;
                    byteList.add(record);
                    // counter has already been incremented, so the first record is number 1 and is
                    // buffered only when startIndex is 0.
                    appendRecord(callback != null, readData, recordString, counter > startIndex);
                }
            } catch (IOException io) {
                LOG.warn("readForConsume failed. reason is {}", io.getMessage());
                consumer(callback, readData, counter > startIndex, counter - readData.size());
                break;
            }
        }
        if (counter > startIndex) {
            LOG.warn("reSend [{}] logs successful from file {}", counter, file.getCanonicalFile());
        }
        return counter;
    }

    /**
     * The index file's first 4 bytes give how many records were already handled, and those are
     * skipped. A missing index file or a short read starts from 0.
     */
    private static int loadStartIndex(FileObjectReader.RecordConsumer callback, File file) {
        if (callback == null) {
            return Integer.MAX_VALUE;
        }
        File indexFile = Utils.getIndexFile(file);
        if (!indexFile.exists()) {
            return 0;
        }
        byte[] result = new byte[VERSION_LENGTH];
        try (FileInputStream inputStream = FileUtils.openInputStream(indexFile)) {
            if (inputStream.read(result) != VERSION_LENGTH) {
                LOG.error("read index file record length not enough");
                return 0;
            }
        } catch (IOException e) {
            LOG.error("read index file failed.", e);
        }
        return Utils.byteArrayToInt(result);
    }

    /**
     * A record is buffered only when there is a consumer and the record lies past the start index.
     * More than 1000 buffered records throws IOException, which readForConsume treats as the end
     * of reading.
     */
    private static void appendRecord(boolean hasConsumer, List<String> readData, String record, boolean needConsume)
            throws IOException {
        if (hasConsumer && needConsume) {
            readData.add(record);
        } else {
            return;
        }
        if (readData.size() > 1000) {
            throw new IOException("tag length is not enough");
        }
    }

    /**
     * The list is cleared right after the call, so the consumer sees its contents only during
     * consume.
     */
    private static void consumer(FileObjectReader.RecordConsumer consumer, List<String> readData,
            boolean needConsume, int index) {
        if (consumer != null && needConsume) {
            consumer.consume(readData, index);
            readData.clear();
        }
    }

    /**
     * The tag is the record length. A length over the Utils limit, or fewer bytes than that
     * length, throws IOException instead of returning a partial record.
     */
    private static byte[] readRecord(FileInputStream inputStream, byte[] tagByte, int counter) throws IOException {
        int length = Utils.byteArrayToInt(tagByte);
        if (Utils.isTagLengthOverLimit(length)) {
            throw new IOException("record length is over limit, length is :" + length);
        }
        byte[] record = new byte[length];
        if (inputStream.read(record) != length) {
            throw new IOException("record length is not enough in count: " + counter);
        }
        return record;
    }

    /**
     * An old-format file has fixed-size digests with no prefix, and a new-format file has
     * length-prefixed ones. Any other version throws IOException.
     */
    private static int readAndCheckDigest(FileInputStream inputStream, byte[] recordByte, int counter,
            byte[] fileVersion) throws CipherException, IOException {
        if (Arrays.equals(Utils.OLD_SUPPORT_VERSION, fileVersion)) {
            return readAndCheckOldVersionDigest(inputStream, recordByte, counter);
        } else if (Arrays.equals(Utils.NEW_SUPPORT_VERSION, fileVersion)) {
            return readAndCheckNewVersionDigest(inputStream, recordByte, counter);
        }
        throw new IOException("file version is not correct");
    }

    /**
     * Reads a 4-byte digest length, checks it against the same limit as records, then reads
     * exactly that many digest bytes. Returns only the digest length, not the prefix.
     */
    private static int readAndCheckNewVersionDigest(FileInputStream inputStream, byte[] recordByte, int counter)
            throws CipherException, IOException {
        byte[] digestBuffer = new byte[VERSION_LENGTH];
        if (inputStream.read(digestBuffer) != VERSION_LENGTH) {
            throw new CipherException("digest length is not enough");
        }
        int digestLength = Utils.byteArrayToInt(digestBuffer);
        if (Utils.isTagLengthOverLimit(digestLength)) {
            throw new CipherException("digest length is over limit, length is :" + digestLength);
        }
        byte[] digestData = new byte[digestLength];
        if (inputStream.read(digestData) != digestLength) {
            throw new CipherException("digest length is not enough");
        }
        if (isPassCheckDigest(recordByte, digestData)) {
            return digestLength;
        }
        throw new CipherException("digest error in count:" + counter);
    }

    /**
     * If the fixed-length digest fails and Utils.isKmcMode() holds, 32 more bytes are read and
     * placed after the first digest bytes in a 136-byte buffer, which is checked again. A pass
     * then returns 136.
     */
    private static int readAndCheckOldVersionDigest(FileInputStream inputStream, byte[] recordByte, int counter)
            throws CipherException, IOException {
        int digestLength = Utils.getDigestLength();
        byte[] digestData = new byte[digestLength];
        if (inputStream.read(digestData) != digestLength) {
            throw new CipherException("digest length is not enough");
        }
        if (isPassCheckDigest(recordByte, digestData)) {
            return digestLength;
        }
        if (Utils.isKmcMode()) {
            digestLength = 136;
            byte[] kmcDigestData = new byte[digestLength];
            System.arraycopy(digestData, 0, kmcDigestData, 0, digestData.length);
            int diffDigestLength = 32;
            byte[] diffDigestData = new byte[diffDigestLength];
            if (inputStream.read(diffDigestData) != diffDigestLength) {
                throw new CipherException("digest length is not enough");
            }
            System.arraycopy(diffDigestData, 0, kmcDigestData, digestData.length, diffDigestData.length);
            if (isPassCheckDigest(recordByte, kmcDigestData)) {
                return digestLength;
            }
        }
        throw new CipherException("digest error in count:" + counter);
    }

    /**
     * A null recordByte, such as a digest tag with no records before it, throws. A CipherException
     * from the verify call is logged and counts as a failed check.
     */
    private static boolean isPassCheckDigest(byte[] recordByte, byte[] digestData) throws CipherException {
        if (recordByte == null) {
            throw new CipherException("recordByte is empty");
        }
        try {
            return CipherManager.getInstance()
                    .hmacVerifyV2(digestData, CipherUtil.decodePlainText(recordByte), "datasign_local");
        } catch (CipherException e) {
            LOG.error("digest exception", e.getClass().getName());
        }
        return false;
    }

    /**
     * Holds an exclusive lock on the file for the whole read. Returns the record count, or -1 for
     * a wrong version, 10000 or more records, or any failure. A digest failure also deletes the
     * file and its index file.
     */
    private static int tryLoadExistingFile(File file) {
        try (RandomAccessFile raf = FortifyUtil.getRandomAccessFile(file.getCanonicalPath());
                FileChannel fileChannel = raf.getChannel();
                FileLock fileLock = fileChannel.lock();
                FileInputStream inputStream = FileUtils.openInputStream(file)) {
            byte[] version = readVersion(inputStream);
            if (!Arrays.equals(Utils.NEW_SUPPORT_VERSION, version)) {
                LOG.warn("file version is not compatible");
                return -1;
            }
            // Data length leaves out the version header that readVersion has already consumed.
            long dataLength = file.length() - VERSION_LENGTH;
            int count = loadRecord(inputStream, dataLength, file);
            // 10000 is also the record count at which FileObjectWriter starts a new file.
            if (count >= 10000) {
                LOG.warn("exceed max total length");
                return -1;
            }
            return count;
        } catch (IOException e) {
            LOG.error("load file failed", e);
        } catch (CipherException e) {
            LOG.error("load exist file digest failed");
            FileUtils.deleteQuietly(file);
            FileUtils.deleteQuietly(Utils.getIndexFile(file));
        } catch (OverlappingFileLockException e) {
            LOG.error("get file lock failed , it is reading");
        }
        return -1;
    }

    /**
     * Returns an empty array on a short read or an IOException, which callers then compare against
     * the version constants.
     */
    static byte[] readVersion(FileInputStream inputStream) {
        try {
            byte[] version = new byte[VERSION_LENGTH];
            if (inputStream.read(version) == VERSION_LENGTH) {
                return version;
            }
            LOG.error("read version error");
            return new byte[0];
        } catch (IOException e) {
            LOG.error("read version failed", e);
            return new byte[0];
        }
    }

    /**
     * Names are sorted as strings and the last one is taken. Writers name files by
     * System.currentTimeMillis(), so for names with equal digit counts this is the latest. A
     * newest file that cannot be written gives empty, not an older file.
     */
    private static Optional<File> getNewestFileName(File dir) {
        try {
            Collection<File> files = Utils.listDataFiles(dir);
            List<String> allFileName = files.stream().map(File::getName).sorted().collect(Collectors.toList());
            if (!allFileName.isEmpty()) {
                File file = FileUtils.getFile(dir, allFileName.get(allFileName.size() - 1));
                return file.canWrite() ? Optional.of(file) : Optional.empty();
            }
        } catch (IllegalArgumentException e) {
            LOG.error("list file failed", e);
        }
        return Optional.empty();
    }

    /**
     * Joins the batch records in order into one array for the digest check, and returns null when
     * the batch is empty.
     */
    private static byte[] getRecordByte(List<byte[]> recordList, int byteCount) {
        if (byteCount == 0 || recordList.isEmpty()) {
            return null;
        }
        int destPos = 0;
        byte[] result = new byte[byteCount];
        for (byte[] record : recordList) {
            System.arraycopy(record, 0, result, destPos, record.length);
            destPos += record.length;
        }
        return result;
    }

}
