/*
 * Stand-in for the key-management library (KMC), which no registry serves. Only the members that
 * this project calls are here. One random 32-byte key a domain is kept in the key-store file
 * (java.util.Properties text), made only while that file is empty; HMAC and encryption are done
 * with the JDK, the SM algorithms through Bouncy Castle. There is no hardware key device: hardware
 * mode always fails.
 */
package com.huawei.kmc.crypt;

import com.huawei.kmc.common.AppException;
import com.huawei.kmc.common.HmacAlgorithm;
import com.huawei.kmc.common.ILogger;
import com.huawei.kmc.common.SdpAlgorithm;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileLock;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoAPIEx {
    private static final int KEY_LEN = 32;

    private static final int VERSION = 1;

    private static final int KEY_ID = 1;

    private static final SecureRandom RANDOM = new SecureRandom();

    private static volatile ILogger jniLogger;

    private static volatile ILogger.LogLevel logLevel = ILogger.LogLevel.INFO;

    private byte[][] maskedKeys;

    private byte[] mask;

    private boolean sm;

    static {
        Security.addProvider(new BouncyCastleProvider());
    }

    public static void setJniLogger(ILogger logger) {
        jniLogger = logger;
    }

    public static void setLogLevel(ILogger.LogLevel level) {
        logLevel = level;
    }

    private static void log(ILogger.LogLevel level, String msg) {
        ILogger logger = jniLogger;
        if (logger == null || level.ordinal() > logLevel.ordinal()) {
            return;
        }
        if (level == ILogger.LogLevel.ERROR) {
            logger.error(msg);
        } else {
            logger.info(msg);
        }
    }

    /**
     * The callback serves the hardware mode only, which has no device here.
     */
    public void setHardCallBack(Object callback) {
    }

    public synchronized void initialize(Properties props) throws AppException {
        if (maskedKeys != null) {
            throw new AppException("Already initialized");
        }
        if ("1".equals(props.getProperty("enableHw"))) {
            log(ILogger.LogLevel.ERROR, "no hardware key device found");
            throw new AppException("no hardware key device found");
        }
        int domainCount;
        try {
            domainCount = Integer.parseInt(props.getProperty("domain_count"));
        } catch (NumberFormatException e) {
            throw new AppException("invalid domain_count");
        }
        Object symm = props.get("crypt_symmetric_algorithm");
        Object hmac = props.get("crypt_hamc_algorithm");
        boolean smSymm = Integer.valueOf(SdpAlgorithm.SM4_CTR.getSdpAlg()).equals(symm);
        if (smSymm != Integer.valueOf(HmacAlgorithm.HMAC_SM3.getSdpAlg()).equals(hmac)
                || (symm != null && !smSymm)) {
            throw new AppException("unsupported algorithm");
        }
        String primary = props.getProperty("primary_key_store_file");
        String standby = props.getProperty("standby_key_store_file");
        File store = primary != null && new File(primary).isFile() ? new File(primary)
                : standby != null && new File(standby).isFile() ? new File(standby) : null;
        if (store == null) {
            throw new AppException("key store file not found");
        }
        byte[][] keys = loadOrCreate(store, domainCount, props.getProperty("crypt_proc_sem_key", "0"));
        sm = smSymm;
        mask = new byte[KEY_LEN];
        RANDOM.nextBytes(mask);
        maskedKeys = new byte[domainCount][];
        for (int i = 0; i < domainCount; i++) {
            maskedKeys[i] = xor(keys[i], mask);
            Arrays.fill(keys[i], (byte) 0);
        }
        log(ILogger.LogLevel.INFO, "KMC initialized with " + store.getName() + ", " + domainCount + " domains");
    }

    private static byte[][] loadOrCreate(File store, int domainCount, String semKey) throws AppException {
        File lockFile = new File(System.getProperty("java.io.tmpdir"), "kmc_" + semKey + ".lock");
        try (RandomAccessFile lockRaf = new RandomAccessFile(lockFile, "rw");
             FileLock ignored = lockRaf.getChannel().lock()) {
            Properties keyStore = new Properties();
            try (InputStream in = new FileInputStream(store)) {
                keyStore.load(in);
            }
            byte[][] keys = new byte[domainCount][];
            boolean empty = store.length() == 0;
            for (int i = 0; i < domainCount; i++) {
                String value = keyStore.getProperty("domain." + i);
                if (value != null) {
                    keys[i] = Base64.getDecoder().decode(value);
                } else if (!empty) {
                    throw new AppException("key store file has no key for domain " + i);
                } else {
                    keys[i] = new byte[KEY_LEN];
                    RANDOM.nextBytes(keys[i]);
                    keyStore.setProperty("domain." + i, Base64.getEncoder().encodeToString(keys[i]));
                }
            }
            if (empty) {
                try (OutputStream out = new FileOutputStream(store)) {
                    keyStore.store(out, null);
                }
            }
            return keys;
        } catch (IOException | IllegalArgumentException e) {
            throw new AppException("bad key store file: " + e.getMessage());
        }
    }

    public synchronized void finalized() throws AppException {
        if (maskedKeys == null) {
            throw new AppException("Not initialized");
        }
        for (byte[] key : maskedKeys) {
            Arrays.fill(key, (byte) 0);
        }
        maskedKeys = null;
        log(ILogger.LogLevel.INFO, "KMC finalized");
    }

    /**
     * Masks the in-memory keys anew.
     */
    public synchronized void refreshMkMask() {
        if (maskedKeys == null) {
            return;
        }
        byte[] newMask = new byte[KEY_LEN];
        RANDOM.nextBytes(newMask);
        for (int i = 0; i < maskedKeys.length; i++) {
            byte[] key = xor(maskedKeys[i], mask);
            maskedKeys[i] = xor(key, newMask);
            Arrays.fill(key, (byte) 0);
        }
        mask = newMask;
    }

    public byte[] hmac(int domainId, byte[] data) throws AppException {
        byte[] key = key(domainId);
        try {
            Mac mac = Mac.getInstance(sm ? "HMACSM3" : "HmacSHA256");
            mac.init(new SecretKeySpec(key, "HMAC"));
            return mac.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new AppException("hmac failed: " + e.getMessage());
        } finally {
            Arrays.fill(key, (byte) 0);
        }
    }

    /**
     * Output: version (4 bytes), key id (4 bytes), IV, then the ciphertext.
     */
    public byte[] encrypt(int domainId, byte[] plain) throws AppException {
        byte[] iv = new byte[sm ? 16 : 12];
        RANDOM.nextBytes(iv);
        byte[] body = crypt(Cipher.ENCRYPT_MODE, domainId, iv, plain);
        return ByteBuffer.allocate(8 + iv.length + body.length).putInt(VERSION).putInt(KEY_ID).put(iv).put(body)
                .array();
    }

    public byte[] decrypt(int domainId, byte[] encrypted) throws AppException {
        int ivLen = sm ? 16 : 12;
        if (encrypted == null || encrypted.length < 8 + ivLen) {
            throw new AppException("invalid ciphertext");
        }
        ByteBuffer buffer = ByteBuffer.wrap(encrypted);
        if (buffer.getInt() != VERSION || buffer.getInt() != KEY_ID) {
            throw new AppException("unknown ciphertext version or key");
        }
        byte[] iv = Arrays.copyOfRange(encrypted, 8, 8 + ivLen);
        return crypt(Cipher.DECRYPT_MODE, domainId, iv, Arrays.copyOfRange(encrypted, 8 + ivLen, encrypted.length));
    }

    private byte[] crypt(int mode, int domainId, byte[] iv, byte[] data) throws AppException {
        byte[] key = key(domainId);
        try {
            Cipher cipher;
            if (sm) {
                cipher = Cipher.getInstance("SM4/CTR/NoPadding");
                cipher.init(mode, new SecretKeySpec(key, 0, 16, "SM4"), new IvParameterSpec(iv));
            } else {
                cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            }
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new AppException("crypt failed: " + e.getMessage());
        } finally {
            Arrays.fill(key, (byte) 0);
        }
    }

    private synchronized byte[] key(int domainId) throws AppException {
        if (maskedKeys == null) {
            throw new AppException("Not initialized");
        }
        if (domainId < 0 || domainId >= maskedKeys.length) {
            throw new AppException("invalid domain id " + domainId);
        }
        return xor(maskedKeys[domainId], mask);
    }

    private static byte[] xor(byte[] a, byte[] b) {
        byte[] out = new byte[a.length];
        for (int i = 0; i < a.length; i++) {
            out[i] = (byte) (a[i] ^ b[i]);
        }
        return out;
    }
}
