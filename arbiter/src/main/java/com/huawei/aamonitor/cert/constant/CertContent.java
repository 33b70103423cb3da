package com.huawei.aamonitor.cert.constant;

/**
 * 证书脚本: each method gives a whole bash script that reads its inputs from stdin, one a line,
 * starting with the etcd root and the monitor root.
 *
 */
public interface CertContent {
    /**
     * check the CA: inputs pwd; fails unless ca_key.pem opens with pwd and matches ca.cer
     *
     * @return script
     */
    String checkCaCommand();

    /**
     * generate the encrypted PKCS#1 CA key ca_key.pem: inputs key size, pwd
     *
     * @return script
     */
    String generateCaKeyCommand();

    /**
     * generate ca.csr: inputs pwd, C, ST, L, O, OU, CN
     *
     * @return script
     */
    String generateCaCsrCommand();

    /**
     * self-sign ca.csr into ca.cer: inputs pwd, start date, end date (YYYYMMDDhhmmssZ)
     *
     * @return script
     */
    String generateCaCerCommand();
}
