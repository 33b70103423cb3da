/*
 * Exercises CipherUtil's key-name and domain lookups, text and hex encodings and header parsing,
 * plus the password check and secret cleanup helpers. The domain mapping file is written under the
 * directory named by CIPHER_ROOT.
 */
package com.huawei.bsp.encrypt.cbb;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import javax.crypto.spec.SecretKeySpec;

class CipherUtilTest {
    @Test
    void keyNamesAndDomainIds() throws Exception {
        // Key names match in any case and come back lower case; 9 is the id of DATASIGN_LOCAL in
        // DomainId.
        assertEquals("datasign_local", CipherUtil.getLocalKeyName("DataSign_Local"));
        assertEquals(9, CipherUtil.getLocalDomainId("datasign_local"));
        assertEquals(10, CipherUtil.getDecryptedLocalDomainId("COMMON_SHARED"));
        assertThrows(CipherException.class, () -> CipherUtil.getLocalKeyName("unknown"));
        assertThrows(CipherException.class, () -> CipherUtil.getLocalDomainId("unknown"));
        assertEquals(KeyType.SHARE, CipherUtil.getKeyType(KeyType.LOCAL));
        assertEquals(KeyType.SHARE, CipherUtil.getKeyType(KeyType.SHARE));
        CipherUtil.checkParam("a", 1);
        assertThrows(CipherException.class, () -> CipherUtil.checkParam("a", null));

        File mapping = new File(System.getenv("CIPHER_ROOT"), "domain_mapping.json");
        Files.createDirectories(mapping.getParentFile().toPath());
        // Three entries: a numeric domainID, none at all, and a non-numeric one; lookups join
        // tenant and keyName with &.
        Files.writeString(mapping.toPath(), "[{\"domainID\":21,\"tenant\":\"t1\",\"keyName\":\"k1\"},"
            + "{\"tenant\":\"t2\",\"keyName\":\"k2\"},{\"domainID\":\"x\",\"tenant\":\"t3\",\"keyName\":\"k3\"}]");
        assertEquals(21, CipherUtil.getRomoteDomainId("t1&k1"));
        // A non-numeric id gives -1, while a missing id throws.
        assertEquals(-1, CipherUtil.getRomoteDomainId("t3&k3"));
        assertThrows(CipherException.class, () -> CipherUtil.getRomoteDomainId("t2&k2"));
    }

    @Test
    void textEncodings() throws Exception {
        byte[] padded = CipherUtil.encodePlainText("héllo".toCharArray());
        // héllo is 6 UTF-8 bytes, since é takes two; the padded encoding grows it to 16, and
        // decoding drops the padding again.
        assertEquals(16, padded.length);
        assertArrayEquals("héllo".toCharArray(), CipherUtil.decodePlainText(padded));
        assertEquals(6, CipherUtil.encodeNoPadding("héllo".toCharArray()).length);
        assertEquals(0, CipherUtil.encodePlainText(new char[0]).length);
        // Four zero bytes decode to no characters.
        assertEquals(0, CipherUtil.decodePlainText(new byte[4]).length);

        // Hex output is upper case with two digits per byte, leading zeros kept.
        assertArrayEquals("00AB7F".toCharArray(), CipherUtil.encodeEncryptedText(new byte[]{0, (byte) 0xab, 0x7f}));
        assertArrayEquals(new byte[]{0, (byte) 0xab, 0x7f}, CipherUtil.decodeEncryptedText("00AB7F".toCharArray()));
        // An odd length and lower-case digits are both rejected.
        assertThrows(CipherException.class, () -> CipherUtil.decodeEncryptedText("ABC".toCharArray()));
        assertThrows(CipherException.class, () -> CipherUtil.decodeEncryptedText("ab".toCharArray()));

        char[] chars = "pw".toCharArray();
        CipherUtil.clearArray(chars);
        assertArrayEquals(new char[2], chars);
    }

    @Test
    void headerFieldsAreBigEndianInts() throws Exception {
        byte[] header = {0, 0, 1, 2, 0, 0, 0, 7};
        // The header is Base64-decoded first; bytes 0,0,1,2 read as 1*256+2 = 258.
        assertEquals(258, CipherUtil.getKmcEncryptedVersion(Base64.getEncoder().encode(header), 0, 4));
        assertEquals(7, CipherUtil.getKeyId(header, 4, 4));
        // A two-byte field fills the high bytes: 1,2 followed by two zero bytes gives 0x01020000.
        assertEquals(0x01020000, CipherUtil.getKeyId(header, 2, 2));
        assertThrows(CipherException.class, () -> CipherUtil.getKmcEncryptedVersion("#".getBytes(), 0, 1));
    }

    @Test
    void passwordHashMatching() throws Exception {
        byte[] salt = "0123456789abcdef0123456789".getBytes(StandardCharsets.UTF_8);
        char[] salts = Base64.getEncoder().encodeToString(salt).toCharArray();
        byte[] hash = IEMPCompatibleEncryptionUtil.encodeWithPBKDF2("pass".toCharArray(), salt);
        // PBKDF2 yields a 32-byte hash; the stored hash and the salt are both passed as Base64
        // text.
        assertEquals(32, hash.length);
        char[] stored = Base64.getEncoder().encodeToString(hash).toCharArray();
        assertTrue(IEMPCompatibleEncryptionUtil.matchPasswordChar("pass".toCharArray(), stored, salts));
        assertFalse(IEMPCompatibleEncryptionUtil.matchPasswordChar("pasS".toCharArray(), stored, salts));
        // another stored hash that differs only in a byte never valid in UTF-8 (0xf8..0xff)
        byte[] other = hash.clone();
        // The hash is fixed for this password and salt, so the scan always stops at the same byte,
        // the first at or above 0xf8.
        int i = 0;
        while ((other[i] & 0xff) < 0xf8) {
            i++;
        }
        // Flipping the low bit keeps the byte within 0xf8..0xff, so only a comparison of raw bytes
        // tells the two hashes apart.
        other[i] ^= 1;
        assertFalse(IEMPCompatibleEncryptionUtil.matchPasswordChar("pass".toCharArray(),
            Base64.getEncoder().encodeToString(other).toCharArray(), salts));
        // A too-short salt text and an empty password both make the check throw.
        assertThrows(Exception.class,
            () -> IEMPCompatibleEncryptionUtil.matchPasswordChar("pass".toCharArray(), stored, "short".toCharArray()));
        assertThrows(Exception.class, () -> IEMPCompatibleEncryptionUtil.matchPasswordChar(new char[0], stored, salts));
    }

    @Test
    void secretHygiene() {
        SecretKeySpec key = new SecretKeySpec(new byte[]{1, 2, 3}, "AES");
        CommonUtil.clearSecret(key);
        // getEncoded returns a copy, so the zeros show the key's own bytes were overwritten.
        assertArrayEquals(new byte[3], key.getEncoded());

        boolean[] closed = {false};
        // close calls close and swallows the IOException it throws; null and a normal stream pass
        // without error.
        CommonUtil.close(() -> {
            closed[0] = true;
            throw new IOException("ignored");
        });
        assertTrue(closed[0]);
        CommonUtil.close((Closeable) null);
        CommonUtil.close(new ByteArrayInputStream(new byte[0]));
    }
}
