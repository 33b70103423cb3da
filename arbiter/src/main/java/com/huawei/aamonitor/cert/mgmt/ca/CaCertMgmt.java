/*
 * Replaces the live root CA in the etcd root's "ca" directory with the ca.cer and ca_key.pem found
 * in a caller-given directory. The constructor canonicalizes and validates that directory. replace
 * copies the files in when the source is not the live directory, runs the configured check command
 * with the password appended, and then records the encrypted password and format data in the CA
 * manifest. backup, revert and clearBackup keep a full copy of the CA directory in "ca_bak", while
 * generate, clear and checkCertEmpty do nothing here. replaceCipher rewrites only the manifest
 * entries, without touching the certificate files.
 */
package com.huawei.aamonitor.cert.mgmt.ca;

import com.huawei.aamonitor.cert.CertEncryptType;
import com.huawei.aamonitor.cert.constant.ContentFactory;
import com.huawei.aamonitor.cert.mgmt.CertManifestMgmt;
import com.huawei.aamonitor.cert.mgmt.CommonCertMgmt;
import com.huawei.aamonitor.exception.CertException;
import com.huawei.aamonitor.exception.FileException;
import com.huawei.aamonitor.util.EnvsUtil;
import com.huawei.aamonitor.util.ExceptionStackLogger;
import com.huawei.aamonitor.util.SystemToolUtil;
import com.huawei.aamonitor.util.encryption.CloudSOPEncryptionImpl;
import com.huawei.aamonitor.util.file.AAMFileUtil;
import com.huawei.aamonitor.util.file.AAMSecureFileUtil;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 替换根证书
 *
 */
public class CaCertMgmt extends CommonCertMgmt {
    private static final String BACKUP_CA_PATH = EnvsUtil.getEtcdRoot() + File.separator + "ca_bak";

    private static final String SRC_CA_PATH = EnvsUtil.getEtcdRoot() + File.separator + "ca";

    private static final String SRC_CA_CER = SRC_CA_PATH + File.separator + "ca.cer";

    private static final String SRC_CA_KEY = SRC_CA_PATH + File.separator + "ca_key.pem";

    /**
     * When true, the given directory must not be the live CA directory.
     */
    private final boolean needNew;

    /**
     * Plain password, passed as the last script argument and encrypted into the manifest.
     */
    private final String pwd;

    private final String caPath;

    /**
     * 构造函数
     *
     * @param path   根证书路径
     * @param pwd    根证书密码
     * @param needNew 是否新的根证书
     * @param type 加密类型
     * @throws FileException ex
     */
    public CaCertMgmt(String path, String pwd, boolean needNew, CertEncryptType type) throws FileException {
        super("CA", ContentFactory.getContent(type).checkCaCommand());
        // A null canonical path is rejected by checkCaPathValid.
        this.caPath = AAMFileUtil.getCanonicalPath(path);
        this.needNew = needNew;
        checkCaPathValid();
        this.pwd = pwd;
    }

    /**
     * Checks run in this order: the path resolved, it lies in a secure directory, the directory
     * exists, ca.cer exists, ca_key.pem exists, and, when needNew is set, it differs from the live
     * CA directory. The first failing check throws FileException with its own message.
     */
    private void checkCaPathValid() throws FileException {
        if (caPath == null) {
            throw new FileException("invalid CA path");
        }
        if (!AAMSecureFileUtil.isInSecureDir(caPath)) {
            throw new FileException("capath is not secure");
        }
        fileExist(caPath, "CA path not exist");
        fileExist(caPath + File.separator + "ca.cer", "ca.cer not exist");
        fileExist(caPath + File.separator + "ca_key.pem", "ca_key.pem not exist");
        if (needNew && caPath.equals(AAMFileUtil.getCanonicalPath(SRC_CA_PATH))) {
            throw new FileException("new CA path is same as current CA path");
        }
    }

    private void fileExist(String filePath, String errorMsg) throws FileException {
        if (!AAMFileUtil.exists(filePath)) {
            throw new FileException(errorMsg);
        }
    }

    /**
     * The copy is skipped when the given directory already holds the live ca.cer. Because the
     * files are copied before the check script runs, a rejected password leaves the new files in
     * place. revert0 restores the previous files from ca_bak.
     */
    private void checkNewCaCert() throws CertException, FileException {
        // 拷贝到当前根证书目录
        if (!SRC_CA_CER.equals(caPath + File.separator + "ca.cer")) {
            AAMFileUtil.copyFile(caPath + File.separator + "ca.cer", SRC_CA_CER);
            AAMFileUtil.copyFile(caPath + File.separator + "ca_key.pem", SRC_CA_KEY);
        }

        String tmpExecFile = generateExecFile();
        List<String> list = initShellInputParams();
        // Script arguments are the etcd root, the monitor root and then the plain password.
        Collections.addAll(list, pwd);
        try {
            generate0(tmpExecFile, list);
        } catch (CertException e) {
            throw new CertException("failed to check ca password", ExceptionStackLogger.getCallStack(e));
        }
    }

    /**
     * An empty or null encryption result stops the replacement before the manifest is touched.
     */
    private void replaceCaCert() throws CertException {
        // 替换密码
        String encryptedPwd = CloudSOPEncryptionImpl.encode(pwd.toCharArray());
        if (StringUtils.isEmpty(encryptedPwd)) {
            throw new CertException("encrypt ca password failed");
        }
        saveManifest(encryptedPwd);
    }

    @Override
    protected void saveManifest(String encryptedPwd) throws CertException {
        // 修改manifest
        Map<String, String> caCerMap = new HashMap<>();
        caCerMap.put("format", "PEM");
        caCerMap.put("storeType", "X509");
        try {
            CertManifestMgmt.saveCaManifest("ca.cer", caCerMap);
        } catch (FileException e) {
            SystemToolUtil.println(e.getMessage());
            throw new CertException("failed to generate ca cer manifest ",
                    ExceptionStackLogger.getCallStack(e));
        }

        Map<String, String> caKeyMap = new HashMap<>();
        caKeyMap.put("format", "PEM");
        caKeyMap.put("storeType", "PKCS1");
        caKeyMap.put("keyPass", encryptedPwd);
        try {
            CertManifestMgmt.saveCaManifest("ca_key.pem", caKeyMap);
        } catch (FileException e) {
            SystemToolUtil.println(e.getMessage());
            throw new CertException("failed to generate ca key manifest ",
                    ExceptionStackLogger.getCallStack(e));
        }
    }

    @Override
    protected void checkCertEmpty() {
        // nothing to check
    }

    @Override
    protected void backup0() throws FileException {
        // Deleting first makes the backup an exact copy of the live directory rather than a merge
        // with an older backup.
        AAMFileUtil.delete(BACKUP_CA_PATH);
        AAMFileUtil.copyDirectory(SRC_CA_PATH, BACKUP_CA_PATH);
    }

    @Override
    protected void clear0() {
        // do nothing
    }

    @Override
    protected void revert0() throws FileException {
        // Restores only when a backup exists, and removes the backup afterwards, so a second
        // revert leaves the live directory alone.
        if (AAMFileUtil.exists(BACKUP_CA_PATH)) {
            AAMFileUtil.delete(SRC_CA_PATH);
            AAMFileUtil.copyDirectory(BACKUP_CA_PATH, SRC_CA_PATH);
            AAMFileUtil.delete(BACKUP_CA_PATH);
        }
    }

    @Override
    protected void generate0() {
        // nothing to generate
    }

    @Override
    protected void replace0() throws FileException, CertException {
        // Validation comes before the manifest update, so the password is stored only after the
        // check script returned "0".
        checkNewCaCert();
        replaceCaCert();
    }

    @Override
    protected void clearBackup0() throws FileException {
        AAMFileUtil.delete(BACKUP_CA_PATH);
    }

    @Override
    public void replaceCipher() throws CertException {
        // 替换密码
        replaceCaCert();
    }
}
