package com.huawei.aamonitor.server.config.entity;

import lombok.Getter;
import lombok.Setter;

/**
 * 证书密码配置: every password is held encrypted
 *
 */
@Getter
@Setter
public class KeyStoreConfig {
    /**
     * Char arrays, unlike strings, can be zero-filled once no longer needed.
     */
    private char[] pofks;

    private char[] pofts;

    private char[] keyStorePhase;

    private char[] trustStorePhase;
}
