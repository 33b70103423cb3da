/*
 * Stand-in for the key-management library (KMC), which no registry serves. Only the members that
 * this project calls are here.
 */
package com.huawei.kmc.common;

public enum InnerSymmAlgorithm {
    SM4_CTR(1);

    private final int id;

    InnerSymmAlgorithm(int id) {
        this.id = id;
    }

    public int getInnerSymmAlg() {
        return id;
    }
}
