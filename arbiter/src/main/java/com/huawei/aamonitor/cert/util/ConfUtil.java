package com.huawei.aamonitor.cert.util;

import com.huawei.aamonitor.cert.mgmt.CertManifestMgmt;
import com.huawei.aamonitor.exception.FileException;
import com.huawei.aamonitor.util.log.LogbackUtil;

import java.io.IOException;

import org.apache.logging.log4j.Logger;

/**
 * 证书配置读取
 *
 */
public final class ConfUtil {
    private static final Logger LOG = LogbackUtil.getInstance();

    private ConfUtil() {
    }

    /**
     * the encrypted password of the CA key, from the CA manifest
     *
     * @return encrypted password, or null if missing
     */
    public static String getCAEncryptedPwd() {
        try {
            String encryptedPwd = CertManifestMgmt.getCaManifest("ca_key.pem", "keyPass");
            // An empty stored password is treated like a missing one and gives null, the same as a
            // read failure.
            return encryptedPwd.isEmpty() ? null : encryptedPwd;
        } catch (IOException | FileException e) {
            // Only the message is logged. The failure becomes a null return instead of an
            // exception.
            LOG.error("read ca key password failed: {}", e.getMessage());
            return null;
        }
    }
}
