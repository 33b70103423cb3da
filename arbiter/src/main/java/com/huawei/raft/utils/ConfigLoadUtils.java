package com.huawei.raft.utils;

import com.huawei.aamonitor.exception.AamServiceException;
import com.huawei.raft.config.EtcdParams;

import java.lang.reflect.Field;
import java.util.Properties;

/**
 * fills the raft parameters from properties named as their fields
 */
public final class ConfigLoadUtils {
    private ConfigLoadUtils() {
    }

    /**
     * validate and set every parameter given in the properties, the others keep their value
     *
     * @param properties properties, e.g. voteRequestTimeOut=500
     * @param etcdParams params to fill
     * @throws AamServiceException a value is not a positive number
     */
    public static void initConfigFromProperties(Properties properties, EtcdParams etcdParams)
            throws AamServiceException {
        // Every declared field named in the properties is set with setInt, so it must be an int
        // field.
        for (Field field : EtcdParams.class.getDeclaredFields()) {
            String text = properties.getProperty(field.getName());
            if (text == null) {
                continue;
            }
            int value;
            try {
                value = Integer.parseInt(text.trim());
            } catch (NumberFormatException e) {
                // Non-numeric text becomes zero and fails the positive check, so "abc" and "-5"
                // both throw.
                value = 0;
            }
            if (value <= 0) {
                // A bad value stops the loop. Fields set before it keep their new values.
                throw new AamServiceException("etcd param {0} is not a positive number: {1}", field.getName(), text);
            }
            try {
                // Needed to write the private fields of EtcdParams.
                field.setAccessible(true);
                field.setInt(etcdParams, value);
            } catch (IllegalAccessException e) {
                throw new AamServiceException("etcd param {0} can not be set", field.getName());
            }
        }
    }
}
