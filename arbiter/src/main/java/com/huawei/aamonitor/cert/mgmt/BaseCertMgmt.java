package com.huawei.aamonitor.cert.mgmt;

import com.huawei.aamonitor.exception.CertException;

/**
 * 证书项生命周期
 *
 */
public interface BaseCertMgmt {
    /**
     * backup the current item
     *
     * @throws CertException ex
     */
    void backup() throws CertException;

    /**
     * generate the item
     *
     * @throws CertException ex
     */
    void generate() throws CertException;

    /**
     * clear the item
     *
     * @throws CertException ex
     */
    void clear() throws CertException;

    /**
     * restore the item from its backup
     *
     * @throws CertException ex
     */
    void revert() throws CertException;

    /**
     * remove the backup
     *
     * @throws CertException ex
     */
    void clearBackup() throws CertException;

    /**
     * replace the item
     *
     * @throws CertException ex
     */
    void replace() throws CertException;

    /**
     * replace the stored password of the item
     *
     * @throws CertException ex
     */
    void replaceCipher() throws CertException;
}
