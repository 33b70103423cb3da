package com.huawei.bsp.encrypt.cbb.impl;

import com.huawei.kmc.crypt.CryptoAPIEx;

import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Holds the key-management library instance. CipherUtil swaps it under the write lock of LOCK;
 * crypto calls use it under the read lock.
 */
public class CipherManager1 {
    public static final ReadWriteLock LOCK = new ReentrantReadWriteLock();

    /**
     * Volatile, so a swap is seen by other threads even without the lock.
     */
    private static volatile CryptoAPIEx cryptoAPIExInstance = new CryptoAPIEx();

    /**
     * Both start as the same instance; one made by setCryptoAPIExInstance is used for crypto only
     * after setKmcApiInstance.
     */
    private static volatile CryptoAPIEx kmcApiInstance = cryptoAPIExInstance;

    /**
     * Creates a fresh library instance, see getCryptoAPIExInstance.
     */
    public static void setCryptoAPIExInstance() {
        cryptoAPIExInstance = new CryptoAPIEx();
    }

    public static CryptoAPIEx getCryptoAPIExInstance() {
        return cryptoAPIExInstance;
    }

    /**
     * Makes the instance the one used for crypto.
     */
    public static void setKmcApiInstance(CryptoAPIEx kmcApi) {
        kmcApiInstance = kmcApi;
    }

    public static CryptoAPIEx getKmcApiInstance() {
        return kmcApiInstance;
    }
}
