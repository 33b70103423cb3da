package com.huawei.bsp.encrypt.cbb;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

import java.io.File;
import java.util.Properties;

/**
 * One way to start the key management: cipher type, key mode, key store files and the library
 * properties. The MD5 fields are those of the key store files last loaded.
 */
@Getter
@Builder
public class KmcAttributes {
    private String cipherType;

    private String keyMode;

    private File masterFile;

    private File standbyFile;

    private String masterFilePath;

    private String standbyFilePath;

    private Properties properties;

    /**
     * Volatile, so a checksum set by one thread is seen by others; all other fields are fixed once
     * built.
     */
    @Setter
    private volatile String keyFileMd5;

    @Setter
    private volatile String standbyKeyFileMd5;
}
