package com.huawei.aamonitor.cert.mgmt.ca;

import com.huawei.aamonitor.cert.mgmt.CertManifestMgmt;
import com.huawei.aamonitor.cert.mgmt.CommonCertMgmt;
import com.huawei.aamonitor.cert.util.CertPathUtil;
import com.huawei.aamonitor.exception.CertException;
import com.huawei.aamonitor.exception.FileException;
import com.huawei.aamonitor.util.ExceptionStackLogger;

import java.io.File;
import java.util.Map;

/**
 * 新建根证书的一步 (key, csr, cer); a new CA has no earlier state to back up or revert
 *
 */
public abstract class AbstractInitCaMgmt extends CommonCertMgmt {
    /**
     * Built once when the class loads, from the etcd root at that moment. A root changed later
     * does not change these paths.
     */
    protected static final String ETCD_CA_KEY = CertPathUtil.getCaFolder() + File.separator + "ca_key.pem";

    protected static final String ETCD_CA_CSR = CertPathUtil.getCaFolder() + File.separator + "ca.csr";

    protected static final String ETCD_CA_CER = CertPathUtil.getCaFolder() + File.separator + "ca.cer";

    protected AbstractInitCaMgmt(String name, String execCommand) {
        super(name, execCommand);
    }

    /**
     * manifest entry of the generated file
     *
     * @return items, or null for no entry
     */
    protected abstract Map<String, String> generateManifestMap();

    /**
     * stores {@link #generateManifestMap()} in the CA manifest under the file name
     *
     * @param fileName file name
     * @throws CertException ex
     */
    @Override
    protected void saveManifest(String fileName) throws CertException {
        // A subclass that returns null skips the manifest entirely.
        Map<String, String> items = generateManifestMap();
        if (items == null) {
            return;
        }
        try {
            // FileException is wrapped so callers see only CertException, with the call stack text
            // as the last message part.
            CertManifestMgmt.saveCaManifest(fileName, items);
        } catch (FileException e) {
            throw new CertException("save manifest", fileName, "failed", ExceptionStackLogger.getCallStack(e));
        }
    }

    @Override
    protected void backup0() {
        // nothing to backup
    }

    @Override
    protected void revert0() {
        // nothing to revert
    }

    @Override
    protected void clearBackup0() {
        // no backup
    }

    @Override
    protected void replace0() {
        // nothing to replace
    }

    @Override
    public void replaceCipher() {
        // the password is stored by generate
    }
}
