package com.huawei.aamonitor.server.config.entity;

import com.huawei.aamonitor.util.EnvsUtil;

import lombok.Getter;
import lombok.Setter;

import java.io.File;

/**
 * AAM 本地配置
 *
 */
@Getter
@Setter
public class AAMConfig {
    /**
     * The parameters file takes this fixed name and always sits in the same directory as
     * configFile, whatever that directory is.
     */
    private static final String ETCD_PARAMS_FILE = "etcd_params.properties";

    private String role;

    private String sslProtocols;

    private String etcdProtocols;

    private String sslCiphers;

    private String dcStatusKey;

    private boolean publicEtcdConnect;

    private boolean remoteEtcdConnect;

    private int port;

    private String ip;

    private String clientCertPath;

    private String trustCertPath;

    private String keyStoreAlias;

    private String trustStoreAlias;

    /**
     * the node's config file, by default conf/aam.properties under the monitor root
     */
    private String configFile = EnvsUtil.getMonitorRoot() + File.separator + "conf" + File.separator
            + "aam.properties";

    private String keyStoreFile;

    private String trustStoreFile;

    /**
     * the etcd params file lies beside the config file
     *
     * @return path
     */
    public String getEtcdParamsFile() {
        // The absolute form matters: a bare "aam.properties" has no parent and would give null.
        // With it, the file resolves to the working directory. Example: conf/aam.properties gives
        // conf/etcd_params.properties.
        return new File(new File(configFile).getAbsoluteFile().getParentFile(), ETCD_PARAMS_FILE).getPath();
    }
}
