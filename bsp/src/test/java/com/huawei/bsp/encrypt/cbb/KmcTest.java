/*
 * Tests key management through CipherManager and CipherUtil against a key store under CIPHER_ROOT
 * and an env.properties under APP_ROOT. The setup empties both files and hooks a capturing
 * appender onto the KmcLogger logger, so tests can check log lines. Each test then drives the
 * shared static init state through signing, encryption, reset and env-driven mode switches. Later
 * tests rely on keys created by earlier ones, and a test that disturbs the store puts it back
 * before it ends.
 */
package com.huawei.bsp.encrypt.cbb;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.bsp.encrypt.cbb.impl.CipherManager1;
import com.huawei.bsp.log.KmcLogger;
import com.huawei.kmc.common.AppException;
import com.huawei.kmc.crypt.CryptoAPIEx;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Key management through CipherUtil and CipherManager on key stores under target/cipher. The
 * methods share CipherUtil's static state, so they run in order.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class KmcTest {
    /**
     * Read once at class load; if CIPHER_ROOT is unset, new File(null) throws and the whole class
     * fails to initialise.
     */
    private static final File CIPHER_ROOT = new File(System.getenv("CIPHER_ROOT"));

    private static final File MASTER = new File(CIPHER_ROOT, "master/master.ksf");

    private static final File ENV = new File(System.getenv("APP_ROOT"), "envs/env.properties");

    /**
     * One fixed input for every HMAC, so MACs from different tests and restarts can be compared
     * byte for byte.
     */
    private static final char[] TEXT = "audit record".toCharArray();

    /**
     * A copy-on-write list lets the appender add lines from any logging thread while a test
     * streams over it.
     */
    private static final List<String> KMC_LOG = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void keyStore() throws Exception {
        Files.createDirectories(MASTER.getParentFile().toPath());
        // Removes any leftover store at the KMS path, so the soft store under master/ is the only
        // one present when KMC first initialises.
        Files.deleteIfExists(new File(CIPHER_ROOT, "kms/master/master.ksf").toPath());
        // An empty master file makes KMC create new keys on first use; test 3 rewrites it the same
        // way to force new keys.
        Files.write(MASTER.toPath(), new byte[0]);
        // Starts with an empty env file, so no cipher type is set; test 1 asserts getCipherType is
        // null.
        writeEnv("");
        AbstractAppender appender = new AbstractAppender("capture", null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) {
                KMC_LOG.add(event.getMessage().getFormattedMessage());
            }
        };
        // Log4j does not deliver events to an appender that has not been started, so start must
        // come before the appender is attached.
        appender.start();
        ((Logger) LogManager.getLogger(KmcLogger.class)).addAppender(appender);
    }

    /**
     * Rewrites the env file and pushes its modification time at least two seconds past both the
     * old value and now. Example: old mtime 1000 and clock 1500 give 3500. Each rewrite therefore
     * carries a strictly later timestamp, even when two writes land within the same clock tick.
     */
    private static void writeEnv(String text) throws Exception {
        Files.createDirectories(ENV.getParentFile().toPath());
        long before = ENV.lastModified();
        Files.write(ENV.toPath(), text.getBytes(StandardCharsets.UTF_8));
        ENV.setLastModified(Math.max(before, System.currentTimeMillis()) + 2000);
    }

    private static byte[] hmac() throws CipherException {
        return CipherManager.getInstance().hmacByteV2(TEXT, "datasign_local");
    }

    @Test
    @Order(1)
    void signsAndVerifiesUnderKeyNameWithKeysCreatedInTheStore() throws Exception {
        // The first call on the empty store both initialises KMC and creates the key.
        byte[] mac = hmac();
        assertEquals(32, mac.length);
        // Verification with the key name in upper case passes, so key names are matched without
        // regard to case.
        assertTrue(CipherManager.getInstance().hmacVerifyV2(mac, TEXT, "DATASIGN_LOCAL"));
        assertFalse(CipherManager.getInstance().hmacVerifyV2(mac, "other".toCharArray(), "datasign_local"));
        assertFalse(CipherManager.getInstance().hmacVerifyV2(mac, TEXT, "auditsign_local"));
        // The captured log is passed as the failure message, so a failed assertion shows what KMC
        // did log.
        assertTrue(KMC_LOG.stream().anyMatch(line -> line.startsWith("KMC initialized")), KMC_LOG.toString());
        assertEquals(null, CipherUtil.getCipherType());

        // a restart on a fresh library instance reads the same keys
        CipherManager1.setKmcApiInstance(new CryptoAPIEx());
        CipherUtil.setIsInitKmc(false);
        assertArrayEquals(mac, hmac());
    }

    @Test
    @Order(2)
    void decryptsOnlyUnderTheKeyNameItWasEncryptedWith() throws Exception {
        byte[] plain = "secret".getBytes(StandardCharsets.UTF_8);
        byte[] encrypted = CipherManager.getInstance().encryptByteV2(plain, "common_shared");
        assertArrayEquals(plain, CipherManager.getInstance().decryptByteV2(encrypted, "common_shared"));
        // Decrypting under a different key name must fail with CipherException rather than return
        // wrong bytes.
        assertThrows(CipherException.class, () -> CipherManager.getInstance().decryptByteV2(encrypted, "redis_local"));
    }

    @Test
    @Order(3)
    void resetReinitialisesWhenTheKeyStoreChanged() throws Exception {
        byte[] before = hmac();
        // Resetting against an unchanged store keeps the same keys, so the MAC is unchanged.
        CipherUtil.resetKmc(CipherManager1.getKmcApiInstance());
        assertArrayEquals(before, hmac());

        // Emptying the master file again makes the next reset build a new key store, so the MAC
        // differs. The thread count is taken after this write and before the reset.
        Files.write(MASTER.toPath(), new byte[0]);
        int threads = Thread.activeCount();
        CipherUtil.resetKmc(CipherManager1.getKmcApiInstance());
        assertFalse(java.util.Arrays.equals(before, hmac()));
        // the hourly mask refresh keeps its one thread across re-initialisations
        assertEquals(threads, Thread.activeCount());
    }

    @Test
    @Order(4)
    void smCompatibleModeAndHardwareFallBackToTheSoftKeyStore() throws Exception {
        // SMCompatible mode with the default store still signs with the soft keys, and the cipher
        // type is now read from the new env file.
        writeEnv("CIPHER_TYPE=SMCompatible\nKEYSTORE_MODE=DEFAULT\n");
        byte[] soft = hmac();
        assertEquals("SMCompatible", CipherUtil.getCipherType());

        File hardware = new File(CIPHER_ROOT, "kms/master/master.ksf");
        Files.createDirectories(hardware.getParentFile().toPath());
        // An empty store at the KMS path plus KEYSTORE_MODE=KMS still yields the soft-store MAC.
        // The KMS file also stays at zero bytes, so it was never written.
        Files.write(hardware.toPath(), new byte[0]);
        writeEnv("CIPHER_TYPE=SMCompatible\nKEYSTORE_MODE=KMS\n");
        assertArrayEquals(soft, hmac());
        assertEquals(0, hardware.length());
        Files.delete(hardware.toPath());
    }

    @Test
    @Order(5)
    void missingKeyStoreOrUnknownKeyIsRefused() throws Exception {
        // An unknown key name is refused rather than created on demand.
        assertThrows(CipherException.class, () -> CipherManager.getInstance().hmacByteV2(TEXT, "no_such_key"));
        File moved = new File(CIPHER_ROOT, "moved.ksf");
        Files.move(MASTER.toPath(), moved.toPath());
        try {
            // The flag is cleared and the env rewritten so that initKmc actually runs against the
            // moved-away store.
            CipherUtil.setIsInitKmc(false);
            writeEnv("");
            AppException ex = assertThrows(AppException.class,
                () -> CipherUtil.initKmc(CipherManager1.getKmcApiInstance()));
            assertEquals("kmc master key not exists.", ex.getMessage());
        } finally {
            // Restoring in finally keeps later tests working even if the assertion fails; the
            // final hmac proves KMC initialises again.
            Files.move(moved.toPath(), MASTER.toPath());
        }
        assertEquals(32, hmac().length);
    }

    @Test
    @Order(6)
    void cipherModeAndTenantFromEnvProperties() throws Exception {
        // CIPHER_MODE=KMC selects mode 2 and TENANT_NAME supplies the tenant.
        writeEnv("CIPHER_MODE=KMC\nTENANT_NAME=tenant1\n");
        assertTrue(CipherUtil.isKmc2Mode());
        assertEquals("tenant1", CipherUtil.getTenantName());
        assertFalse(CipherUtil.isNotKmcMode());

        writeEnv("CIPHER_MODE=PLAIN\n");
        File flag = new File(CIPHER_ROOT, "cloudsop_cipher_mode.flag");
        // With CIPHER_MODE=PLAIN, isKmc1Mode holds, while isNotKmcMode turns true only once the
        // flag file exists under CIPHER_ROOT.
        assertTrue(CipherUtil.isKmc1Mode());
        assertFalse(CipherUtil.isNotKmcMode());
        Files.write(flag.toPath(), new byte[0]);
        try {
            assertTrue(CipherUtil.isNotKmcMode());
        } finally {
            Files.delete(flag.toPath());
        }
    }
}
