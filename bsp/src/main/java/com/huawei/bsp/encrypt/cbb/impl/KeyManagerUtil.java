package com.huawei.bsp.encrypt.cbb.impl;

import com.huawei.bsp.encrypt.cbb.CipherException;

/**
 * Byte helpers for the ciphertext header.
 */
public final class KeyManagerUtil {
    private KeyManagerUtil() {
    }

    /**
     * The big-endian int of four bytes.
     */
    public static int bytesToInt(byte[] bytes) throws CipherException {
        if (bytes == null || bytes.length < 4) {
            throw new CipherException("Invalid length.");
        }
        // Masking with 0xff stops sign extension, so bytes 00 00 01 02 give 258; bytes past the
        // fourth are ignored.
        return ((bytes[0] & 0xff) << 24) | ((bytes[1] & 0xff) << 16) | ((bytes[2] & 0xff) << 8) | (bytes[3] & 0xff);
    }
}
