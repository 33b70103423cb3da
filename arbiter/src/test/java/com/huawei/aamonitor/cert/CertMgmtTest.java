package com.huawei.aamonitor.cert;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.aamonitor.AamTestEnv;
import com.huawei.aamonitor.cert.mgmt.CertManifestMgmt;
import com.huawei.aamonitor.cert.mgmt.ca.CaCertMgmt;
import com.huawei.aamonitor.cert.mgmt.ca.InitCaCertMgmt;
import com.huawei.aamonitor.cert.mgmt.ca.InitCaCsrMgmt;
import com.huawei.aamonitor.cert.mgmt.ca.InitCaKeyMgmt;
import com.huawei.aamonitor.exception.CertException;
import com.huawei.aamonitor.exception.FileException;
import com.huawei.aamonitor.util.cmd.CmdAgentUtil;
import com.huawei.aamonitor.util.encryption.CloudSOPEncryptionImpl;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Manifest, a new CA made with openssl, and replacing the CA with backup and rollback, all under
 * the etcd root in target/app.
 */
class CertMgmtTest {
    private static final File CA = new File(AamTestEnv.ETCD_ROOT, "ca");

    @BeforeEach
    void cleanRoots() throws Exception {
        AamTestEnv.prepare();
        FileUtils.cleanDirectory(AamTestEnv.ETCD_ROOT);
    }

    private static void makeCa(String pwd) throws CertException {
        new InitCaKeyMgmt(pwd.toCharArray(), CertEncryptType.RSA).generate();
        new InitCaCsrMgmt(CertEncryptType.RSA).generate();
        new InitCaCertMgmt(CertEncryptType.RSA).generate();
    }

    private static String keyPass() throws Exception {
        return String.valueOf(CloudSOPEncryptionImpl.decode(
                CertManifestMgmt.getCaManifest("ca_key.pem", "keyPass").toCharArray()));
    }

    private static byte[] read(File dir, String name) throws Exception {
        return Files.readAllBytes(new File(dir, name).toPath());
    }

    @Test
    void manifestEntriesAreSavedReplacedAndRead() throws Exception {
        CertManifestMgmt.saveCaManifest("ca.cer", Map.of("format", "PEM", "storeType", "X509"));
        CertManifestMgmt.saveSslManifest("server.cer", Map.of("format", "PEM"));
        assertEquals("PEM", CertManifestMgmt.getCaManifest("ca.cer", "format"));
        assertEquals("X509", CertManifestMgmt.getCaManifest("ca.cer", "storeType"));
        assertEquals("PEM", CertManifestMgmt.getSslManifest("server.cer", "format"));
        assertEquals("", CertManifestMgmt.getCaManifest("ca.cer", "keyPass"));
        assertEquals("", CertManifestMgmt.getCaManifest("other.cer", "format"));

        // a save replaces the whole entry of the file; other entries stay
        CertManifestMgmt.saveCaManifest("ca_key.pem", Map.of("format", "PEM"));
        CertManifestMgmt.saveCaManifest("ca.cer", Map.of("storeType", "X509"));
        assertEquals("", CertManifestMgmt.getCaManifest("ca.cer", "format"));
        assertEquals("PEM", CertManifestMgmt.getCaManifest("ca_key.pem", "format"));

        // a stored null value is an invalid key
        CertManifestMgmt.saveCaManifest("ca.cer", Collections.singletonMap("format", null));
        FileException invalid = assertThrows(FileException.class,
                () -> CertManifestMgmt.getCaManifest("ca.cer", "format"));
        assertEquals("invalid key", invalid.getMessage());
    }

    @Test
    void newCaIsMadeWithOpensslAndRecordedInTheManifest() throws Exception {
        makeCa("Ca-pwd#1");

        assertTrue(new File(CA, "ca.csr").isFile());
        String key = new String(read(CA, "ca_key.pem"));
        assertTrue(key.startsWith("-----BEGIN RSA PRIVATE KEY-----") && key.contains("ENCRYPTED"), key);
        X509Certificate cer;
        try (InputStream in = Files.newInputStream(new File(CA, "ca.cer").toPath())) {
            cer = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        assertEquals("CN=OSS3.0 CA,OU=Sample Unit,O=Sample Corp,L=Sampletown,ST=Sample Province,C=CN",
                cer.getSubjectX500Principal().getName());
        assertEquals(cer.getSubjectX500Principal(), cer.getIssuerX500Principal());
        assertTrue(cer.getBasicConstraints() >= 0);
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        assertEquals(today.minusDays(10).atStartOfDay(ZoneOffset.UTC).toInstant(), cer.getNotBefore().toInstant());
        assertEquals(today.plusDays(3640).atStartOfDay(ZoneOffset.UTC).toInstant(), cer.getNotAfter().toInstant());
        cer.verify(cer.getPublicKey());

        assertEquals("Ca-pwd#1", keyPass());
        assertEquals("PKCS1", CertManifestMgmt.getCaManifest("ca_key.pem", "storeType"));
        assertEquals("X509", CertManifestMgmt.getCaManifest("ca.cer", "storeType"));

        // a step whose file exists fails and keeps the file; clear removes it
        byte[] keyBytes = read(CA, "ca_key.pem");
        InitCaKeyMgmt again = new InitCaKeyMgmt("other".toCharArray(), CertEncryptType.RSA);
        CertException exists = assertThrows(CertException.class, again::generate);
        assertTrue(exists.getMessage().startsWith("generate ca key failed"), exists.getMessage());
        assertArrayEquals(keyBytes, read(CA, "ca_key.pem"));
        new InitCaCertMgmt(CertEncryptType.RSA).clear();
        new InitCaCsrMgmt(CertEncryptType.RSA).clear();
        again.clear();
        assertFalse(new File(CA, "ca.cer").exists() || new File(CA, "ca.csr").exists()
                || new File(CA, "ca_key.pem").exists());
    }

    @Test
    void replacingTheCaChecksThePasswordAndRollsBack() throws Exception {
        makeCa("new-pwd1");
        File newCa = new File(AamTestEnv.ETCD_ROOT, "new_ca");
        FileUtils.moveDirectory(CA, newCa);
        makeCa("old-pwd1");
        byte[] oldCer = read(CA, "ca.cer");
        byte[] oldKey = read(CA, "ca_key.pem");
        File backup = new File(AamTestEnv.ETCD_ROOT, "ca_bak");

        // a wrong password fails the check, and revert restores the old CA from the backup
        CaCertMgmt wrong = new CaCertMgmt(newCa.getPath(), "wrong-pwd", true, CertEncryptType.RSA);
        wrong.backup();
        CertException failed = assertThrows(CertException.class, wrong::replace);
        assertTrue(failed.getMessage().startsWith("failed to check ca password"), failed.getMessage());
        wrong.revert();
        assertArrayEquals(oldCer, read(CA, "ca.cer"));
        assertArrayEquals(oldKey, read(CA, "ca_key.pem"));
        assertFalse(backup.exists());
        assertEquals("old-pwd1", keyPass());

        CaCertMgmt right = new CaCertMgmt(newCa.getPath(), "new-pwd1", true, CertEncryptType.RSA);
        right.backup();
        assertTrue(backup.isDirectory());
        right.replace();
        right.clearBackup();
        assertArrayEquals(read(newCa, "ca.cer"), read(CA, "ca.cer"));
        assertArrayEquals(read(newCa, "ca_key.pem"), read(CA, "ca_key.pem"));
        assertFalse(backup.exists());
        assertEquals("new-pwd1", keyPass());

        // the current CA is no new source; replaceCipher only stores the new password
        assertThrows(FileException.class, () -> new CaCertMgmt(CA.getPath(), "x", true, CertEncryptType.RSA));
        new CaCertMgmt(CA.getPath(), "changed-pwd", false, CertEncryptType.RSA).replaceCipher();
        assertEquals("changed-pwd", keyPass());
    }

    @Test
    void aTimedOutScriptIsEndedWithWhatItStarted() throws Exception {
        File late = new File(AamTestEnv.ETCD_ROOT, "late.pem");
        File script = new File(AamTestEnv.ETCD_ROOT, "slow.sh");
        Files.writeString(script.toPath(), "sh -c 'sleep 1; touch " + late.getPath() + "'\n");
        assertEquals("137", new CmdAgentUtil().executeScript(List.of(), script.getPath(), 300).getRetCode());
        Thread.sleep(1500);
        assertFalse(late.exists());
    }
}
