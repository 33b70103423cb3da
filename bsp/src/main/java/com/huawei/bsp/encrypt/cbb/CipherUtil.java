/*
 * Static helpers around a CryptoAPIEx instance: they turn plaintext into UTF-8 bytes zero-padded
 * to 16, turn ciphertext bytes into uppercase hex and back, and map key names to domain IDs. They
 * also pick one of three key-store attribute sets from CIPHER_TYPE and KEYSTORE_MODE in
 * env.properties and initialise or re-initialise the library with it. Two file modification times
 * gate the reloads of env.properties and domain_mapping.json, both checked again under
 * RELOAD_LOCK, while initKmc runs under CipherManager1's write lock. Call order matters:
 * getTenantName needs a prior isKmc2Mode, and resetKmc acts only after a successful initKmc, whose
 * recorded key-store MD5s it compares.
 */
package com.huawei.bsp.encrypt.cbb;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.bsp.deploy.constanst.FwConstanst.Env;
import com.huawei.bsp.encrypt.cbb.impl.CipherManager1;
import com.huawei.bsp.encrypt.cbb.impl.KeyManagerUtil;
import com.huawei.bsp.log.KmcLogger;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.bsp.util.FilePropertyUtil;
import com.huawei.kmc.common.AppException;
import com.huawei.kmc.common.HmacAlgorithm;
import com.huawei.kmc.common.ILogger;
import com.huawei.kmc.common.InnerHashAlgorithm;
import com.huawei.kmc.common.InnerHmacAlgorithm;
import com.huawei.kmc.common.InnerKdfAlgorithm;
import com.huawei.kmc.common.InnerSymmAlgorithm;
import com.huawei.kmc.common.SdpAlgorithm;
import com.huawei.kmc.crypt.CryptoAPIEx;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.regex.Pattern;

import org.apache.commons.codec.digest.DigestUtils;

public final class CipherUtil {
    private static final OssLog LOGGER = OssLogFactory.getLogger(CipherUtil.class);

    /**
     * Uppercase table indexed by nibble value: encodeEncryptedText writes digit n from index n,
     * and the char decoder returns the index of a match, so only '0'-'9' and 'A'-'F' decode.
     */
    private static final char[] HEX_DIGITS = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C',
            'D', 'E', 'F'};

    private static final String PLAIN_ENCODING = "UTF-8";

    /**
     * Set by a successful initKmc and cleared by resetKsf or setIsInitKmc(false); while it is
     * false, initKmc never takes its early return.
     */
    private static volatile boolean isinitKmc = false;

    /**
     * Cached result of isKmc2Mode; it reads true until env.properties has been read once.
     */
    private static volatile boolean kmcMode = true;

    private static final int KMC_SEM_KEY = 1111;

    private static final String KMC_SEM_STR_KEY = "1111";

    /**
     * Read once from the process environment, and every key-store and mapping path below is built
     * from it; checkKsfFileExists refuses to go on when it is unset or empty.
     */
    private static final String CIPHER_ROOT = System.getenv("CIPHER_ROOT");

    private static final String MASTER_FILE = CIPHER_ROOT + File.separator + "master" + File.separator + "master.ksf";

    private static final String STANDBY_FILE = CIPHER_ROOT + File.separator + "standby" + File.separator + "standby.ksf";

    private static final String HARDWARE_MASTER_FILE = CIPHER_ROOT + File.separator + "kms" + File.separator + "master"
            + File.separator + "master.ksf";

    private static final String HARDWARE_STANDBY_FILE = CIPHER_ROOT + File.separator + "kms" + File.separator + "standby"
            + File.separator + "standby.ksf";

    private static final String KMC_FLAG = "KMC";

    /**
     * Guards the reloads in isKmc2Mode and getRomoteDomainId, so a reload of the env file and one
     * of the mapping file never run at the same time.
     */
    private static final Object RELOAD_LOCK = new Object();

    private static final File SECRET_FILE = new File(MASTER_FILE);

    private static final File STANDBY_SECRET_FILE = new File(STANDBY_FILE);

    private static final File HARDWARE_SECRET_FILE = new File(HARDWARE_MASTER_FILE);

    private static final File HARDWARE_STANDBY_SECRET_FILE = new File(HARDWARE_STANDBY_FILE);

    private static final String DOMAIN_ID_FILE_PATH = CIPHER_ROOT + File.separator + "domain_mapping.json";

    private static final File REMOTE_DOMAIN_ID_FILE = new File(DOMAIN_ID_FILE_PATH);

    /**
     * env.properties under the APP_ROOT directory; isKmc2Mode and initKmc both read it, and its
     * modification time decides when they read it again.
     */
    private static final File ENV_FILE = new File(System.getenv(Env.APP_ROOT) + File.separator + "envs" +
            File.separator + "env.properties");

    /**
     * Filled only by isKmc2Mode from TENANT_NAME; getTenantName throws until that has happened
     * with the key present.
     */
    private static String tenantName = null;

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Replaced whole by initRomoteDomainId rather than edited, hence volatile; keys have the form
     * tenant&keyName.
     */
    private static volatile Map<String, Integer> remoteDomainIdMap = new ConcurrentHashMap<>();

    /**
     * Fixed at class load from DomainId; it holds the same fourteen upper-case names as
     * localKeyname, so lookups upper-case the caller's name first.
     */
    private static Map<String, Integer> localDomainId = new ConcurrentHashMap<>();

    private static Map<String, String> localKeyname = new ConcurrentHashMap<>();

    /**
     * -1 until the first successful mapping load; it is set only after initRomoteDomainId returns,
     * so a failed load is tried again on the next call.
     */
    private static long domainIdFileModifiedTime = -1;

    /**
     * Env file time last seen by isKmc2Mode; initKmc keeps its own value below so that a read by
     * one method does not make the other skip its work.
     */
    private static long envFileModifiedTime = -1;

    private static long envFileModifiedTimeByInitKmc = -1;

    private static final String ENV_CIPHER_TYPE = "CIPHER_TYPE";

    /**
     * Starts as the CIPHER_TYPE environment variable and is overwritten by initKmc with the chosen
     * attribute set's type; isReinitKmc compares env.properties against it.
     */
    private static String CIPHER_TYPE = System.getenv(ENV_CIPHER_TYPE);

    private static final String GUOMI_CIPHER_TYPE = "SMCompatible";

    private static final String ENV_KEY_MODE = "KEYSTORE_MODE";

    /**
     * Starts as the KEYSTORE_MODE environment variable and is overwritten by initKmc with the
     * chosen set's key mode.
     */
    private static String KEY_MODE = System.getenv(ENV_KEY_MODE);

    private static final String KMS = "KMS";

    private static final String KMS_DEFAULT = "DEFAULT";

    private static final KmcLogger KMC_LOGGER = new KmcLogger();

    private static final Properties IN_PROPERTIES = new Properties();

    private static final Properties CH_HARD_KEY_PROPERTIES = new Properties();

    private static final Properties CH_SOFT_KEY_PROPERTIES = new Properties();

    /**
     * Used whenever the cipher type is not SMCompatible; the three attribute sets are shared
     * objects, and updateKsfFileMd5 writes the key-store MD5s into whichever one initKmc picked.
     */
    private static final KmcAttributes GUOJI_SOFT_KEY_ATTRIBUTE = KmcAttributes.builder().masterFile(SECRET_FILE)
            .standbyFile(STANDBY_SECRET_FILE).masterFilePath(MASTER_FILE).standbyFilePath(STANDBY_FILE)
            .properties(IN_PROPERTIES).keyFileMd5("").standbyKeyFileMd5("").build();

    private static final KmcAttributes GUOMI_HARD_KEY_ATTRIBUTE = KmcAttributes.builder().cipherType(GUOMI_CIPHER_TYPE)
            .keyMode(KMS).masterFile(HARDWARE_SECRET_FILE).standbyFile(HARDWARE_STANDBY_SECRET_FILE)
            .masterFilePath(HARDWARE_MASTER_FILE).standbyFilePath(HARDWARE_STANDBY_FILE)
            .properties(CH_HARD_KEY_PROPERTIES).keyFileMd5("").standbyKeyFileMd5("").build();

    private static final KmcAttributes GUOMI_SOFT_KEY_ATTRIBUTE = KmcAttributes.builder().cipherType(GUOMI_CIPHER_TYPE)
            .keyMode(KMS_DEFAULT).masterFile(SECRET_FILE).standbyFile(STANDBY_SECRET_FILE)
            .masterFilePath(MASTER_FILE).standbyFilePath(STANDBY_FILE).properties(CH_SOFT_KEY_PROPERTIES)
            .keyFileMd5("").standbyKeyFileMd5("").build();

    /**
     * Attribute set from the last successful initKmc; resetKmc does nothing while it is null.
     */
    private static volatile KmcAttributes kmcAttriInstance = null;

    private static ScheduledThreadPoolExecutor refreshMkMaskExecutor = null;

    private static final boolean ISWINDOWS;

    static {
        // Order matters here: ISWINDOWS must be assigned before initKmcPropertites runs, since
        // that method reads it to decide whether to add the semaphore key.
        initLocalKeyName();
        initLocalDomainId();
        String osType = System.getProperty("os.name");
        ISWINDOWS = osType != null && osType.toLowerCase(Locale.ENGLISH).contains("windows");

        initKmcPropertites();
    }

    private static void initKmcPropertites() {
        // The hard and soft sets carry the same SM4_CTR, HMAC_SM3, SM3 and PBKDF2_HMAC_SM3 choices
        // and iteration counts; they differ only in enableHw, set for the hardware set alone, and
        // in the key-store file paths.
        CH_HARD_KEY_PROPERTIES.put("crypt_symmetric_algorithm", SdpAlgorithm.SM4_CTR.getSdpAlg());
        CH_HARD_KEY_PROPERTIES.put("crypt_hamc_algorithm", HmacAlgorithm.HMAC_SM3.getSdpAlg());
        CH_HARD_KEY_PROPERTIES.put("inner_crypt_symmetric_algorithm", InnerSymmAlgorithm.SM4_CTR.getInnerSymmAlg());
        CH_HARD_KEY_PROPERTIES.put("inner_crypt_hmac_algorithm", InnerHmacAlgorithm.HMAC_SM3.getHmacAlg());
        CH_HARD_KEY_PROPERTIES.put("inner_crypt_hash_algorithm", InnerHashAlgorithm.HASH_SM3.getHashAlg());
        CH_HARD_KEY_PROPERTIES.put("inner_crypt_kdf_algorithm", InnerKdfAlgorithm.PBKDF2_HMAC_SM3.getKdfAlg());
        CH_HARD_KEY_PROPERTIES.put("work_key_iter", 1);
        CH_HARD_KEY_PROPERTIES.put("root_key_iter", 10000);
        CH_HARD_KEY_PROPERTIES.put("domain_count", "30");
        CH_HARD_KEY_PROPERTIES.put("auto_update_mk_enabled", "false");
        CH_HARD_KEY_PROPERTIES.put("enableHw", "1");
        CH_HARD_KEY_PROPERTIES.put("primary_key_store_file", HARDWARE_MASTER_FILE);
        CH_HARD_KEY_PROPERTIES.put("standby_key_store_file", HARDWARE_STANDBY_FILE);

        CH_SOFT_KEY_PROPERTIES.put("crypt_symmetric_algorithm", SdpAlgorithm.SM4_CTR.getSdpAlg());
        CH_SOFT_KEY_PROPERTIES.put("crypt_hamc_algorithm", HmacAlgorithm.HMAC_SM3.getSdpAlg());
        CH_SOFT_KEY_PROPERTIES.put("inner_crypt_symmetric_algorithm", InnerSymmAlgorithm.SM4_CTR.getInnerSymmAlg());
        CH_SOFT_KEY_PROPERTIES.put("inner_crypt_hmac_algorithm", InnerHmacAlgorithm.HMAC_SM3.getHmacAlg());
        CH_SOFT_KEY_PROPERTIES.put("inner_crypt_hash_algorithm", InnerHashAlgorithm.HASH_SM3.getHashAlg());
        CH_SOFT_KEY_PROPERTIES.put("inner_crypt_kdf_algorithm", InnerKdfAlgorithm.PBKDF2_HMAC_SM3.getKdfAlg());
        CH_SOFT_KEY_PROPERTIES.put("work_key_iter", 1);
        CH_SOFT_KEY_PROPERTIES.put("root_key_iter", 10000);
        CH_SOFT_KEY_PROPERTIES.put("domain_count", "30");
        CH_SOFT_KEY_PROPERTIES.put("auto_update_mk_enabled", "false");
        CH_SOFT_KEY_PROPERTIES.put("primary_key_store_file", MASTER_FILE);
        CH_SOFT_KEY_PROPERTIES.put("standby_key_store_file", STANDBY_FILE);

        // The set for the non-SMCompatible case names only the domain count, the auto update flag
        // and the two file paths, with no algorithm entries.
        IN_PROPERTIES.put("domain_count", "30");
        IN_PROPERTIES.put("auto_update_mk_enabled", "false");
        IN_PROPERTIES.put("primary_key_store_file", MASTER_FILE);
        IN_PROPERTIES.put("standby_key_store_file", STANDBY_FILE);

        // The semaphore key needs the uid from the id command, so it is skipped on Windows; a
        // failure to get the uid is only logged, and the key is then left out of all three sets.
        if (!ISWINDOWS) {
            try {
                // Example: uid 1000 plus 0x1111 (4369) is 5369, stored as the lowercase hex string
                // "14f9"; all three sets get the same value.
                Integer semProp = getProcessUserUid() + Integer.valueOf(KMC_SEM_STR_KEY, 16);
                IN_PROPERTIES.put("crypt_proc_sem_key", Integer.toHexString(semProp));
                CH_HARD_KEY_PROPERTIES.put("crypt_proc_sem_key", Integer.toHexString(semProp));
                CH_SOFT_KEY_PROPERTIES.put("crypt_proc_sem_key", Integer.toHexString(semProp));
            } catch (AppException appException) {
                LOGGER.warn("get process user uid appException : {}", appException.getMessage());
            }
        }
    }

    /**
     * Setting false makes the next initKmc skip its early return and go on to isReinitKmc; it does
     * not finalise the library.
     */
    public static void setIsInitKmc(boolean isInitKmc) {
        isinitKmc = isInitKmc;
    }

    private CipherUtil() {
        // private construct
    }

    /**
     * Clear data in a byte array.
     *
     * @param array Byte array
     */
    public static void clearArray(byte[] array) {
        if (array != null) {
            Arrays.fill(array, (byte) 0);
        }
    }

    /**
     * Clear data in a char array.
     *
     * @param array char array
     */
    public static void clearArray(char[] array) {
        if (array != null) {
            Arrays.fill(array, (char) 0);
        }
    }

    /**
     * Encode the original text. With extra 0s for alignment.
     *
     * @param plain Plain text
     * @return Encoded text
     */
    public static byte[] encodePlainText(char[] plain) {
        if (null == plain) {
            return null;
        }

        if (plain.length == 0) {
            return new byte[0];
        }
        byte[] utf8bytes = convertToUTF8Bytes(plain);
        int len = utf8bytes.length;
        // Pads with zero bytes up to the next multiple of 16: 3 UTF-8 bytes get 13 more for 16, 16
        // get none, 17 get 15 for 32; decodePlainText strips the padding again.
        int addlen = (len % 16 == 0) ? 0 : 16 - len % 16;
        // addExact throws ArithmeticException instead of wrapping if the padded length goes past
        // the int range.
        byte[] newbyte = new byte[(Math.addExact(addlen, len))];
        System.arraycopy(utf8bytes, 0, newbyte, 0, len);
        // The intermediate array holds plaintext, so it is zeroed once copied.
        Arrays.fill(utf8bytes, (byte) 0);
        return newbyte;
    }

    /**
     * Encode the original text. Without extra 0s for aligment.
     *
     * @param plain Plain text
     * @return Encoded text
     */
    public static byte[] encodeNoPadding(char[] plain) {
        if (null == plain) {
            return null;
        }
        if (plain.length == 0) {
            return new byte[0];
        }
        // Same UTF-8 bytes as encodePlainText, without the padding to 16.
        return convertToUTF8Bytes(plain);
    }


    /**
     * Decode the original text.
     *
     * @param plain Plain text
     * @return Decoded plain text
     */
    public static char[] decodePlainText(byte[] plain) {
        if (null == plain) {
            return null;
        }
        int len = plain.length;
        int plainlen = len;
        // Scans back from the end to drop the zero padding added by encodePlainText, e.g. 16 bytes
        // holding "abc" and 13 zeros leave 3; an empty or all-zero array gives an empty char
        // array.
        for (int i = len - 1; i >= 0; i--) {
            if (plain[i] == 0) {
                plainlen--;
            } else {
                break;
            }
        }
        if (plainlen == 0) {
            return new char[0];
        }
        // A copy is passed because converToUTF8Chars zeroes its argument; the caller's array stays
        // intact.
        byte[] newbyte = new byte[plainlen];
        System.arraycopy(plain, 0, newbyte, 0, plainlen);
        char[] result = converToUTF8Chars(newbyte);
        Arrays.fill(newbyte, (byte) 0);
        return result;
    }

    /**
     * Encode the encrypted text.
     *
     * @param encrypted Encrypted byte array
     * @return Ciphertext
     */
    public static char[] encodeEncryptedText(byte[] encrypted) {
        if (null == encrypted) {
            return null;
        }
        // Two uppercase hex digits per byte, high nibble first: 0x3C gives '3','C'; the 0xF0 mask
        // on the sign-extended value makes -1 give 'F','F' and keeps the index within 0 to 15.
        char[] result = new char[encrypted.length * 2];
        for (int i = 0; i < encrypted.length; i++) {
            byte bt = encrypted[i];
            int high = (0x000000F0 & bt) >> 4;
            int low = 0x0000000F & bt;
            result[i * 2] = HEX_DIGITS[high];
            result[i * 2 + 1] = HEX_DIGITS[low];
        }
        return result;
    }

    /**
     * Decode the ciphertext to byte array.
     *
     * @param encrypted Hex encoded ciphertext
     * @return Encrypted byte array
     * @throws CipherException Cipher exception
     */
    public static byte[] decodeEncryptedText(char[] encrypted) throws CipherException {
        if (null == encrypted) {
            return null;
        }

        // Each byte needs two digits, so an odd length is refused before any work; an empty array
        // gives an empty result.
        if (encrypted.length % 2 != 0) {
            throw new CipherException("Invalid length.");
        }

        byte[] result = new byte[encrypted.length / 2];

        int i = 0;

        for (int j = 0; i < encrypted.length; i += 2) {
            int high = decodeEncryptedText(encrypted[i]);
            int low = decodeEncryptedText(encrypted[i + 1]);
            // Rebuilds the byte from two nibbles: '3' and 'C' give 3<<4 | 12 = 60, which is 0x3C.
            result[j] = (byte) ((high << 4 & 0xf0) | low);
            j++;
        }

        return result;
    }

    /**
     * Linear search through HEX_DIGITS; lowercase or any other character throws, so input must be
     * the uppercase form that encodeEncryptedText writes.
     */
    private static int decodeEncryptedText(char ch) throws CipherException {
        for (int i = 0; i < HEX_DIGITS.length; i++) {
            if (HEX_DIGITS[i] == ch) {
                return i;
            }
        }
        throw new CipherException("Invalid char.");
    }

    /**
     * Encodes through a CharBuffer copy of the chars. The array behind the encoder's ByteBuffer
     * can be longer than the encoded bytes, so trailing zero bytes are cut to keep only the data.
     * That array is then zeroed and the char copy overwritten, and the caller's array is not
     * changed.
     */
    private static byte[] convertToUTF8Bytes(char[] target) {
        Charset charset = Charset.forName(PLAIN_ENCODING);
        CharBuffer charBuffer = CharBuffer.allocate(target.length);
        charBuffer.put(target);
        charBuffer.flip();
        ByteBuffer byteBuffer = charset.encode(charBuffer);
        byte[] bytearr = byteBuffer.array();
        int vailddataLen = bytearr.length;
        for (int i = bytearr.length - 1; i >= 0; i--) {
            if (bytearr[i] == 0) {
                vailddataLen--;
            } else {
                break;
            }
        }

        byte[] vaildDataByteArr = new byte[vailddataLen];
        System.arraycopy(bytearr, 0, vaildDataByteArr, 0, vailddataLen);
        Arrays.fill(bytearr, (byte) 0);
        char[] newchar = new char[target.length];
        Arrays.fill(newchar, (char) 0);
        charBuffer.clear();
        charBuffer.put(newchar);
        return vaildDataByteArr;
    }

    /**
     * Mirror of convertToUTF8Bytes for decoding: trailing zero chars of the decoder's array are
     * dropped, that array is zeroed, and the source array itself is filled with zeros, so it must
     * be one the caller no longer needs.
     */
    private static char[] converToUTF8Chars(byte[] source) {
        Charset charset = Charset.forName(PLAIN_ENCODING);
        ByteBuffer byteBuffer = ByteBuffer.allocate(source.length);
        byteBuffer.put(source);
        byteBuffer.flip();
        CharBuffer charBuffer = charset.decode(byteBuffer);
        char[] cbarr = charBuffer.array();
        int vailddataLen = cbarr.length;
        for (int i = cbarr.length - 1; i >= 0; i--) {
            if (cbarr[i] == 0) {
                vailddataLen--;
            } else {
                break;
            }
        }
        char[] vaildDataCharArr = new char[vailddataLen];
        System.arraycopy(cbarr, 0, vaildDataCharArr, 0, vailddataLen);
        Arrays.fill(cbarr, (char) 0);
        byte[] newbytes = new byte[source.length];
        Arrays.fill(source, (byte) 0);
        byteBuffer.clear();
        byteBuffer.put(newbytes);
        return vaildDataCharArr;
    }

    /**
     * Reports whether CIPHER_MODE in env.properties is exactly "KMC", case-sensitive, and reads
     * the file again only when its time differs from the one last seen. The unlocked check serves
     * most calls, and the second check under RELOAD_LOCK stops two threads from both reloading.
     * The same read stores TENANT_NAME for getTenantName, and a missing env file throws even when
     * a cached value exists.
     */
    public static boolean isKmc2Mode() throws CipherException {
        if (!ENV_FILE.exists()) {
            LOGGER.error("env.properties is not exist");
            throw new CipherException("env.properties is not exist");
        }
        long envFilelastModified = FilePropertyUtil.getFilelastModifiedTime(ENV_FILE);
        if (envFileModifiedTime == envFilelastModified) {
            return kmcMode;
        }
        synchronized (RELOAD_LOCK) {
            if (envFileModifiedTime != envFilelastModified) {
                LOGGER.info("start read envs");
                Properties properties = getEnvProperties();
                String cipherMode = properties.getProperty("CIPHER_MODE");
                kmcMode = KMC_FLAG.equals(cipherMode);
                tenantName = properties.getProperty("TENANT_NAME");
                envFileModifiedTime = envFilelastModified;
                LOGGER.info("end read envs");
            }
        }
        return kmcMode;
    }

    /**
     * True whenever the mode flag file is absent from CIPHER_ROOT; it checks the file on every
     * call, with no caching.
     */
    public static boolean isKmc1Mode() {
        File file = new File(CIPHER_ROOT, "cloudsop_cipher_mode.flag");
        return !file.exists();
    }

    /**
     * Loads a fresh Properties on each call; an IOException becomes a CipherException carrying its
     * message.
     */
    private static Properties getEnvProperties() throws CipherException {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(ENV_FILE)) {
            properties.load(in);
        } catch (IOException ex) {
            LOGGER.error("read env.properties error");
            throw new CipherException(ex.getMessage());
        }
        return properties;
    }

    /**
     * Brings the crypto library up for the key-store set chosen from env.properties. It returns at
     * once when already initialised and the env file time is unchanged. Otherwise it records the
     * new time before locking, so once isinitKmc is true a failed re-initialisation is not tried
     * again until the file changes or isinitKmc is cleared.
     */
    public static void initKmc(CryptoAPIEx kmcApi) throws AppException {
        long envFilelastModified = -1;
        if (!ENV_FILE.exists()) {
            LOGGER.error("env.properties file is not exists");
            throw new AppException("env.properties file is not exists");
        }
        envFilelastModified = FilePropertyUtil.getFilelastModifiedTime(ENV_FILE);
        if (isinitKmc && envFileModifiedTimeByInitKmc == envFilelastModified) {
            return;
        }

        envFileModifiedTimeByInitKmc = envFilelastModified;

        // Held across finalise and initialise, and released in finally even when a step throws.
        final Lock writeLock = CipherManager1.LOCK.writeLock();
        try {
            writeLock.lock();

            // Under the lock, a caller whose settings another thread has already applied returns
            // here.
            if (!isReinitKmc()) {
                return;
            }

            LOGGER.info("start init KMC");
            Properties properties = getEnvProperties();
            String cipherType = properties.getProperty(ENV_CIPHER_TYPE);
            String keyMode = properties.getProperty(ENV_KEY_MODE);

            KmcAttributes kmcAttribute = getKmcAttributes(cipherType, keyMode);

            // If neither key-store file of the chosen set exists, it falls back to the default key
            // mode: for the hardware set this gives the SMCompatible soft set, and a second miss
            // propagates the AppException.
            try {
                checkKsfFileExists(kmcAttribute);
            } catch (AppException appException) {
                kmcAttribute = getKmcAttributes(kmcAttribute.getCipherType(), KMS_DEFAULT);
                checkKsfFileExists(kmcAttribute);
            }

            kmcAttribute = initKmcByApiEx(kmcApi, cipherType, kmcAttribute);

            // Records the key-store MD5s so resetKmc can later tell whether the files were
            // replaced.
            updateKsfFileMd5(kmcAttribute);

            kmcAttriInstance = kmcAttribute;

            // The published values come from the attribute set actually used, which after a
            // fallback may differ from what env.properties asks for.
            KEY_MODE = kmcAttriInstance.getKeyMode();
            CIPHER_TYPE = kmcAttriInstance.getCipherType();

            isinitKmc = true;
            // run the master key mask refresh task every hour; it is started once, since each run
            // takes the current library instance, which serves every later re-initialisation
            if (refreshMkMaskExecutor == null) {
                refreshMkMaskExecutor = new ScheduledThreadPoolExecutor(1);
                refreshMkMaskExecutor.scheduleAtFixedRate(new RefreshMkMaskTask(), 1, 1, TimeUnit.HOURS);
            }
            LOGGER.info("end init KMC, KEY_MODE = {}, CIPHER_TYPE = {}", KEY_MODE, CIPHER_TYPE);
        } catch (CipherException cipherException) {
            LOGGER.error("init kmc read env.properties error");
            throw new AppException("init kmc read env.properties error");
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Finalises the current instance, which finalizeKmc may replace, installs the hardware
     * callback and JNI logger, and then initialises with the chosen properties. When any of that
     * throws AppException, it tries once more with the default key mode through
     * finalizeAndInitKmc, whose failure propagates. It returns the attribute set that was finally
     * used.
     */
    private static KmcAttributes initKmcByApiEx(CryptoAPIEx kmcApi, String cipherType, KmcAttributes kmcAttribute)
            throws AppException {
        CryptoAPIEx kmcApiEx = finalizeKmc(kmcApi);
        try {
            if (kmcApiEx == null) {
                LOGGER.error("CryptoAPIEx instance is null");
                throw new AppException("CryptoAPIEx instance is null");
            }
            kmcApiEx.setHardCallBack(new HardwareCallback());
            CryptoAPIEx.setJniLogger(KMC_LOGGER);
            CryptoAPIEx.setLogLevel(ILogger.LogLevel.INFO);
            LOGGER.info("kmcApi set HardCallBack");
            kmcApiEx.initialize(kmcAttribute.getProperties());
        } catch (AppException appEx) {
            LOGGER.warn("init kmc failed cipherType = {}, keyMode = {}",
                    kmcAttribute.getCipherType(), kmcAttribute.getKeyMode());
            // The retry uses the env cipher type with the default key mode; for a type other than
            // SMCompatible this is the same set as before.
            kmcAttribute = getKmcAttributes(cipherType, KMS_DEFAULT);
            finalizeAndInitKmc(kmcApiEx, kmcAttribute);
        }
        return kmcAttribute;
    }

    /**
     * Reads env.properties again and says whether initialisation is needed: when never done, when
     * the cipher type differs ignoring case, or, for SMCompatible only, when the key mode differs.
     * Example: current SMCompatible/DEFAULT with env SMCompatible/KMS gives true, while for any
     * other cipher type equal to the current one, a changed KEYSTORE_MODE gives false.
     */
    private static boolean isReinitKmc() throws CipherException {
        Properties properties = getEnvProperties();
        String cipherType = properties.getProperty(ENV_CIPHER_TYPE);
        String keyMode = properties.getProperty(ENV_KEY_MODE);

        boolean cipherTypeChange = CIPHER_TYPE == null || !CIPHER_TYPE.equalsIgnoreCase(cipherType);
        boolean keyModeChange = KEY_MODE == null || !KEY_MODE.equalsIgnoreCase(keyMode);
        if (!GUOMI_CIPHER_TYPE.equalsIgnoreCase(cipherType)) {
            keyModeChange = false;
        }
        return !isinitKmc || cipherTypeChange || keyModeChange;
    }

    /**
     * Any cipher type other than SMCompatible, null included, selects GUOJI_SOFT_KEY_ATTRIBUTE
     * whatever the key mode. For SMCompatible, KMS selects the hardware set and every other mode,
     * null included, the soft set. All comparisons ignore case.
     */
    @SuppressWarnings("checkstyle:Indentation")
    private static KmcAttributes getKmcAttributes(String cipherType, String keyMode) {
        if (!GUOMI_CIPHER_TYPE.equalsIgnoreCase(cipherType)) {
            return GUOJI_SOFT_KEY_ATTRIBUTE;
        }
        if (KMS.equalsIgnoreCase(keyMode)) {
            return GUOMI_HARD_KEY_ATTRIBUTE;
        } else if (KMS_DEFAULT.equalsIgnoreCase(keyMode)) {
            return GUOMI_SOFT_KEY_ATTRIBUTE;
        } else {
            return GUOMI_SOFT_KEY_ATTRIBUTE;
        }
    }

    /**
     * Fallback path: a finalise failure is only logged, the key-store files are checked, and
     * initialise errors propagate to initKmc; a null instance is logged and nothing is
     * initialised.
     */
    private static void finalizeAndInitKmc(CryptoAPIEx kmcApi, KmcAttributes kmcAttribute) throws AppException {
        if (kmcApi == null) {
            LOGGER.error("CryptoAPIEx instance is null");
            return;
        }
        try {
            kmcApi.finalized();
        } catch (AppException appException) {
            LOGGER.info("Finalize and initKmc KMC appException");
        }
        checkKsfFileExists(kmcAttribute);
        kmcApi.initialize(kmcAttribute.getProperties());
    }

    /**
     * Finalises before re-initialising. An AppException whose message starts with "Not
     * initialized" means nothing was running, so the same instance is reused. On any other failure
     * it takes the instance from CipherManager1 after setCryptoAPIExInstance, passes it to
     * setKmcApiInstance and returns it, so callers must continue with the returned instance.
     */
    private static CryptoAPIEx finalizeKmc(CryptoAPIEx kmcApi) throws AppException {
        if (kmcApi == null) {
            LOGGER.error("CryptoAPIEx instance is null");
            throw new AppException("CryptoAPIEx instance is null");
        }
        try {
            LOGGER.info("start finalized KMC");
            kmcApi.finalized();
            LOGGER.info("end finalized KMC");
        } catch (AppException aex) {
            LOGGER.info("end finalized error: {}", aex.getMessage());
            if (aex.getMessage().startsWith("Not initialized")) {
                return kmcApi;
            }
            CipherManager1.setCryptoAPIExInstance();
            CryptoAPIEx cryptoAPIExInstance = CipherManager1.getCryptoAPIExInstance();
            CipherManager1.setKmcApiInstance(cryptoAPIExInstance);
            return cryptoAPIExInstance;
        }
        return kmcApi;
    }

    /**
     * Either the master or the standby file is enough, and only both missing fails; an unset or
     * empty CIPHER_ROOT fails first, since every path was built from it.
     */
    private static void checkKsfFileExists(KmcAttributes kmcAttribute) throws AppException {
        if (CIPHER_ROOT == null || CIPHER_ROOT.length() == 0) {
            LOGGER.error("cipher_root path is null");
            throw new AppException("cipher_root path is null");
        }
        if (!kmcAttribute.getMasterFile().exists() && !kmcAttribute.getStandbyFile().exists()) {
            LOGGER.error("kmc master key not exists. cipherType = {}, keyMode = {}",
                    kmcAttribute.getCipherType(), kmcAttribute.getKeyMode());
            throw new AppException("kmc master key not exists.");
        }
    }

    /**
     * An empty MD5 means the read failed, and then the previously recorded value is kept.
     */
    private static void updateKsfFileMd5(KmcAttributes kmcAttribute) {
        if (kmcAttribute.getMasterFile().exists()) {
            String keyFileMd5 = getFileMd5(kmcAttribute.getMasterFile());
            if (!"".equals(keyFileMd5)) {
                kmcAttribute.setKeyFileMd5(keyFileMd5);
            }
        }
        if (kmcAttribute.getStandbyFile().exists()) {
            String standbyKeyFileMd5 = getFileMd5(kmcAttribute.getStandbyFile());
            if (!"".equals(standbyKeyFileMd5)) {
                kmcAttribute.setStandbyKeyFileMd5(standbyKeyFileMd5);
            }
        }
    }

    /**
     * Hex MD5 of the whole file, or an empty string when it cannot be read; callers treat the
     * empty string as unknown.
     */
    private static String getFileMd5(File file) {
        String md5 = "";
        try (FileInputStream fis = new FileInputStream(file)) {
            md5 = DigestUtils.md5Hex(fis);
        } catch (IOException e) {
            LOGGER.error("getFileMd5 error : " + file.getName());
        }
        return md5;
    }

    /**
     * Re-initialises when the key-store file on disk no longer matches the MD5 recorded by
     * initKmc. The master file is checked when it exists, otherwise the standby; nothing happens
     * before the first successful initKmc.
     */
    public static void resetKmc(CryptoAPIEx kmcApi) throws AppException {
        if (kmcAttriInstance == null) {
            LOGGER.warn("kmc is not init");
            return;
        }

        checkKsfFileExists(kmcAttriInstance);

        if (kmcAttriInstance.getMasterFile().exists()) {
            resetKsf(true, kmcApi);
        } else if (kmcAttriInstance.getStandbyFile().exists()) {
            resetKsf(false, kmcApi);
        }
    }

    /**
     * Only the side being checked is hashed; the other stays at "-1" and is never compared. A
     * matching hash returns at once. A differing one clears isinitKmc so initKmc skips its early
     * return, and isReinitKmc then answers true. An unreadable file aborts with a warning.
     */
    private static void resetKsf(boolean isMasterKsf, CryptoAPIEx kmcApi) throws AppException {
        String keyFileMd5 = "-1";
        String standbyKeyFileMd5 = "-1";
        if (isMasterKsf) {
            keyFileMd5 = getFileMd5(kmcAttriInstance.getMasterFile());
            if ("".equals(keyFileMd5)) {
                LOGGER.warn("master ksf MD5 is empty");
                return;
            }
        } else {
            standbyKeyFileMd5 = getFileMd5(kmcAttriInstance.getStandbyFile());
            if ("".equals(standbyKeyFileMd5)) {
                LOGGER.warn("standby ksf MD5 is empty");
                return;
            }
        }

        boolean needUpdateKsf = (isMasterKsf && !keyFileMd5.equals(kmcAttriInstance.getKeyFileMd5()))
                || (!isMasterKsf && !standbyKeyFileMd5
                .equals(kmcAttriInstance.getStandbyKeyFileMd5()));

        if (!needUpdateKsf) {
            return;
        }
        LOGGER.info("start reset KMC ksf");
        isinitKmc = false;
        initKmc(kmcApi);
        LOGGER.info("end reset KMC ksf");
    }

    /**
     * Refuses a user.name that is empty or holds any of ! | ; & $ > < ` backslash or newline
     * before putting it into the id -u command. The first output line is read byte by byte; for a
     * digit, ch - '0' appends the digit itself, so "1000\n" builds "1000" and parses to 1000.
     * Output that is not numeric makes parseInt throw NumberFormatException.
     */
    private static int getProcessUserUid() throws AppException {
        String userName = System.getProperty("user.name");
        if (!Pattern.matches("[^!|;&$><`\\\\\\n]+", userName)) {
            throw new AppException("System user.name:" + userName + " is invalid");
        }

        String command = "id -u " + userName;
        StringBuilder userUid = new StringBuilder();
        Process child;
        try {
            child =  Runtime.getRuntime().exec(command);
        } catch (IOException e) {
            throw new AppException("get process user uid failed: execute id -u failed");
        }
        try (InputStream in = child.getInputStream()) {
            int ch;
            while ((ch = in.read()) != -1 && ch != '\n') {
                userUid.append(ch - '0');
            }
        } catch (IOException e) {
            throw new AppException("get process user uid failed: get uid failed");
        }
        return Integer.parseInt(userUid.toString());
    }

    /**
     * Base64-decodes the whole input, then copies len bytes from index into a 4-byte buffer for
     * KeyManagerUtil.bytesToInt, so len must be at most 4 and index plus len must fit the decoded
     * length. The length check is made against the encoded input, and malformed Base64 becomes a
     * CipherException.
     */
    public static int getKmcEncryptedVersion(byte[] encrypted, int index, int len) throws CipherException {
        if (encrypted == null || encrypted.length < len) {
            LOGGER.error("please Enter the correct encrypted text.");
            throw new CipherException("please Enter the correct encrypted text.");
        }
        try {
            byte[] bytes = Base64.getDecoder().decode(encrypted);
            byte[] kmcVersion = new byte[4];
            System.arraycopy(bytes, index, kmcVersion, 0, len);
            return KeyManagerUtil.bytesToInt(kmcVersion);
        } catch (IllegalArgumentException ex) {
            LOGGER.error("please Enter the correct encrypted text.");
            throw new CipherException("please Enter the correct encrypted text.");
        }
    }

    /**
     * Unlike getKmcEncryptedVersion, works on the raw bytes with no Base64 decoding and no checks;
     * the same 4-byte buffer rule holds for len.
     */
    public static int getKeyId(byte[] encrypted, int index, int len) throws CipherException {
        byte[] keyId = new byte[4];
        System.arraycopy(encrypted, index, keyId, 0, len);
        return KeyManagerUtil.bytesToInt(keyId);
    }

    /**
     * LOCAL is mapped to SHARE; every other value, null included, is returned as it is.
     */
    public static KeyType getKeyType(KeyType keyType) {
        if (KeyType.LOCAL.equals(keyType)) {
            return KeyType.SHARE;
        }
        return keyType;
    }

    private static void initLocalKeyName() {
        localKeyname.put("COMMON_DEFAULT", DomainId.COMMON_DEFAULT.getKeyName());
        localKeyname.put("COMMON_LOCAL", DomainId.COMMON_LOCAL.getKeyName());
        localKeyname.put("REDIS_LOCAL", DomainId.REDIS_LOCAL.getKeyName());
        localKeyname.put("REDIS_MGR_REMOTE", DomainId.REDIS_MGR_REMOTE.getKeyName());
        localKeyname.put("REDIS_REMOTE", DomainId.REDIS_REMOTE.getKeyName());
        localKeyname.put("COMMON_REMOTE", DomainId.COMMON_REMOTE.getKeyName());
        localKeyname.put("COMMON_MGR_REMOTE", DomainId.COMMON_MGR_REMOTE.getKeyName());
        localKeyname.put("SERVICE_TOKEN_LOCAL", DomainId.SERVICE_TOKEN_LOCAL.getKeyName());
        localKeyname.put("PROTECT_LOCAL", DomainId.PROTECT_LOCAL.getKeyName());
        localKeyname.put("DATASIGN_LOCAL", DomainId.DATASIGN_LOCAL.getKeyName());

        localKeyname.put("COMMON_SHARED", DomainId.COMMON_SHARED.getKeyName());
        localKeyname.put("REDIS_SHARED", DomainId.REDIS_SHARED.getKeyName());
        localKeyname.put("SERVICE_TOKEN_SHARED", DomainId.SERVICE_TOKEN_SHARED.getKeyName());
        localKeyname.put("AUDITSIGN_LOCAL", DomainId.AUDITSIGN_LOCAL.getKeyName());
    }

    private static void initLocalDomainId() {
        localDomainId.put("COMMON_DEFAULT", DomainId.COMMON_DEFAULT.getDomainId());
        localDomainId.put("COMMON_LOCAL", DomainId.COMMON_LOCAL.getDomainId());
        localDomainId.put("REDIS_LOCAL", DomainId.REDIS_LOCAL.getDomainId());
        localDomainId.put("SERVICE_TOKEN_LOCAL", DomainId.SERVICE_TOKEN_LOCAL.getDomainId());
        localDomainId.put("PROTECT_LOCAL", DomainId.PROTECT_LOCAL.getDomainId());
        localDomainId.put("DATASIGN_LOCAL", DomainId.DATASIGN_LOCAL.getDomainId());

        localDomainId.put("COMMON_SHARED", DomainId.COMMON_SHARED.getDomainId());
        localDomainId.put("REDIS_SHARED", DomainId.REDIS_SHARED.getDomainId());
        localDomainId.put("SERVICE_TOKEN_SHARED", DomainId.SERVICE_TOKEN_SHARED.getDomainId());

        localDomainId.put("REDIS_MGR_REMOTE", DomainId.REDIS_MGR_REMOTE.getDomainId());
        localDomainId.put("REDIS_REMOTE", DomainId.REDIS_REMOTE.getDomainId());
        localDomainId.put("COMMON_REMOTE", DomainId.COMMON_REMOTE.getDomainId());
        localDomainId.put("COMMON_MGR_REMOTE", DomainId.COMMON_MGR_REMOTE.getDomainId());
        localDomainId.put("AUDITSIGN_LOCAL", DomainId.AUDITSIGN_LOCAL.getDomainId());
    }

    /**
     * Case-insensitive lookup of the key name DomainId gives for a name, e.g. "common_local" finds
     * the COMMON_LOCAL entry; unknown names throw.
     */
    public static String getLocalKeyName(String keyName) throws CipherException {
        String newKeyName = localKeyname.get(keyName.toUpperCase(Locale.ENGLISH));
        if (newKeyName == null) {
            LOGGER.error("keyName is error = {}", keyName);
            throw new CipherException("keyName is error");
        }
        return newKeyName;
    }

    public static int getLocalDomainId(String keyName) throws CipherException {
        Integer domainId = localDomainId.get(keyName.toUpperCase(Locale.ENGLISH));
        if (domainId == null) {
            LOGGER.error("keyName is error = {}", keyName);
            throw new CipherException("keyName is error");
        }
        return domainId;
    }

    /**
     * Two steps: the name is first turned into its DomainId key name, and that key name,
     * upper-cased, is then looked up in localDomainId.
     */
    public static int getDecryptedLocalDomainId(String keyName) throws CipherException {
        String cloudsopKeyName = getLocalKeyName(keyName.toUpperCase(Locale.ENGLISH));

        return localDomainId.get(cloudsopKeyName.toUpperCase(Locale.ENGLISH));
    }

    /**
     * Throws on a null array or on any null element; a call with no arguments passes.
     */
    public static void checkParam(Object... params) throws CipherException {
        if (params == null) {
            LOGGER.error("Params is null, please check your param");
            throw new CipherException("Params is null, please check your param");
        }
        for (Object param : params) {
            if (param == null) {
                LOGGER.error("Params is null, please check your param");
                throw new CipherException("Params is null, please check your param");
            }
        }
    }

    /**
     * Reloads domain_mapping.json when its modification time changes, using the same double check
     * under RELOAD_LOCK as isKmc2Mode. It then looks up key, which must match tenant&keyName
     * exactly, case included; unknown keys throw.
     */
    public static int getRomoteDomainId(String key) throws CipherException {
        long domainIdFilelastModified = FilePropertyUtil.getFilelastModifiedTime(REMOTE_DOMAIN_ID_FILE);
        if (domainIdFileModifiedTime != domainIdFilelastModified) {
            synchronized (RELOAD_LOCK) {
                if (domainIdFileModifiedTime != domainIdFilelastModified) {
                    LOGGER.info("start reset initRomoteDomainId");
                    initRomoteDomainId();
                    domainIdFileModifiedTime = domainIdFilelastModified;
                    LOGGER.info("end rest initRomoteDomainId");
                }
            }
        }
        Integer domainId = remoteDomainIdMap.get(key);
        if (domainId == null) {
            LOGGER.error("cipher_produceName not exit {}", key);
            throw new CipherException("cipher_produceName not exit");
        }
        return domainId;
    }

    private static void initRomoteDomainId() throws CipherException {
        // A missing file throws, so the caller keeps its old time and map and tries again next
        // call.
        if (!REMOTE_DOMAIN_ID_FILE.exists()) {
            LOGGER.error("domainId file not exists");
            throw new CipherException("Parameter error.");
        }

        JsonNode domains = null;
        // A new map is filled and then swapped in whole, so readers on the unlocked fast path see
        // the old or the new mapping, never a part; a read or parse error keeps the old one.
        Map<String, Integer> domainIdMap = new ConcurrentHashMap<>();
        try {
            byte[] bytes = Files.readAllBytes(Paths.get(DOMAIN_ID_FILE_PATH));
            domains = MAPPER.readTree(new String(bytes, StandardCharsets.UTF_8));
        } catch (IOException ex) {
            LOGGER.error("get domains from config error");
            throw new CipherException(ex.getMessage());
        }
        // The file is read as a JSON array of objects, and entries lacking domainID, tenant or
        // keyName are logged and skipped. Example: {"tenant":"t1","keyName":"k","domainID":7} maps
        // "t1&k" to 7. A domainID that cannot be read as an int maps to -1, and a later duplicate
        // key overwrites an earlier one.
        int size = domains.size();
        for (int i = 0; i < size; i++) {
            try {
                CipherUtil.checkParam(domains.get(i).get("domainID"), domains.get(i).get("tenant"),
                        domains.get(i).get("keyName"));
            } catch (CipherException ex) {
                LOGGER.error("initRomoteDomainId domain_mapping.json has null param");
                continue;
            }
            String domianIdKey = domains.get(i).get("tenant").asText() + "&" + domains.get(i).get("keyName").asText();
            Integer domianIdValue = domains.get(i).get("domainID").asInt(-1);
            domainIdMap.put(domianIdKey, domianIdValue);
        }
        remoteDomainIdMap = domainIdMap;
    }

    /**
     * The value comes only from isKmc2Mode, so call that first; a missing TENANT_NAME keeps this
     * throwing.
     */
    public static String getTenantName() throws CipherException {
        if (tenantName == null) {
            LOGGER.error("TENANT_NAME is null");
            throw new CipherException("TENANT_NAME is null");
        }
        return tenantName;
    }

    /**
     * True only when CIPHER_MODE is not KMC and the mode flag file under CIPHER_ROOT exists; it
     * throws like isKmc2Mode when env.properties is missing.
     */
    public static boolean isNotKmcMode() throws CipherException {
        return !isKmc2Mode() && !isKmc1Mode();
    }

    /**
     * Holds the environment value until initKmc succeeds, and after that the cipher type of the
     * chosen attribute set.
     */
    public static String getCipherType() {
        return CIPHER_TYPE;
    }
}
