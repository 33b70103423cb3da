package com.huawei.aamonitor.util.encryption;

import com.huawei.aamonitor.util.log.LogbackUtil;
import com.huawei.bsp.encrypt.cbb.CipherException;
import com.huawei.bsp.encrypt.cbb.CipherManager;
import com.huawei.bsp.encrypt.cbb.CipherUtil;

import java.util.Arrays;

import org.apache.logging.log4j.Logger;

/**
 * 密码加解密: encrypts through the key management of the platform under one key name; the
 * encrypted text is upper-case hex.
 *
 */
public final class CloudSOPEncryptionImpl {
    private static final Logger LOG = LogbackUtil.getInstance();

    /**
     * Encode and decode must use the same key name, or encoded text cannot be decoded.
     */
    private static final String KEY_NAME = "common_shared";

    private CloudSOPEncryptionImpl() {
    }

    /**
     * encrypt a password
     *
     * @param plain plain password
     * @return encrypted text, or null on failure
     */
    public static String encode(char[] plain) {
        if (plain == null) {
            return null;
        }
        // These plain bytes are zero-filled in finally, whether encryption succeeds or fails.
        byte[] data = CipherUtil.encodePlainText(plain);
        try {
            return String.valueOf(CipherUtil.encodeEncryptedText(
                    CipherManager.getInstance().encryptByteV2(data, KEY_NAME)));
        } catch (CipherException e) {
            LOG.error("encrypt failed: {}", e.getMessage());
            return null;
        } finally {
            Arrays.fill(data, (byte) 0);
        }
    }

    /**
     * decrypt a password
     *
     * @param encrypted encrypted text
     * @return plain password, empty for an empty input, or null on failure or null input
     */
    public static char[] decode(char[] encrypted) {
        if (encrypted == null) {
            return null;
        }
        // An empty input gives an empty password without calling the cipher, so a blank stored
        // value never decodes to null.
        if (encrypted.length == 0) {
            return new char[0];
        }
        // Declared outside try so finally can wipe the decrypted bytes even if turning them into
        // chars fails.
        byte[] plain = null;
        try {
            plain = CipherManager.getInstance().decryptByteV2(CipherUtil.decodeEncryptedText(encrypted), KEY_NAME);
            return CipherUtil.decodePlainText(plain);
        } catch (CipherException e) {
            LOG.error("decrypt failed: {}", e.getMessage());
            // Null signals failure; callers must tell it apart from the empty result returned for
            // empty input.
            return null;
        } finally {
            if (plain != null) {
                Arrays.fill(plain, (byte) 0);
            }
        }
    }
}
