package com.huawei.aamonitor.server.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.aamonitor.AamTestEnv;
import com.huawei.aamonitor.exception.AamServiceException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

/**
 * Node configuration through LocalConfigs: loading, the TLS context from JKS stores, the etcd
 * check against a real etcd, and the secure-directory rule. LocalConfigs is static, so every
 * test writes and loads a complete config of its own.
 */
class LocalConfigsTest {
    private static final String STORE_PWD = "store-pwd1";

    private static File keyStore;

    private static File trustStore;

    @BeforeAll
    static void stores() throws Exception {
        AamTestEnv.prepare();
        File dir = new File(AamTestEnv.MONITOR_ROOT, "stores");
        Files.createDirectories(dir.toPath());
        keyStore = new File(dir, "client.jks");
        trustStore = new File(dir, "trust.jks");
        File cer = new File(dir, "client.cer");
        Files.deleteIfExists(keyStore.toPath());
        Files.deleteIfExists(trustStore.toPath());
        keytool("-genkeypair", "-alias", "1", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=aam",
                "-validity", "30", "-storetype", "JKS", "-keystore", keyStore.getPath(), "-storepass", STORE_PWD,
                "-keypass", STORE_PWD);
        keytool("-exportcert", "-alias", "1", "-keystore", keyStore.getPath(), "-storepass", STORE_PWD,
                "-file", cer.getPath());
        keytool("-importcert", "-noprompt", "-alias", "ca", "-file", cer.getPath(), "-storetype", "JKS",
                "-keystore", trustStore.getPath(), "-storepass", STORE_PWD);
    }

    private static void keytool(String... args) throws Exception {
        List<String> cmd = new java.util.ArrayList<>(List.of(System.getProperty("java.home") + "/bin/keytool"));
        cmd.addAll(List.of(args));
        Process process = new ProcessBuilder(cmd).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        assertTrue(process.waitFor(30, TimeUnit.SECONDS), "keytool timed out");
        assertEquals(0, process.exitValue());
    }

    private static Properties config(String etcdUrl) {
        return AamTestEnv.masterConfig(etcdUrl, keyStore, trustStore, STORE_PWD);
    }

    private static boolean load(Properties props) throws Exception {
        LocalConfigs.setConfigFile(AamTestEnv.write(props, "aam.properties").getPath());
        return LocalConfigs.init();
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    void configIsLoadedIntoTheGetters() throws Exception {
        Properties props = config("http://127.0.0.1:2379");
        LocalConfigs.setConfigFile(AamTestEnv.write(props, "aam.properties").getPath());
        assertNotNull(LocalConfigs.pureInit());
        assertEquals("master", LocalConfigs.getRole());
        assertEquals("127.0.0.1", LocalConfigs.getIp());
        assertEquals("127.0.0.1", LocalConfigs.loadLocalIp());
        assertEquals(8099, LocalConfigs.getPort());
        assertEquals("dc1", LocalConfigs.getMasterSite());
        assertEquals("dc1_dc2", LocalConfigs.getDcStatusKey());
        assertEquals("http://127.0.0.1:2379", LocalConfigs.getEtcdServers());
        assertEquals("ks-pwd", String.valueOf(LocalConfigs.getPwdofks()));
        assertEquals(STORE_PWD, String.valueOf(LocalConfigs.getTrustStorePhase()));
        assertEquals("TLSv1.3,TLSv1.2", LocalConfigs.getEtcdProtocols());
        assertEquals(new File(AamTestEnv.MONITOR_ROOT, "etcd_params.properties").getPath(),
                LocalConfigs.getEtcdParamsFile());

        // public and remote servers join the list when they are to be connected
        props.setProperty("aam.public.etcdservers", "http://127.0.0.3:2379");
        props.setProperty("aam.remote.connect", "true");
        assertTrue(load(props));
        assertEquals("http://127.0.0.1:2379,http://127.0.0.3:2379,http://127.0.0.2:2379",
                LocalConfigs.getEtcdServers());
    }

    @Test
    void badRoleOrPlainPasswordFailsInit() throws Exception {
        Properties props = config("http://127.0.0.1:2379");
        props.setProperty("aam.local.role", "boss");
        assertFalse(load(props));
        assertNull(LocalConfigs.pureInit());

        props = config("http://127.0.0.1:2379");
        props.setProperty("aam.local.pwdofks", "ks-pwd");
        assertFalse(load(props));
    }

    @Test
    void tlsContextComesFromTheJksStores() throws Exception {
        assertTrue(load(config("https://127.0.0.1:2379")));
        SSLContext context = LocalConfigs.etcdSSLContext();
        assertNotNull(context);
        assertEquals("TLS", context.getProtocol());

        Properties props = config("https://127.0.0.1:2379");
        props.setProperty("aam.local.etcdKeystorePhase", AamTestEnv.enc("wrong-pwd"));
        assertTrue(load(props));
        assertNull(LocalConfigs.etcdSSLContext());
    }

    @Test
    void etcdCheckIsTrueWhileEtcdRunsAndFalseOnceStopped(@TempDir File dataDir) throws Exception {
        int clientPort = freePort();
        int peerPort = freePort();
        String clientUrl = "http://127.0.0.1:" + clientPort;
        String peerUrl = "http://127.0.0.1:" + peerPort;
        assertTrue(load(config(clientUrl)));
        ProcessBuilder builder = new ProcessBuilder("etcd", "--name", "aam", "--data-dir", dataDir.getPath() + "/data",
                "--listen-client-urls", clientUrl, "--advertise-client-urls", clientUrl,
                "--listen-peer-urls", peerUrl, "--initial-advertise-peer-urls", peerUrl,
                "--initial-cluster", "aam=" + peerUrl)
                .redirectErrorStream(true).redirectOutput(new File(dataDir, "etcd.log"));
        if (System.getProperty("os.arch").toLowerCase(Locale.ROOT).contains("aarch64")) {
            builder.environment().put("ETCD_UNSUPPORTED_ARCH", "arm64");
        }
        Process etcd = builder.start();
        try {
            boolean healthy = false;
            long deadline = System.currentTimeMillis() + 20_000;
            while (!healthy && etcd.isAlive() && System.currentTimeMillis() < deadline) {
                healthy = LocalConfigs.initAllEtcdClient();
                if (!healthy) {
                    Thread.sleep(200);
                }
            }
            assertTrue(healthy, "etcd did not answer healthy");
        } finally {
            etcd.destroy();
            if (!etcd.waitFor(10, TimeUnit.SECONDS)) {
                etcd.destroyForcibly().waitFor();
            }
        }
        assertFalse(LocalConfigs.initAllEtcdClient());
    }

    @Test
    void propertiesOutsideTheSecureRootsAreRefused(@TempDir File outside) throws Exception {
        File outsideFile = new File(outside, "a.properties");
        Files.writeString(outsideFile.toPath(), "k=outside\n");
        File link = new File(AamTestEnv.MONITOR_ROOT, "link.properties");
        Files.deleteIfExists(link.toPath());
        Files.createSymbolicLink(link.toPath(), outsideFile.toPath());
        File inside = new File(AamTestEnv.MONITOR_ROOT, "inside.properties");
        Files.writeString(inside.toPath(), "k=inside\n");

        Properties props = new Properties();
        for (String path : new String[] {outsideFile.getPath(), link.getPath(), null}) {
            AamServiceException refused = assertThrows(AamServiceException.class,
                    () -> LocalConfigs.readPropertiesFromFile(path, props));
            assertEquals("Configuration file not in secure path, exit.", refused.getMessage());
        }
        assertTrue(props.isEmpty());
        LocalConfigs.readPropertiesFromFile(inside.getPath(), props);
        assertEquals("inside", props.getProperty("k"));
    }
}
