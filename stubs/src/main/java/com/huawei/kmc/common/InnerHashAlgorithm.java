/*
 * Stand-in for the key-management library (KMC), which no registry serves. Only the members that
 * this project calls are here.
 */
package com.huawei.kmc.common;

public enum InnerHashAlgorithm {
    HASH_SM3(3);

    private final int id;

    InnerHashAlgorithm(int id) {
        this.id = id;
    }

    public int getHashAlg() {
        return id;
    }
}
