/*
 * Stand-in for the key-management library (KMC), which no registry serves. Only the members that
 * this project calls are here.
 */
package com.huawei.kmc.common;

public enum InnerKdfAlgorithm {
    PBKDF2_HMAC_SM3(4);

    private final int id;

    InnerKdfAlgorithm(int id) {
        this.id = id;
    }

    public int getKdfAlg() {
        return id;
    }
}
