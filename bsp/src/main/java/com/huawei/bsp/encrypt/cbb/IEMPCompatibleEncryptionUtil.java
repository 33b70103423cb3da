package com.huawei.bsp.encrypt.cbb;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * Match password
 * 
 */
public class IEMPCompatibleEncryptionUtil {
    /**
     * Minimum length of the Base64 salt text. It is checked before decoding.
     */
    private static final int SALTLEN = 32;

    private IEMPCompatibleEncryptionUtil() {}

    /**
     * Match Password Char(Only support PBKDF2)
     * 
     * @param plain char[]
     * @param encrypted char[]
     * @param salts char[]
     * @return Boolean Match Result
     * @exception Exception Exception Info
     */
    public static Boolean matchPasswordChar(char[] plain, char[] encrypted, char[] salts) throws Exception {
        if (plain == null || plain.length == 0) {
            throw new Exception("empty plain input.");
        }

        if (salts == null || salts.length < SALTLEN) {
            throw new Exception("salts not valid.");
        }

        String pEncoded = null;
        String eEncoded = null;
        try {
            // The hash bytes are read as ISO-8859-1, one char a byte, so the strings are equal only
            // when the bytes are; UTF-8 would turn different invalid sequences into the same
            // replacement char.
            pEncoded = new String(encodeWithPBKDF2(plain, Base64.decodeBase64(
                String.valueOf(salts).getBytes("UTF-8"))), "ISO-8859-1");
            eEncoded = new String(Base64.decodeBase64(String.valueOf(encrypted).getBytes("UTF-8")), "ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            throw new Exception("UnsupportedEncodingException");
        } catch (NoSuchAlgorithmException e) {
            throw new Exception("NoSuchAlgorithmException");
        } catch (InvalidKeySpecException e) {
            throw new Exception("InvalidKeySpecException");
        }

        boolean res = pEncoded.equals(eEncoded);
        // The wipe comes after the result is stored, because two zeroed strings of equal length
        // would compare equal.
        clearSecretInString(pEncoded);
        clearSecretInString(eEncoded);

        return res;
    }

    /**
     * encode
     * 
     * @param text char[]
     * @param salt byte[]
     * @return byte[]
     * @exception NoSuchAlgorithmException ex
     * @exception InvalidKeySpecException ex
     */
    public static byte[] encodeWithPBKDF2(char[] text, byte[] salt) throws NoSuchAlgorithmException,
        InvalidKeySpecException {
        // Uses 50000 iterations and a 256-bit key, so 32 bytes come out. Stored hashes must use
        // the same parameters and HMAC-SHA1, or they never match.
        PBEKeySpec keySpec = new PBEKeySpec(text, salt, 50000, 256);
        SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        byte[] hashText = secretKeyFactory.generateSecret(keySpec).getEncoded();
        // This clears the spec's own copy of the password. The caller's plain array is left as it
        // is.
        keySpec.clearPassword();
        return hashText;
    }

    /**
     * Reflection failures are ignored, so the string may keep its content.
     */
    private static void clearSecretInString(String str) {
        if (null != str) {
            try {
                Field valueFieldOfSecret = String.class.getField("value");
                valueFieldOfSecret.setAccessible(true);
                byte[] keyValue = (byte[]) valueFieldOfSecret.get(str);
                // 进行内存擦除
                int len = keyValue.length;
                for (int i = 0; i < len; i++) {
                    keyValue[i] = 0;
                }
            } catch (NoSuchFieldException e) {
                doNothing();
            } catch (SecurityException e) {
                doNothing();
            } catch (IllegalArgumentException e) {
                doNothing();
            } catch (IllegalAccessException e) {
                doNothing();
            }
        }
    }

    private static void doNothing() {}
}
