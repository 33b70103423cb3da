package com.huawei.bsp.encrypt.cbb;

/**
 * Whether a key is the node's own or shared.
 */
public enum KeyType {
    /**
     * Compare DomainId, whose names end in _LOCAL or _SHARED.
     */
    LOCAL,
    SHARE
}
