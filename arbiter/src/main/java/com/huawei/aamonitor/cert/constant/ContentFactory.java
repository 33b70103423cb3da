/*
 * Supplies the bash scripts that build and check the CA under the etcd root with openssl. Each
 * script begins with READ_ROOTS and then reads its other inputs from stdin in the order
 * CertContent gives, so callers must write the lines in exactly that order. The key script runs
 * first, then the CSR script, then the certificate script, because each one reads the files the
 * earlier ones wrote.
 */
package com.huawei.aamonitor.cert.constant;

import com.huawei.aamonitor.cert.CertEncryptType;

/**
 * 证书脚本工厂: bash scripts running openssl
 *
 */
public final class ContentFactory {
    /**
     * IFS= with -r keeps the blanks and backslashes of each input line. The trailing newline makes
     * the appended body start on its own line.
     */
    private static final String READ_ROOTS = """
            #!/bin/bash
            IFS= read -r ETCD_ROOT
            IFS= read -r MONITOR_ROOT
            """;

    private static final CertContent RSA_CONTENT = new CertContent() {
        @Override
        public String checkCaCommand() {
            // The exit status comes from the final test. It is 0 only when both openssl calls
            // succeed and the key and certificate have the same modulus.
            return READ_ROOTS + """
            IFS= read -r PASS
            KEY_MODULUS=$(printf '%s' "${PASS}" | openssl rsa -noout -modulus -in "${ETCD_ROOT}/ca/ca_key.pem" -passin stdin) || exit 1
            CER_MODULUS=$(openssl x509 -noout -modulus -in "${ETCD_ROOT}/ca/ca.cer") || exit 1
            [ "${KEY_MODULUS}" = "${CER_MODULUS}" ]
            """;
        }

        @Override
        public String generateCaKeyCommand() {
            // umask 077 makes a newly created ca folder, and the key file, accessible to the owner
            // only.
            return READ_ROOTS + """
            IFS= read -r KEY_SIZE
            IFS= read -r PASS
            umask 077
            mkdir -p "${ETCD_ROOT}/ca" || exit 1
            printf '%s' "${PASS}" | openssl genrsa -aes256 -traditional -passout stdin -out "${ETCD_ROOT}/ca/ca_key.pem" "${KEY_SIZE}"
            """;
        }

        @Override
        public String generateCaCsrCommand() {
            return READ_ROOTS + """
            IFS= read -r PASS
            IFS= read -r C
            IFS= read -r ST
            IFS= read -r L
            IFS= read -r O
            IFS= read -r OU
            IFS= read -r CN
            printf '%s' "${PASS}" | openssl req -new -sha256 -key "${ETCD_ROOT}/ca/ca_key.pem" -passin stdin -subj "/C=${C}/ST=${ST}/L=${L}/O=${O}/OU=${OU}/CN=${CN}" -out "${ETCD_ROOT}/ca/ca.csr"
            """;
        }

        @Override
        public String generateCaCerCommand() {
            // openssl ca needs a database and a config, so a throwaway directory holds them and
            // the trap removes it on exit. The heredoc is unquoted, so WORK_DIR is expanded inside
            // it. Its EOF line ends the heredoc because the text block strips the common indent
            // down to column 0.
            return READ_ROOTS + """
            IFS= read -r PASS
            IFS= read -r START_DATE
            IFS= read -r END_DATE
            WORK_DIR=$(mktemp -d) || exit 1
            trap 'rm -rf "${WORK_DIR}"' EXIT
            touch "${WORK_DIR}/index.txt"
            cat > "${WORK_DIR}/ca.cnf" <<EOF
            [ ca ]
            default_ca = ca_default
            [ ca_default ]
            database = ${WORK_DIR}/index.txt
            new_certs_dir = ${WORK_DIR}
            rand_serial = yes
            default_md = sha256
            policy = policy_any
            x509_extensions = v3_ca
            unique_subject = no
            [ policy_any ]
            countryName = optional
            stateOrProvinceName = optional
            localityName = optional
            organizationName = optional
            organizationalUnitName = optional
            commonName = supplied
            [ v3_ca ]
            basicConstraints = critical, CA:TRUE
            keyUsage = critical, keyCertSign, cRLSign
            subjectKeyIdentifier = hash
            EOF
            umask 077
            printf '%s' "${PASS}" | openssl ca -batch -selfsign -notext -config "${WORK_DIR}/ca.cnf" -keyfile "${ETCD_ROOT}/ca/ca_key.pem" -passin stdin -in "${ETCD_ROOT}/ca/ca.csr" -startdate "${START_DATE}" -enddate "${END_DATE}" -out "${ETCD_ROOT}/ca/ca.cer"
            """;
        }
    };

    private ContentFactory() {
    }

    /**
     * the scripts of an encrypt type
     *
     * @param type encrypt type
     * @return scripts
     */
    public static CertContent getContent(CertEncryptType type) {
        // CertEncryptType has RSA as its only constant, so the type is not consulted.
        return RSA_CONTENT;
    }
}
