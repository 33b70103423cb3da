package com.huawei.aamonitor.cert.mgmt.ca;

import com.huawei.aamonitor.cert.CertEncryptType;
import com.huawei.aamonitor.cert.constant.ContentFactory;
import com.huawei.aamonitor.exception.CertException;
import com.huawei.aamonitor.exception.FileException;
import com.huawei.aamonitor.exception.PwdException;
import com.huawei.aamonitor.util.file.AAMFileUtil;
import com.huawei.aamonitor.util.log.LogbackUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Logger;

/**
 * create ca key
 *
 */
public class InitCaKeyMgmt extends AbstractInitCaMgmt {
    private static final Logger LOG = LogbackUtil.getInstance();

    private final char[] randomPwd;

    private String encryptedPwd;

    public InitCaKeyMgmt(char[] randomPwd, CertEncryptType type) {
        super("ca key", ContentFactory.getContent(type).generateCaKeyCommand());
        this.randomPwd = randomPwd == null ? new char[0] : Arrays.copyOf(randomPwd, randomPwd.length);
    }

    @Override
    protected Map<String, String> generateManifestMap() {
        Map<String, String> caKeyManifestMap = new HashMap<>();
        caKeyManifestMap.put("keyPass", encryptedPwd);
        caKeyManifestMap.put("storeType", "PKCS1");
        caKeyManifestMap.put("format", "PEM");
        return caKeyManifestMap;
    }

    @Override
    protected void generate0() throws CertException, PwdException {
        String tmpExecFile = generateExecFile();
        encryptedPwd = getEncodePwd(this.randomPwd);

        List<String> list = initShellInputParams();
        Collections.addAll(list, String.valueOf(3072), String.valueOf(randomPwd));
        generate0(tmpExecFile, list);
        saveManifest("ca_key.pem");
        Arrays.fill(this.randomPwd, '\u0000');
    }

    @Override
    protected void checkCertEmpty() throws FileException {
        if (AAMFileUtil.exists(ETCD_CA_KEY)) {
            LOG.error("File {} already exist", ETCD_CA_KEY);
            throw new FileException("ca pem key already exist");
        }
    }

    @Override
    protected void clear0() throws FileException {
        LOG.info("Begin to clear file {}",ETCD_CA_KEY);
        AAMFileUtil.delete(ETCD_CA_KEY);
    }
}
