/*
 * Loads this monitor's local settings from a properties file and exposes them through static
 * getters. The config file path must be set with setConfigFile before init, which reads the file
 * into shared static state and then runs role-specific setup. Master and slave run initNce, which
 * reads cert passwords, port, master site and cert paths and then the shared initPublic part;
 * third runs initPublic alone. initPublic fills IP, DC serial, etcd server lists, the remote DC
 * map, the DC status key, the combined etcd server string, keystore settings and TLS settings.
 * pureInit and etcdSSLContext read this state, and nothing here clears the properties or the
 * remote map, so a second init adds to what the first loaded.
 */
package com.huawei.aamonitor.server.config;

import com.huawei.aamonitor.exception.AamServiceException;
import com.huawei.aamonitor.server.config.entity.AAMConfig;
import com.huawei.aamonitor.server.config.entity.EtcdServerConfig;
import com.huawei.aamonitor.server.config.entity.KeyStoreConfig;
import com.huawei.aamonitor.util.ExceptionStackLogger;
import com.huawei.aamonitor.util.encryption.CloudSOPEncryptionImpl;
import com.huawei.aamonitor.util.etcd.AAMEtcdClient;
import com.huawei.aamonitor.util.file.AAMSecureFileUtil;
import com.huawei.aamonitor.util.log.LogbackUtil;
import com.huawei.raft.config.ClusterConfig;
import com.huawei.raft.config.NodeInfo;
import com.huawei.raft.utils.LoadInfoUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Logger;

/**
 * LocalConfigs: 配置从本地配置文件中读取
 */
public final class LocalConfigs {
    private static final Logger LOG = LogbackUtil.getInstance();
    /**
     * Holds role, port, IP, TLS settings, cert paths, the DC status key and both file paths;
     * getConfigFile reads from here, so setConfigFile must run first.
     */
    private static final AAMConfig AAM_CONFIG = new AAMConfig();
    /**
     * Holds the local, remote, public and combined etcd server strings, the local and pair DC
     * serials and the master site.
     */
    private static final EtcdServerConfig ETCD_SERVER_CONFIG = new EtcdServerConfig();
    /**
     * Holds passwords and phases as read from the file; the getters decode them on each call
     * instead of caching decoded values.
     */
    private static final KeyStoreConfig KEY_STORE_CONFIG = new KeyStoreConfig();

    /**
     * properties of the local config file
     */
    private static final Properties AAM_PROPERTIES = new Properties();

    /**
     * Remote DC serial to its etcd servers; propGetRemoteEtcdMap adds at most one entry per init
     * because it stops at the first complete index.
     */
    private static final Map<String, String> REMOTE_ETCD_SERVERS_MAP = new ConcurrentHashMap<>();

    private LocalConfigs() {
    }

    /**
     * runs {@link #init} and builds the raft cluster config, without {@link #initAllEtcdClient}
     *
     * @return ClusterConfig, or null if init failed
     */
    public static ClusterConfig pureInit() {
        // Callers must treat a null result as a failed start.
        if (!init()) {
            LOG.error("LocalConfigs init error, stop.");
            return null;
        }
        // raft config
        String urlLocal = ETCD_SERVER_CONFIG.getLocalEtcdServers();
        String urlRemote = ETCD_SERVER_CONFIG.getRemoteEtcdServers();
        String urlPublic = ETCD_SERVER_CONFIG.getPublicEtcdServers();
        // The outer port comes from the local etcd server string and the common port is the next
        // one, e.g. a parsed port of 2379 gives a common port of 2380; a non-numeric port throws
        // NumberFormatException.
        int outerPort = Integer.parseInt(LoadInfoUtils.getPortFromIpPortFormat(urlLocal));
        int commonPort = outerPort + 1;
        // The remote part here is aam.remote.1.etcdservers only, even when the remote map was
        // filled from a later index.
        List<NodeInfo> listNodeInfo = LoadInfoUtils.loadIpsFromStrings(urlLocal, urlRemote, urlPublic);
        String localIp = loadLocalIp();
        return new ClusterConfig(commonPort, outerPort, listNodeInfo, localIp);
    }

    /**
     * generate SSL context for etcd usage
     *
     * @return SSLContext
     *
     */
    public static SSLContext etcdSSLContext() {
        // Both store paths must pass the secure-directory check before any file is opened; each
        // failure returns null, so callers must handle a null context.
        String clientCertPath = AAM_PROPERTIES.getProperty("aam.local.etcdKeystoreFile");
        if (!AAMSecureFileUtil.isInSecureDirWithoutInput(clientCertPath)) {
            LOG.error("clientCertPath not in secure dir");
            return null;
        }
        String trustCertPath = AAM_PROPERTIES.getProperty("aam.local.etcdTruststoreFile");
        if (!AAMSecureFileUtil.isInSecureDirWithoutInput(trustCertPath)) {
            LOG.error("trustCertPath not in secure dir");
            return null;
        }

        // Declared outside the try so the finally block can wipe them on every exit path.
        char[] pwdOfks = null;
        char[] pwdOfts = null;
        try (
                InputStream inClientCert = Files.newInputStream(Paths.get(clientCertPath));
                InputStream inTrustCert = Files.newInputStream(Paths.get(trustCertPath))
        ) {
            // Phases are kept encoded in the properties and decoded only here, right before the
            // stores are loaded.
            String keyP = AAM_PROPERTIES.getProperty("aam.local.etcdKeystorePhase");
            pwdOfks = CloudSOPEncryptionImpl.decode(keyP.toCharArray());
            String trustP = AAM_PROPERTIES.getProperty("aam.local.etcdTruststorePhase");
            pwdOfts = CloudSOPEncryptionImpl.decode(trustP.toCharArray());
            // A failed decode aborts with null before any store is touched.
            if (pwdOfks == null || pwdOfts == null) {
                LOG.error("get LocalConfigs error");
                return null;
            }

            // Both files are read as JKS; the keystore password also serves as the private key
            // password in kmf.init below.
            KeyStore ks = KeyStore.getInstance("JKS");
            KeyStore tks = KeyStore.getInstance("JKS");
            ks.load(inClientCert, pwdOfks);
            tks.load(inTrustCert, pwdOfts);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
            TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
            kmf.init(ks, pwdOfks);
            tmf.init(tks);
            SSLContext ctx = SSLContext.getInstance("TLS");
            // Passing null as the SecureRandom lets the JSSE provider use its default source.
            ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            return ctx;
        } catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException e) {
            LOG.error("found error when load Manager or init SSLContext.");
            return null;
        } catch (KeyManagementException | CertificateException e) {
            LOG.error("failed to get SSLContext with KeyManagementException or CertificateException error.");
            return null;
        } catch (IOException e) {
            LOG.error("failed to get SSLContext with IOException.");
            return null;
        } finally {
            // Runs after the early returns too, so decoded passwords are overwritten with NUL
            // characters whether or not the context was built.
            if (pwdOfks != null) {
                Arrays.fill(pwdOfks, '\0');
            }
            if (pwdOfts != null) {
                Arrays.fill(pwdOfts, '\0');
            }
        }
    }

    /**
     * find local IP from properties, for raft init
     *
     * @return String ip
     */
    public static String loadLocalIp() {
        // The raw aam.local.ip value goes to LoadInfoUtils.getRealIPFromIPPortFormat, which
        // returns the IP string used for raft.
        return LoadInfoUtils.getRealIPFromIPPortFormat(AAM_PROPERTIES.getProperty("aam.local.ip"));
    }

    /**
     * init config from the local config file
     *
     * @return boolean
     */
    public static boolean init() {
        try {
            readPropertiesFromFile(getConfigFile(), AAM_PROPERTIES);
            // Role is checked first; an unknown role returns false before any other key is read.
            propGetRole();
            if ("master".equals(AAM_CONFIG.getRole())
                    || "slave".equals(AAM_CONFIG.getRole())) {
                initNce();
            } else if ("third".equals(AAM_CONFIG.getRole())) {
                // The third role skips initNce, so its cert passwords, port, master site and
                // client/trust cert paths stay unset.
                initPublic();
            } else {
                LOG.error("role config false: aam.local.role is invalid");
                return false;
            }

            LOG.info("init OK.");
            return true;
        } catch (AamServiceException e) {
            LOG.error(e.getMessage());
            return false;
        }
    }

    /**
     * Steps run in order and the first exception stops the rest, including the shared initPublic
     * part.
     */
    private static void initNce() throws AamServiceException {
        propGetCertPwd();
        propGetPort();
        propGetMasterSite();
        propGetCertPath();
        initPublic();
    }

    /**
     * propGetDcSerial must run before propGetEtcdServers, because building the DC status key
     * compares against the local serial and would fail on null.
     */
    private static void initPublic() throws AamServiceException {
        propGetIP();
        propGetDcSerial();
        propGetEtcdServers();
        propGetSslProtocals();
        // 设置加密套件和etcd协议
        initSsl();
    }

    /**
     * init ssl ciphers and etcd protocols
     *
     * @return boolean
     */
    public static boolean initSsl() {
        // Always returns true; it only reads properties, so with nothing loaded both values fall
        // back to their defaults.
        propGetSslCiphers();
        propGetEtcdProtocals();
        return true;
    }

    private static void propGetRole() throws AamServiceException {
        String role = AAM_PROPERTIES.getProperty("aam.local.role");
        // A missing key and an empty value are both rejected.
        if (StringUtils.isEmpty(role)) {
            throw new AamServiceException("role config false: aam.local.role is empty");
        }
        AAM_CONFIG.setRole(role);
    }

    private static void propGetSslProtocals() {
        // The default applies only when the key is absent; a key present with an empty value is
        // stored as an empty string.
        AAM_CONFIG.setSslProtocols(AAM_PROPERTIES.getProperty("aam.local.sslEnabledProtocols", "TLSv1.3,TLSv1.2"));
    }

    private static void propGetEtcdProtocals() {
        AAM_CONFIG.setEtcdProtocols(AAM_PROPERTIES.getProperty("aam.local.sslEtcdProtocols", "TLSv1.3,TLSv1.2"));
    }

    private static void propGetSslCiphers() {
        // Comma-separated default suite list, used only when aam.local.setEnabledCipherSuites is
        // absent.
        String enabledCiphers = "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384,TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,"
                + "TLS_AES_128_GCM_SHA256,TLS_AES_256_GCM_SHA384";
        AAM_CONFIG.setSslCiphers(
                AAM_PROPERTIES.getProperty("aam.local.setEnabledCipherSuites", enabledCiphers));
    }

    public static String getRole() {
        return AAM_CONFIG.getRole();
    }

    private static void propGetCertPwd() throws AamServiceException {

        // A missing key becomes an empty array after trim; the null check below tests the decoded
        // results, not these raw arrays.
        KEY_STORE_CONFIG.setPofks(AAM_PROPERTIES.getProperty("aam.local.pwdofks", "")
                .trim().toCharArray());
        KEY_STORE_CONFIG.setPofts(AAM_PROPERTIES.getProperty("aam.local.pwdofts", "")
                .trim().toCharArray());
        if (null == getPwdofks() || null == getPwdofts()) {
            throw new AamServiceException("cert pwd not get");
        }
    }

    private static void propGetDcSerial() throws AamServiceException {
        // Init fails when aam.local.dcserial is missing or empty.
        ETCD_SERVER_CONFIG.setDcSerial(AAM_PROPERTIES.getProperty("aam.local.dcserial"));
        if (StringUtils.isEmpty(getDcSerial())) {
            throw new AamServiceException("dcSerial config false: aam.local.dcserial is null.");
        }
    }

    private static void propGetMasterSite() throws AamServiceException {
        // The value is read from aam.mastersite; missing or empty fails init.
        ETCD_SERVER_CONFIG.setMasterSite(AAM_PROPERTIES.getProperty("aam.mastersite"));
        if (StringUtils.isEmpty(getMasterSite())) {
            throw new AamServiceException("mastersite config false: aam.local.mastersite is null.");
        }
    }

    private static void propGetCertPath() throws AamServiceException {

        // Only null paths fail; an empty string is accepted here.
        AAM_CONFIG.setClientCertPath(AAM_PROPERTIES.getProperty("aam.local.clientCertPath"));
        AAM_CONFIG.setTrustCertPath(AAM_PROPERTIES.getProperty("aam.local.trustCertPath"));
        if (null == getClientCertPath() || null == getTrustCertPath()) {
            throw new AamServiceException("cert path not get");
        }
    }

    private static void propGetEtcdServers() throws AamServiceException {
        // Order matters: the connect flags and remote map must be set before propBuildEtcdServers
        // uses them, and the map supplies the pair serial used for the DC status key.
        ETCD_SERVER_CONFIG.setLocalEtcdServers(AAM_PROPERTIES.getProperty("aam.local.etcdservers"));
        ETCD_SERVER_CONFIG.setRemoteEtcdServers(AAM_PROPERTIES.getProperty("aam.remote.1.etcdservers"));
        ETCD_SERVER_CONFIG.setPublicEtcdServers(AAM_PROPERTIES.getProperty("aam.public.etcdservers"));
        propGetPublicConnect();
        propGetRemoteEtcdMap();
        propGetRemoteConnect();
        propGetCompareDcSerial();
        propBuildEtcdServers();
        propGetEtcdKeyStore();
        propGetEtcdTrustStore();
    }

    private static void propGetCompareDcSerial() {
        // Orders the two serials so both DCs build the same key, e.g. local "dc2" with pair "dc1"
        // gives "dc1_dc2" on either side. Without a remote DC the pair serial is null and no key is
        // built; propBuildEtcdServers then reports the missing remote DC.
        if (getPairDCSerial() == null) {
            return;
        }
        // compareTo is lexicographic, so "dc10" sorts before "dc2" and the key becomes "dc10_dc2".
        if (getDcSerial().compareTo(getPairDCSerial()) < 0) {
            AAM_CONFIG.setDcStatusKey(getDcSerial() + '_' + getPairDCSerial());
        } else {
            AAM_CONFIG.setDcStatusKey(getPairDCSerial() + '_' + getDcSerial());
        }
    }

    private static void propGetEtcdKeyStore() throws AamServiceException {
        // A null path is not stored, so the check below sees whatever keystore file AAM_CONFIG
        // already held.
        setKeyStoreFile(AAM_PROPERTIES.getProperty("aam.local.etcdKeystoreFile"));
        KEY_STORE_CONFIG.setKeyStorePhase(AAM_PROPERTIES.getProperty(
                "aam.local.etcdKeystorePhase").toCharArray());

        // The phase is checked after decoding, so a phase that fails to decode to null also fails
        // init.
        if (null == getKeyStoreFile() || null == getKeyStorePhase()) {
            throw new AamServiceException("No keystore found, can not verify etcd server");
        }
    }

    private static void propGetEtcdTrustStore() {
        // No validation here; aliases default to "1" for the keystore and "ca" for the truststore.
        setTrustStoreFile(AAM_PROPERTIES.getProperty("aam.local.etcdTruststoreFile"));
        KEY_STORE_CONFIG.setTrustStorePhase(
                AAM_PROPERTIES.getProperty("aam.local.etcdTruststorePhase").toCharArray());
        AAM_CONFIG.setKeyStoreAlias(AAM_PROPERTIES.getProperty("aam.local.etcdKeyStoreAlias", "1"));
        AAM_CONFIG.setTrustStoreAlias(AAM_PROPERTIES.getProperty("aam.local.etcdTrustStoreAlias", "ca"));
    }

    /**
     * Builds a comma-joined list: local servers first, then public servers, then remote servers,
     * each only if enabled.
     */
    private static void propBuildEtcdServers() throws AamServiceException {
        if (null == getLocalEtcdServers()) {
            throw new AamServiceException("Configuration file error: aam.local.etcdservers=null.");
        }

        StringBuilder stringBuilder = new StringBuilder(getLocalEtcdServers());
        // Public servers must be configured even when aam.public.connect is false.
        if (null == getPublicEtcdServers()) {
            throw new AamServiceException("Configuration file error: aam.public.etcdservers=null");
        } else if (AAM_CONFIG.isPublicEtcdConnect() && !Objects.equals(getLocalEtcdServers(), getPublicEtcdServers())) {
            stringBuilder.append(',').append(getPublicEtcdServers());
        } else {
            LOG.info("Do nothing, propBuildEtcdServers");
        }
        // At least one remote DC is required even when aam.remote.connect is false.
        if (getRemoteEtcdServersMap().isEmpty()) {
            throw new AamServiceException("Configuration file error: no remote dc to monitor.");
        }
        if (AAM_CONFIG.isRemoteEtcdConnect()) {
            // With connect enabled, each map value is appended, e.g. {dc2: "c:2379"} extends the
            // list to "a:2379,b:2379,c:2379".
            getRemoteEtcdServersMap().forEach((key, value) -> {
                stringBuilder.append(',').append(value);
            });
        }
        ETCD_SERVER_CONFIG.setEtcdServers(stringBuilder.toString());
    }

    private static void propGetRemoteEtcdMap() {
        // Scans indices 1 to 5 and takes the first with both serial and servers non-empty, e.g. a
        // blank index 1 and a complete index 2 makes index 2 the pair DC.
        for (int i = 1; i < 6; i++) {
            String remoteDcSerial = AAM_PROPERTIES.getProperty("aam.remote." + i + ".dcserial");
            String remoteEtcdServers = AAM_PROPERTIES.getProperty("aam.remote." + i + ".etcdservers");
            if (StringUtils.isEmpty(remoteDcSerial) || StringUtils.isEmpty(remoteEtcdServers)) {
                continue;
            }
            ETCD_SERVER_CONFIG.setPairDCSerial(remoteDcSerial);
            getRemoteEtcdServersMap().put(remoteDcSerial, remoteEtcdServers);
            break;
        }
    }

    private static void propGetRemoteConnect() {
        String remoteConnect = AAM_PROPERTIES.getProperty("aam.remote.connect");
        // Only exact lowercase "true" or "false" is parsed; anything else, such as "TRUE", falls
        // to the default of false.
        switch (StringUtils.defaultString(remoteConnect)) {
            case "true":
            case "false":
                LOG.info("remoteEtcdConnect is {}", remoteConnect);
                AAM_CONFIG.setRemoteEtcdConnect(Boolean.parseBoolean(remoteConnect));
                break;
            default:
                LOG.info("remoteEtcdConnect is not set, use default false.");
                AAM_CONFIG.setRemoteEtcdConnect(false);
        }
    }

    private static void propGetPublicConnect() {
        String publicConnect = AAM_PROPERTIES.getProperty("aam.public.connect");
        // Same parsing as the remote flag, but a missing or unrecognised value defaults to true
        // here.
        switch (StringUtils.defaultString(publicConnect)) {
            case "true":
            case "false":
                LOG.info("publicEtcdConnect is {}", publicConnect);
                AAM_CONFIG.setPublicEtcdConnect(Boolean.parseBoolean(publicConnect));
                break;
            default:
                LOG.info("publicEtcdConnect is not set, use default true.");
                AAM_CONFIG.setPublicEtcdConnect(true);
        }
    }

    private static void propGetPort() throws AamServiceException {
        try {
            // A missing key also ends up in the catch, since parseInt throws NumberFormatException
            // on null.
            AAM_CONFIG.setPort(Integer.parseInt(AAM_PROPERTIES.getProperty("aam.local.port")));
        } catch (NumberFormatException e) {
            LOG.info("Using default port {}", 8099);
            AAM_CONFIG.setPort(8099);
        }
        // Only negative ports fail; zero and values above 65535 pass this check.
        if (getPort() < 0) {
            throw new AamServiceException("Port config false: aam.local.port={0}",
                    getPort());
        }
    }

    private static void propGetIP() throws AamServiceException {
        AAM_CONFIG.setIp(AAM_PROPERTIES.getProperty("aam.local.ip"));
        // Only emptiness is checked; the IP format is not validated here.
        if (StringUtils.isEmpty(AAM_CONFIG.getIp())) {
            throw new AamServiceException("Can not find configured ip.");
        }
    }

    /**
     * test etcd connection
     *
     * @return boolean
     */
    public static boolean initAllEtcdClient() {
        // 对配置的etcd实例进行连接 判断是否正确
        if (!AAMEtcdClient.INSTANCE.connectByTestAll()) {
            // Delegates the connection test of every configured etcd instance to AAMEtcdClient.
            LOG.error("etcdClient connect by test all failed.");
            return false;
        }
        return true;
    }

    /**
     * properties reader with input stream
     *
     * @param propertiesFile path of the properties file
     * @param properties properties to load into
     * @throws AamServiceException e
     */
    public static void readPropertiesFromFile(String propertiesFile, Properties properties) throws AamServiceException {
        // The path must pass the secure-directory check before it is opened.
        if (!AAMSecureFileUtil.isInSecureDirWithoutInput(propertiesFile)) {
            throw new AamServiceException(
                    "Configuration file not in secure path, exit.");
        }
        try (InputStream in = Files.newInputStream(Paths.get(propertiesFile))) {
            // Loads into the given object, so keys already present are overwritten and others are
            // kept.
            properties.load(in);
        } catch (FileNotFoundException e) {
            throw new AamServiceException("Etcd configuration file not found at {0}.",
                    propertiesFile);
        } catch (IOException e) {
            throw new AamServiceException("Etcd configuration file read IOException.",
                    ExceptionStackLogger.getCallStack(e));
        }
    }

    /**
     * AAM 打开本机监听端口
     *
     * @return not null
     */
    public static int getPort() {
        return AAM_CONFIG.getPort();
    }

    /**
     * AAM 本机实际监听ip
     *
     * @return not null
     */
    public static String getIp() {
        String localIp = AAM_CONFIG.getIp();
        // init already rejects an empty IP, so this throws only if the getter runs before a
        // successful init.
        if (localIp.isEmpty()) {
            throw new UnsupportedOperationException();
        }
        return localIp;
    }

    /**
     * ETCD 连接ETCD服务列表
     *
     * @return not null
     */
    public static String getEtcdServers() {
        return ETCD_SERVER_CONFIG.getEtcdServers();
    }

    /**
     * 最终的查看dc状态用的key
     *
     * @return not null
     */
    public static String getDcStatusKey() {
        // Set only when a pair DC exists; otherwise init has already failed in
        // propBuildEtcdServers.
        return AAM_CONFIG.getDcStatusKey();
    }

    /**
     * ETCD连接远端ETCD服务列表
     *
     * @return not null
     */
    public static String getRemoteEtcdServers() {
        // Comes from aam.remote.1.etcdservers only, so it may differ from the entry kept in the
        // remote map.
        return ETCD_SERVER_CONFIG.getRemoteEtcdServers();
    }

    /**
     * 本地ETCD
     *
     * @return not null
     */
    public static String getLocalEtcdServers() {
        return ETCD_SERVER_CONFIG.getLocalEtcdServers();
    }

    /**
     * public ETcd
     *
     * @return not null
     */
    private static String getPublicEtcdServers() {
        return ETCD_SERVER_CONFIG.getPublicEtcdServers();
    }

    /**
     * 本地DC编号
     *
     * @return not null
     */
    public static String getDcSerial() {
        return ETCD_SERVER_CONFIG.getDcSerial();
    }

    /**
     * master site
     *
     * @return not null
     */
    public static String getMasterSite() {
        return ETCD_SERVER_CONFIG.getMasterSite();
    }

    /**
     * remote dc serial to remote etcd servers
     *
     * @return not null
     */
    public static Map<String, String> getRemoteEtcdServersMap() {
        // Returns the shared map itself, so changes made by callers affect later reads and
        // propBuildEtcdServers.
        return REMOTE_ETCD_SERVERS_MAP;
    }

    /**
     * Getter of pair DC DCserial.
     *
     * @return PAIRDCSERIAL pair DC DCserial
     */
    public static String getPairDCSerial() {
        // The pair is the first complete remote DC found by propGetRemoteEtcdMap, or null if none
        // was found.
        return ETCD_SERVER_CONFIG.getPairDCSerial();
    }

    /**
     * 直接获取配置文件所在的路径
     *
     * @return路径
     */
    public static String getConfigFile() {
        return AAM_CONFIG.getConfigFile();
    }

    /**
     * @return String etcd params file path
     */
    public static String getEtcdParamsFile() {
        // No setter for this path exists here; EtcdParamConfigs.init reads it to locate the etcd
        // params file.
        return AAM_CONFIG.getEtcdParamsFile();
    }

    /**
     * 设置配置文件所在的路径
     *
     * @param configFile 配置文件路径.
     */
    public static void setConfigFile(String configFile) {
        AAM_CONFIG.setConfigFile(configFile);
    }

    /**
     * 获取客户端证书文件路径
     *
     * @return 证书文件路径
     */
    public static String getKeyStoreFile() {
        return AAM_CONFIG.getKeyStoreFile();
    }

    /**
     * 设置客户端证书文件路径
     *
     * @param keyStoreFile 证书文件路径
     */
    private static void setKeyStoreFile(String keyStoreFile) {
        // Ignoring null keeps any previously held path.
        if (keyStoreFile != null) {
            AAM_CONFIG.setKeyStoreFile(keyStoreFile);
        }
    }

    /**
     * 获取客户端证书文件密钥
     *
     * @return 证书文件密钥通过CloudSOP解密后字符数组
     */
    public static char[] getKeyStorePhase() {
        // Decoded on every call from the phase stored by propGetEtcdKeyStore.
        return CloudSOPEncryptionImpl.decode(KEY_STORE_CONFIG.getKeyStorePhase());
    }

    /**
     * 获取服务器端证书文件路径
     *
     * @return 证书文件路径
     */
    public static String getTrustStoreFile() {
        return AAM_CONFIG.getTrustStoreFile();
    }

    /**
     * 设置服务器端证书文件路径
     *
     * @param trustStoreFile 证书文件路径
     */
    private static void setTrustStoreFile(String trustStoreFile) {
        // Ignoring null keeps any previously held path.
        if (trustStoreFile != null) {
            AAM_CONFIG.setTrustStoreFile(trustStoreFile);
        }
    }

    /**
     * 获取服务器端证书文件密钥
     *
     * @return 证书文件密钥通过CloudSOP解密后字符数组
     */
    public static char[] getTrustStorePhase() {
        // Decoded on every call from the phase stored by propGetEtcdTrustStore.
        return CloudSOPEncryptionImpl.decode(KEY_STORE_CONFIG.getTrustStorePhase());
    }

    /**
     * getter SslProtocols
     *
     * @return not null
     */
    public static String getSslProtocols() {
        return AAM_CONFIG.getSslProtocols();
    }

    /**
     * getter EtcdProtocols
     *
     * @return not null
     */
    public static String getEtcdProtocols() {
        return AAM_CONFIG.getEtcdProtocols();
    }

    /**
     * TLS加密套件列表
     *
     * @return not null
     */
    public static String getSslCiphers() {
        return AAM_CONFIG.getSslCiphers();
    }

    /**
     * get pwd of cert
     *
     * @return not null
     */
    public static char[] getPwdofks() {
        // Decoded on every call from the trimmed value of aam.local.pwdofks.
        return CloudSOPEncryptionImpl.decode(KEY_STORE_CONFIG.getPofks());
    }

    /**
     * 获取密码
     *
     * @return not null
     */
    public static char[] getPwdofts() {
        // Decoded on every call from the trimmed value of aam.local.pwdofts.
        return CloudSOPEncryptionImpl.decode(KEY_STORE_CONFIG.getPofts());
    }

    /**
     * 客户端cert路径
     *
     * @return not null
     */
    public static String getClientCertPath() {
        // Set only for master and slave roles; the third role leaves it unset.
        return AAM_CONFIG.getClientCertPath();
    }

    /**
     * 服务器cert路径
     *
     * @return not null
     */
    public static String getTrustCertPath() {
        return AAM_CONFIG.getTrustCertPath();
    }
}
