package com.huawei.aamonitor.server.config;

import com.huawei.aamonitor.exception.AamServiceException;
import com.huawei.raft.config.EtcdParams;
import com.huawei.raft.utils.ConfigLoadUtils;

import java.util.Locale;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * EtcdParamConfigs
 */
public final class EtcdParamConfigs {
    /**
     * ETCD_PARAMS_CONFIG EtcdParams: etcd params, loaded from the etcd params file
     * configured in LocalConfigs
     */
    public static final EtcdParams ETCD_PARAMS_CONFIG = new EtcdParams();
    private static final Logger LOGGER = LoggerFactory.getLogger(EtcdParamConfigs.class);
    private static final Properties ETCD_PARAMS_PROPERTIES = new Properties();

    private EtcdParamConfigs() {
    }

    /**
     * {@link EtcdParams class} values validating and setting
     *
     * @return false once the params are loaded
     */
    public static boolean init() {
        try {
            // Reads the etcd params file path set during LocalConfigs init, so LocalConfigs must
            // be initialised first or the path is whatever AAMConfig holds by default.
            LocalConfigs.readPropertiesFromFile(LocalConfigs.getEtcdParamsFile(), ETCD_PARAMS_PROPERTIES);
            ConfigLoadUtils.initConfigFromProperties(ETCD_PARAMS_PROPERTIES, ETCD_PARAMS_CONFIG);
            // Returns false even on success; callers cannot use the result to detect failure, only
            // the thrown exception.
            return false;
        } catch (AamServiceException e) {
            LOGGER.error(e.getMessage());
            // Load failure is turned into an unchecked exception carrying only the exception
            // class, so startup aborts rather than continuing with default params.
            throw new UnsupportedOperationException(String.format(Locale.ROOT, "clusterConfig load failed:e[%s]",
                    e.getClass()));
        }
    }
}
