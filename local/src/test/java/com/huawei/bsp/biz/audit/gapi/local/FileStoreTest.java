/*
 * Writes record batches through FileLoader.loadWriter and replays data files with readVersion and
 * readForConsume. The tests assert 0-based record positions, one file resumed across writers,
 * rollover at 10000 records with pruning to 100 data files, replay from a stored index, failure
 * after a changed byte, and the header-only file left by an empty batch. Each test runs in its own
 * temporary directory.
 */
package com.huawei.bsp.biz.audit.gapi.local;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.bsp.encrypt.cbb.CipherException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileStoreTest {
    @TempDir
    File dir;

    @BeforeAll
    static void keyStore() throws IOException {
        // createNewFile leaves a file that already exists untouched, so reruns keep whatever these
        // files hold.
        for (File f : new File[] {new File(System.getenv("APP_ROOT"), "envs/env.properties"),
                new File(System.getenv("CIPHER_ROOT"), "master/master.ksf")}) {
            f.getParentFile().mkdirs();
            f.createNewFile();
        }
    }

    private static void write(File dir, List<String> batch) throws IOException {
        FileObjectWriter writer = FileLoader.loadWriter(dir);
        assertTrue(writer.batchRecord(batch));
        writer.close();
    }

    private File onlyFile() {
        List<File> files = new ArrayList<>(Utils.listDataFiles(dir));
        assertEquals(1, files.size());
        return files.get(0);
    }

    /** Replays the file from its index file; returns "index:record" entries. */
    private static List<String> replay(File file) throws IOException, CipherException {
        List<String> got = new ArrayList<>();
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] version = FileLoader.readVersion(in);
            // The version header is 4 bytes, so length minus 4 is the rest of the file. Each
            // record is keyed by the batch's first position plus its offset: index 2 and offset 1
            // gives "3:...".
            FileLoader.readForConsume(in, file.length() - 4, file, (records, index) -> {
                for (int i = 0; i < records.size(); i++) {
                    got.add(index + i + ":" + records.get(i));
                }
            }, version);
        }
        return got;
    }

    @Test
    void writesAndResumesSameFile() throws Exception {
        write(dir, List.of("a", "b"));
        File file = onlyFile();
        write(dir, List.of("c", "\u5ba1\u8ba1"));
        // The second writer appends to the same file instead of opening a new one, so positions
        // continue at 2 and 3.
        assertEquals(file, onlyFile());
        assertEquals(List.of("0:a", "1:b", "2:c", "3:\u5ba1\u8ba1"), replay(file));
    }

    @Test
    void rollsOverAt10000AndPrunesTo100Files() throws Exception {
        // 100 older data files, each with an index, plus the 10000 records that fill one file and
        // open another make 102. The two oldest must then go together with their indexes.
        for (int i = 0; i < 100; i++) {
            File old = new File(dir, String.valueOf(1000000000000L + i));
            assertTrue(old.createNewFile());
            assertTrue(Utils.getIndexFile(old).createNewFile());
        }
        List<String> batch = Collections.nCopies(10000, "x");
        FileObjectWriter writer = FileLoader.loadWriter(dir);
        assertTrue(writer.batchRecord(batch));
        writer.close();
        List<File> files = new ArrayList<>(Utils.listDataFiles(dir));
        // Natural File order compares paths, and every name has 13 digits, so this is time order.
        // That puts the 98 kept old files first, the full file at 98, and the header-only new file
        // at 99.
        files.sort(null);
        assertEquals(100, files.size());
        assertFalse(new File(dir, "1000000000000").exists() || new File(dir, "1000000000000index").exists());
        assertFalse(new File(dir, "1000000000001").exists() || new File(dir, "1000000000001index").exists());
        assertTrue(new File(dir, "1000000000002index").exists());
        try (FileInputStream in = new FileInputStream(files.get(98))) {
            FileLoader.readVersion(in);
            assertEquals(10000, FileLoader.readForConsume(in, files.get(98).length() - 4, files.get(98), null,
                    Utils.NEW_SUPPORT_VERSION));
        }
        assertEquals(4, files.get(99).length());
    }

    @Test
    void replaysFromStoredIndex() throws Exception {
        write(dir, List.of("a", "b", "c"));
        write(dir, List.of("d", "e"));
        File file = onlyFile();
        // Four big-endian bytes of 2 make replay start at the third record, spanning both batches.
        Files.write(Utils.getIndexFile(file).toPath(), Utils.intToByteArray(2));
        assertEquals(List.of("2:c", "3:d", "4:e"), replay(file));
    }

    @Test
    void tamperedByteFailsCheckAndLoadWriterStartsNewFile() throws Exception {
        write(dir, List.of("a", "b"));
        File file = onlyFile();
        Files.write(Utils.getIndexFile(file).toPath(), Utils.intToByteArray(0));
        byte[] bytes = Files.readAllBytes(file.toPath());
        // header(4) + length(4) + "a"
        bytes[8] ^= 1;
        // The low bit of "a" is flipped, so the stored check no longer matches and replay must
        // throw.
        Files.write(file.toPath(), bytes);
        assertThrows(CipherException.class, () -> replay(file));
        // Data files are named by creation time in milliseconds, and the pause keeps the new
        // file's name apart from the damaged one.
        Thread.sleep(2);
        write(dir, List.of("c"));
        // Loading the writer is expected to delete the damaged file and its index rather than
        // append to them.
        assertFalse(file.exists() || Utils.getIndexFile(file).exists());
        assertEquals(List.of("0:c"), replay(onlyFile()));
    }

    @Test
    void emptyBatchWritesNothing() throws Exception {
        write(dir, List.of());
        // Even with no records, the writer leaves the file holding just the 4-byte ALF2 header.
        assertArrayEquals(Utils.NEW_SUPPORT_VERSION, Files.readAllBytes(onlyFile().toPath()));
    }
}
