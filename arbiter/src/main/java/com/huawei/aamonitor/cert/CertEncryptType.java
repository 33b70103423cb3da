/*
 * Names the key algorithm that picks which set of certificate scripts to use.
 */
package com.huawei.aamonitor.cert;

/**
 * 证书加密类型
 *
 */
public enum CertEncryptType {
    RSA
}
