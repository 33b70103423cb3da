package com.huawei.bsp.encrypt.cbb;

import java.util.Locale;

/**
 * The key domains of the key store; the key name is the lower-case constant name.
 */
public enum DomainId {
    /**
     * The numbers are the domain ids and must stay fixed; renaming a constant changes its key
     * name.
     */
    COMMON_DEFAULT(0),
    COMMON_LOCAL(1),
    REDIS_LOCAL(2),
    REDIS_MGR_REMOTE(3),
    REDIS_REMOTE(4),
    COMMON_REMOTE(5),
    COMMON_MGR_REMOTE(6),
    SERVICE_TOKEN_LOCAL(7),
    PROTECT_LOCAL(8),
    DATASIGN_LOCAL(9),
    COMMON_SHARED(10),
    REDIS_SHARED(11),
    SERVICE_TOKEN_SHARED(12),
    AUDITSIGN_LOCAL(13);

    private final int domainId;

    DomainId(int domainId) {
        this.domainId = domainId;
    }

    public String getKeyName() {
        // ENGLISH keeps the lower-casing independent of the default locale.
        return name().toLowerCase(Locale.ENGLISH);
    }

    public int getDomainId() {
        return domainId;
    }
}
