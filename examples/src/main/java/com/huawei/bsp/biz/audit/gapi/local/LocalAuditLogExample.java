package com.huawei.bsp.biz.audit.gapi.local;

import com.huawei.bsp.encrypt.cbb.CipherException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * Writes two audit-log batches to a temporary folder, replays them, then flips one byte and shows
 * the digest check failing. Needs CIPHER_ROOT and APP_ROOT set.
 */
public final class LocalAuditLogExample {
    public static void main(String[] args) throws Exception {
        // The key management needs env.properties and master.ksf to exist, even empty, before the
        // writer is loaded.
        for (File f : new File[] {new File(System.getenv("APP_ROOT"), "envs/env.properties"),
                new File(System.getenv("CIPHER_ROOT"), "master/master.ksf")}) {
            f.getParentFile().mkdirs();
            f.createNewFile();
        }
        File dir = Files.createTempDirectory("audit-log").toFile();
        FileObjectWriter writer = FileLoader.loadWriter(dir);
        System.out.println("batch 1 written: " + writer.batchRecord(List.of("user admin login", "user admin add role")));
        System.out.println("batch 2 written: " + writer.batchRecord(List.of("user admin logout")));
        // The file is read only after the writer is closed.
        writer.close();
        File file = Utils.listDataFiles(dir).iterator().next();
        System.out.println("file " + file + ", " + file.length() + " bytes");
        replay(file);

        byte[] bytes = Files.readAllBytes(file.toPath());
        bytes[8] ^= 1; // first byte of the first record, after the header and its length
        Files.write(file.toPath(), bytes);
        try {
            replay(file);
        } catch (CipherException e) {
            System.out.println("after flipping one byte: " + e.getMessage());
        }
        FileUtils.deleteQuietly(dir);
        // The key management keeps a non-daemon refresh thread running.
        System.exit(0);
    }

    private static void replay(File file) throws IOException, CipherException {
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] version = FileLoader.readVersion(in);
            // The count passed is what follows the four-byte version. The consumer gets each batch
            // with the index of its first record.
            int count = FileLoader.readForConsume(in, file.length() - 4, file, (records, index) -> {
                for (int i = 0; i < records.size(); i++) {
                    System.out.println("  record " + (index + i) + ": " + records.get(i));
                }
            }, version);
            System.out.println("replayed " + count + " records");
        }
    }
}
