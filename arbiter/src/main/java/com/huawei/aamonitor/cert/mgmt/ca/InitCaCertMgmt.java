/*
 * Generates the CA certificate file by running the type-specific CA certificate command. Its
 * arguments are the etcd root, the monitor root, the decrypted CA password and a start and end
 * time. It then records an X509/PEM entry for "ca.cer" through the inherited saveManifest, using
 * the map from generateManifestMap. Generation is refused when ETCD_CA_CER already exists, and
 * clear deletes that file.
 */
package com.huawei.aamonitor.cert.mgmt.ca;

import com.huawei.aamonitor.cert.CertEncryptType;
import com.huawei.aamonitor.cert.constant.ContentFactory;
import com.huawei.aamonitor.cert.util.ConfUtil;
import com.huawei.aamonitor.exception.CertException;
import com.huawei.aamonitor.exception.FileException;
import com.huawei.aamonitor.exception.PwdException;
import com.huawei.aamonitor.util.TimeUtils;
import com.huawei.aamonitor.util.file.AAMFileUtil;
import com.huawei.aamonitor.util.log.LogbackUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Logger;

/**
 * create ca cert
 *
 */
public class InitCaCertMgmt extends AbstractInitCaMgmt {
    private static final Logger LOG = LogbackUtil.getInstance();

    public InitCaCertMgmt(CertEncryptType type) {
        super("ca cer", ContentFactory.getContent(type).generateCaCerCommand());
    }

    @Override
    protected Map<String, String> generateManifestMap() {
        Map<String, String> caCerManifestMap = new HashMap<>();
        caCerManifestMap.put("storeType", "X509");
        caCerManifestMap.put("format", "PEM");
        return caCerManifestMap;
    }

    @Override
    protected void generate0() throws CertException, PwdException {
        String tmpExecFile = generateExecFile();
        List<String> list = initShellInputParams();
        char[] caPwd = getDecodePwd(ConfUtil.getCAEncryptedPwd());
        long now = System.currentTimeMillis();
        // Both bounds come from TimeUtils applied to the same moment, with offsets -10 and 10 *
        // 364 = 3640. The window therefore starts 10 units before now and spans 3650 units in all,
        // and the fixed suffix "000000Z" completes each value.
        String startTime = TimeUtils.utcTime2ShortDateFormat(now, -10) + "000000Z";
        String endTime = TimeUtils.utcTime2ShortDateFormat(now, 10 * 364) + "000000Z";
        Collections.addAll(list, String.valueOf(caPwd), startTime, endTime);
        generate0(tmpExecFile, list);
        // Zeroes the decoded password array after the script has consumed its string copy.
        Arrays.fill(caPwd, '\0');
        // The manifest entry is written only after the script returned "0".
        saveManifest("ca.cer");
    }

    @Override
    protected void checkCertEmpty() throws FileException {
        if (AAMFileUtil.exists(ETCD_CA_CER)) {
            LOG.error("File {} already exist", ETCD_CA_CER);
            throw new FileException("ca cer already exist");
        }
    }

    @Override
    protected void clear0() throws FileException {
        LOG.info("Begin to clear file {}",ETCD_CA_CER);
        AAMFileUtil.delete(ETCD_CA_CER);
    }
}
