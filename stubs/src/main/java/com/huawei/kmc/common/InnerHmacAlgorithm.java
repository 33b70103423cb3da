/*
 * Stand-in for the key-management library (KMC), which no registry serves. Only the members that
 * this project calls are here.
 */
package com.huawei.kmc.common;

public enum InnerHmacAlgorithm {
    HMAC_SM3(2);

    private final int id;

    InnerHmacAlgorithm(int id) {
        this.id = id;
    }

    public int getHmacAlg() {
        return id;
    }
}
