package com.huawei.aamonitor;

import com.huawei.aamonitor.util.EnvsUtil;
import com.huawei.aamonitor.util.encryption.CloudSOPEncryptionImpl;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Properties;

/**
 * Test roots: the key store files CipherManager needs, the etcd and monitor roots under target/app,
 * and config files written there.
 */
public final class AamTestEnv {
    /**
     * Both roots are resolved once, when the class loads.
     */
    public static final File ETCD_ROOT = new File(EnvsUtil.getEtcdRoot());

    public static final File MONITOR_ROOT = new File(EnvsUtil.getMonitorRoot());

    private AamTestEnv() {
    }

    public static void prepare() throws IOException {
        // A missing APP_ROOT or CIPHER_ROOT makes these paths relative to the working directory.
        touch(new File(System.getenv("APP_ROOT"), "envs/env.properties"));
        touch(new File(System.getenv("CIPHER_ROOT"), "master/master.ksf"));
        Files.createDirectories(MONITOR_ROOT.toPath());
        Files.createDirectories(ETCD_ROOT.toPath());
    }

    private static void touch(File file) throws IOException {
        // Existing files are left as they are, so prepare can run more than once.
        if (!file.exists()) {
            Files.createDirectories(file.getParentFile().toPath());
            Files.createFile(file.toPath());
        }
    }

    /**
     * The password properties below go through this, so the config holds encoded text.
     */
    public static String enc(String plain) {
        return CloudSOPEncryptionImpl.encode(plain.toCharArray());
    }

    /**
     * A complete master config: local and public etcd at the given URL, one remote DC.
     */
    public static Properties masterConfig(String etcdUrl, File keyStore, File trustStore, String storePwd) {
        Properties props = new Properties();
        props.setProperty("aam.local.role", "master");
        props.setProperty("aam.local.ip", "127.0.0.1");
        props.setProperty("aam.local.port", "8099");
        props.setProperty("aam.mastersite", "dc1");
        props.setProperty("aam.local.dcserial", "dc1");
        props.setProperty("aam.local.pwdofks", enc("ks-pwd"));
        props.setProperty("aam.local.pwdofts", enc("ts-pwd"));
        props.setProperty("aam.local.clientCertPath", keyStore.getPath());
        props.setProperty("aam.local.trustCertPath", trustStore.getPath());
        // Local and public etcd point at the same URL.
        props.setProperty("aam.local.etcdservers", etcdUrl);
        props.setProperty("aam.public.etcdservers", etcdUrl);
        props.setProperty("aam.remote.1.dcserial", "dc2");
        props.setProperty("aam.remote.1.etcdservers", "http://127.0.0.2:2379");
        // The remote DC is listed but not connected.
        props.setProperty("aam.remote.connect", "false");
        props.setProperty("aam.local.etcdKeystoreFile", keyStore.getPath());
        props.setProperty("aam.local.etcdKeystorePhase", enc(storePwd));
        props.setProperty("aam.local.etcdTruststoreFile", trustStore.getPath());
        props.setProperty("aam.local.etcdTruststorePhase", enc(storePwd));
        return props;
    }

    public static File write(Properties props, String name) throws IOException {
        File file = new File(MONITOR_ROOT, name);
        try (OutputStream out = Files.newOutputStream(file.toPath())) {
            // A null comment still leaves the date line that Properties.store always writes.
            props.store(out, null);
        }
        return file;
    }
}
