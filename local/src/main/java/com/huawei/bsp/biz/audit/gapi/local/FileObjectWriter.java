/*
 * Appends string records to a local data file in the format FileLoader reads back. The file is a
 * 4-byte version header, then each record as a 4-byte length and its UTF-8 bytes, and each batch
 * ends with a digest flag, a 4-byte length and an HMAC over the batch bytes. A writer holds an
 * exclusive lock on its current file. After 10000 records it closes that file, deletes the oldest
 * files to stay under the limit, and starts a new file named by the current time.
 */
package com.huawei.bsp.biz.audit.gapi.local;

import com.huawei.bsp.biz.common.util.FortifyUtil;
import com.huawei.bsp.encrypt.cbb.CipherException;
import com.huawei.bsp.encrypt.cbb.CipherManager;
import com.huawei.bsp.encrypt.cbb.CipherUtil;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;

class FileObjectWriter {
    private static final OssLog LOG = OssLogFactory.getLogger(FileObjectWriter.class);

    private static final int MAX_FILE_LIMIT = 100;

    private final File baseDir;

    /**
     * Records in the current file. It starts from the loaded count when resuming, so the 10000
     * rotation point counts the records already on disk.
     */
    private int currentCount = 0;

    private FileOutputStream outputStream;

    private FileChannel fileChannel;

    private FileLock fileLock;

    /**
     * byteCount and byteList hold the batch written since the last digest. flush and reset clear
     * them.
     */
    private int byteCount;

    private final List<byte[]> byteList = new ArrayList<>();

    /**
     * Opens the file in append mode, so the existing header and records are kept and new batches
     * follow them.
     */
    FileObjectWriter(File file, int loadedCount) throws IOException {
        this(file.getParentFile());
        this.outputStream = FileUtils.openOutputStream(file, true);
        RandomAccessFile raf = FortifyUtil.getRandomAccessFile(file.getCanonicalPath());
        this.fileChannel = raf.getChannel();
        this.fileLock = fileChannel.lock();
        this.currentCount = loadedCount;
    }

    private FileObjectWriter(File dir) {
        this.baseDir = dir;
    }

    /**
     * A new file gets its version header at once, before any record.
     */
    static FileObjectWriter createNewFileObject(File dir) throws IOException {
        FileObjectWriter newFileWriter = new FileObjectWriter(dir);
        File newFile = FileUtils.getFile(dir, String.valueOf(System.currentTimeMillis()));
        newFileWriter.outputStream = FileUtils.openOutputStream(newFile);
        RandomAccessFile raf = FortifyUtil.getRandomAccessFile(newFile.getCanonicalPath());
        newFileWriter.fileChannel = raf.getChannel();
        newFileWriter.fileLock = newFileWriter.fileChannel.lock();
        newFileWriter.addVersion();
        return newFileWriter;
    }

    /**
     * All logs are written before a single digest, so the whole list forms one batch when read
     * back. On any failure the streams are closed and false is returned, and the writer stays
     * closed afterwards.
     */
    boolean batchRecord(List<String> logList) {
        if (logList.isEmpty()) {
            return true;
        }
        try {
            for (String log : logList) {
                record(log.getBytes(StandardCharsets.UTF_8));
            }
            flush();
            if (currentCount >= 10000) {
                reset();
            }
            return true;
        } catch (Exception e) {
            close();
            LOG.error("record log failed", e);
            return false;
        }
    }

    /**
     * Releases the lock first, then the channel, then the stream.
     */
    void close() {
        Utils.closeResource(fileLock);
        Utils.closeResource(fileChannel);
        Utils.closeResource(outputStream);
    }

    private void record(byte[] data) throws IOException {
        outputStream.write(Utils.intToByteArray(data.length));
        outputStream.write(data);
        currentCount++;
        byteCount += data.length;
        byteList.add(data);
    }

    /**
     * The HMAC uses the same key name that FileLoader verifies with. Its 4-byte length prefix
     * matches the new-format read.
     */
    private void flush() throws IOException {
        outputStream.write(Utils.DIGEST_FLAG);
        try {
            byte[] result = CipherManager.getInstance()
                    .hmacByteV2(CipherUtil.decodePlainText(getRecordByte()), "datasign_local");
            outputStream.write(Utils.intToByteArray(result.length));
            outputStream.write(result);
        } catch (CipherException e) {
            throw new IOException("datasign encrypt failed.", e);
        }
        byteCount = 0;
        byteList.clear();
    }

    private void addVersion() throws IOException {
        outputStream.write(Utils.NEW_SUPPORT_VERSION);
    }

    /**
     * Closes the full file so its lock is released. Old files are pruned before the new file is
     * created, so the new file is never counted or deleted by that check.
     */
    private void reset() throws IOException {
        close();
        this.currentCount = 0;
        checkFileLimit();
        File newFile = FileUtils.getFile(baseDir, String.valueOf(System.currentTimeMillis()));
        this.outputStream = FileUtils.openOutputStream(newFile);
        RandomAccessFile raf = FortifyUtil.getRandomAccessFile(newFile.getCanonicalPath());
        this.fileChannel = raf.getChannel();
        this.fileLock = fileChannel.lock();
        addVersion();
        byteCount = 0;
        byteList.clear();
    }

    /**
     * Deletes the oldest names until fewer than 100 remain before the new file is added. For
     * example, with 103 files, indexes 0 to 3 are removed and 99 are left. Each deleted file's
     * index file is removed too.
     */
    private void checkFileLimit() {
        Collection<File> files = Utils.listDataFiles(baseDir);
        List<String> allFileName = files.stream().map(File::getName).sorted().filter(file -> !file.endsWith("index"))
                .collect(Collectors.toList());
        if (allFileName.size() >= MAX_FILE_LIMIT) {
            for (int i = 0; i <= allFileName.size() - MAX_FILE_LIMIT; i++) {
                File oldestFile = FileUtils.getFile(baseDir, allFileName.get(i));
                FileUtils.deleteQuietly(oldestFile);
                FileUtils.deleteQuietly(Utils.getIndexFile(oldestFile));
            }
        }
    }

    /**
     * Joins the batch records in write order into the exact bytes FileLoader rebuilds to verify
     * the digest.
     */
    private byte[] getRecordByte() {
        if (byteCount == 0 || byteList.isEmpty()) {
            return null;
        }
        int destPos = 0;
        byte[] result = new byte[byteCount];
        for (byte[] record : byteList) {
            System.arraycopy(record, 0, result, destPos, record.length);
            destPos += record.length;
        }
        return result;
    }
}
