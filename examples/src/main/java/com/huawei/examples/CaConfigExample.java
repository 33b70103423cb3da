/*
 * Sets up the files that key management needs, then makes a root CA in three steps: key, signing
 * request, certificate. It prints the manifest and the certificate's subject and validity, read
 * with the JDK. Next it writes a node config whose passwords are encoded with the key management,
 * loads it through LocalConfigs, and checks that the keystore password decodes back.
 */
package com.huawei.examples;

import com.huawei.aamonitor.cert.CertEncryptType;
import com.huawei.aamonitor.cert.mgmt.ca.InitCaCertMgmt;
import com.huawei.aamonitor.cert.mgmt.ca.InitCaCsrMgmt;
import com.huawei.aamonitor.cert.mgmt.ca.InitCaKeyMgmt;
import com.huawei.aamonitor.cert.util.CertPathUtil;
import com.huawei.aamonitor.server.config.LocalConfigs;
import com.huawei.aamonitor.util.EnvsUtil;
import com.huawei.aamonitor.util.encryption.CloudSOPEncryptionImpl;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Properties;

/**
 * CA management and node configuration: makes a new root CA with openssl under the etcd root
 * (a temporary APP_ROOT), prints the manifest and the certificate, then loads a node config
 * whose passwords are encrypted with the key management.
 */
public final class CaConfigExample {
    /**
     * Only main is used; no instances are made.
     */
    private CaConfigExample() {
    }

    public static void main(String[] args) throws Exception {
        // the key management needs these two files (empty ones start a new key store)
        touch(new File(System.getenv("APP_ROOT"), "envs/env.properties"));
        touch(new File(System.getenv("CIPHER_ROOT"), "master/master.ksf"));

        // The steps run in this order because the request is made from the key and the certificate
        // from the request.
        new InitCaKeyMgmt("Example-pwd1".toCharArray(), CertEncryptType.RSA).generate();
        new InitCaCsrMgmt(CertEncryptType.RSA).generate();
        new InitCaCertMgmt(CertEncryptType.RSA).generate();
        File caFolder = new File(CertPathUtil.getCaFolder());
        System.out.println("manifest: " + Files.readString(new File(caFolder, "manifest.json").toPath()));
        try (InputStream in = Files.newInputStream(new File(caFolder, "ca.cer").toPath())) {
            // The JDK X.509 factory reads the certificate, independently of the tools that made
            // it.
            X509Certificate cer = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
            System.out.println("subject: " + cer.getSubjectX500Principal());
            System.out.println("valid:   " + cer.getNotBefore() + " .. " + cer.getNotAfter());
        }

        Properties props = new Properties();
        props.setProperty("aam.local.role", "master");
        props.setProperty("aam.local.ip", "127.0.0.1");
        props.setProperty("aam.local.port", "8099");
        props.setProperty("aam.mastersite", "dc1");
        props.setProperty("aam.local.dcserial", "dc1");
        // Password values are stored encoded, and LocalConfigs is expected to decode them on load.
        props.setProperty("aam.local.pwdofks", encode("ks-pwd"));
        props.setProperty("aam.local.pwdofts", encode("ts-pwd"));
        // Certificate and store paths point into the CA folder made above.
        props.setProperty("aam.local.clientCertPath", caFolder + "/client.cer");
        props.setProperty("aam.local.trustCertPath", caFolder + "/ca.cer");
        props.setProperty("aam.local.etcdservers", "http://127.0.0.1:2379");
        props.setProperty("aam.public.etcdservers", "http://127.0.0.1:2379");
        props.setProperty("aam.remote.1.dcserial", "dc2");
        props.setProperty("aam.remote.1.etcdservers", "http://127.0.0.2:2379");
        props.setProperty("aam.local.etcdKeystoreFile", caFolder + "/client.jks");
        props.setProperty("aam.local.etcdKeystorePhase", encode("ks-pwd"));
        props.setProperty("aam.local.etcdTruststoreFile", caFolder + "/trust.jks");
        props.setProperty("aam.local.etcdTruststorePhase", encode("ts-pwd"));
        // The config lives under the monitor root, and its folder is created first.
        File config = new File(EnvsUtil.getMonitorRoot(), "conf/aam.properties");
        Files.createDirectories(config.getParentFile().toPath());
        try (OutputStream out = Files.newOutputStream(config.toPath())) {
            props.store(out, null);
        }
        // The file path must be set before init, which reads it.
        LocalConfigs.setConfigFile(config.getPath());
        System.out.println("config " + config + " loaded: " + LocalConfigs.init());
        // The final check compares the decoded keystore password with the original plain text.
        System.out.println("role=" + LocalConfigs.getRole() + " ip=" + LocalConfigs.getIp() + " port="
                + LocalConfigs.getPort() + " etcd=" + LocalConfigs.getEtcdServers() + " dcStatusKey="
                + LocalConfigs.getDcStatusKey() + " keystore pwd decrypts: "
                + "ks-pwd".equals(String.valueOf(LocalConfigs.getKeyStorePhase())));
        // the key management keeps a refresh thread running
        System.exit(0);
    }

    /**
     * Encodes a password with the key-management encryption helper, so the stored value is not
     * plain text.
     */
    private static String encode(String plain) {
        return CloudSOPEncryptionImpl.encode(plain.toCharArray());
    }

    /**
     * Creates the file only when it is missing, so an existing key store is not emptied.
     */
    private static void touch(File file) throws Exception {
        Files.createDirectories(file.getParentFile().toPath());
        if (!file.exists()) {
            Files.createFile(file.toPath());
        }
    }
}
