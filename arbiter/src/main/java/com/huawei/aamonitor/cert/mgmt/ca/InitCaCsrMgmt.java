/*
 * Generates the CA certificate signing request by running the type-specific CSR command. Its
 * arguments are the etcd root, the monitor root, the decrypted CA password and six subject fields.
 * Each subject field comes from a newly built CaCertData and falls back to a fixed default through
 * StringUtils.getOrDefault. No manifest entry is written for the CSR: generateManifestMap returns
 * null and generate0 never calls saveManifest. Generation is refused when ETCD_CA_CSR already
 * exists, and clear deletes that file.
 */
package com.huawei.aamonitor.cert.mgmt.ca;

import com.huawei.aamonitor.cert.CertEncryptType;
import com.huawei.aamonitor.cert.constant.ContentFactory;
import com.huawei.aamonitor.cert.entity.CaCertData;
import com.huawei.aamonitor.cert.util.ConfUtil;
import com.huawei.aamonitor.exception.CertException;
import com.huawei.aamonitor.exception.FileException;
import com.huawei.aamonitor.exception.PwdException;
import com.huawei.aamonitor.util.StringUtils;
import com.huawei.aamonitor.util.file.AAMFileUtil;
import com.huawei.aamonitor.util.log.LogbackUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Logger;

/**
 * create ca csr
 *
 */
public class InitCaCsrMgmt extends AbstractInitCaMgmt {
    private static final Logger LOG = LogbackUtil.getInstance();

    public InitCaCsrMgmt(CertEncryptType type) {
        super("ca csr", ContentFactory.getContent(type).generateCaCsrCommand());
    }

    @Override
    protected Map<String, String> generateManifestMap() {
        // The CSR has no manifest entry, so there is no map to supply.
        return null;
    }

    @Override
    protected void generate0() throws CertException, PwdException {
        CaCertData caCertData = new CaCertData();
        String encryptedPwd = ConfUtil.getCAEncryptedPwd();
        // The password is decoded before the script file is created, so a decoding failure leaves
        // no temporary script behind.
        char[] passwd = getDecodePwd(encryptedPwd);
        String realC = StringUtils.getOrDefault(caCertData.getCountry(), "CN");
        String realSt = StringUtils.getOrDefault(caCertData.getProvince(), "Sample Province");
        String realL = StringUtils.getOrDefault(caCertData.getCity(), "Sampletown");
        String realO = StringUtils.getOrDefault(caCertData.getCompany(), "Sample Corp");
        String realOu = StringUtils.getOrDefault(caCertData.getProduct(), "Sample Unit");
        String realCN = StringUtils.getOrDefault(caCertData.getCertName(), "OSS3.0 CA");

        List<String> list = initShellInputParams();
        // Positional order after the two roots is password, C, ST, L, O, OU, CN, and the script
        // reads its arguments in this order.
        Collections.addAll(list, String.valueOf(passwd), realC, realSt, realL, realO, realOu, realCN);

        // String.valueOf copied the characters into the list, so this clears only the array; the
        // string in the list still holds the password.
        Arrays.fill(passwd, '\0');
        String tmpExecFile = generateExecFile();
        generate0(tmpExecFile, list);
    }

    @Override
    protected void checkCertEmpty() throws FileException {
        if (AAMFileUtil.exists(ETCD_CA_CSR)) {
            LOG.error("File {} already exist", ETCD_CA_CSR);
            throw new FileException("ca csr already exist");
        }
    }

    @Override
    protected void clear0() throws FileException {
        LOG.info("Begin to clear file {}",ETCD_CA_CSR);
        AAMFileUtil.delete(ETCD_CA_CSR);
    }
}
