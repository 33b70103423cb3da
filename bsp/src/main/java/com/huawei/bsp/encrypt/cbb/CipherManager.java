/*
 * Each public operation checks its arguments, maps the key name to a key-domain id and hands a
 * library call to call(), which updates the key management and then runs the call under the read
 * lock of CipherManager1. Library AppExceptions come out as CipherException with only their
 * message.
 */
package com.huawei.bsp.encrypt.cbb;

import com.huawei.bsp.encrypt.cbb.impl.CipherManager1;
import com.huawei.kmc.common.AppException;
import com.huawei.kmc.crypt.CryptoAPIEx;

import java.security.MessageDigest;
import java.util.concurrent.locks.Lock;

/**
 * HMAC and encryption under a key name, through the key-management instance of CipherManager1.
 * Each call first starts the key management, or restarts it when the key store changed.
 */
public final class CipherManager {
    private static final CipherManager INSTANCE = new CipherManager();

    private CipherManager() {
    }

    public static CipherManager getInstance() {
        return INSTANCE;
    }

    public byte[] hmacByteV2(char[] plain, String keyName) throws CipherException {
        CipherUtil.checkParam(plain, keyName);
        // The encoded copy is zeroed in finally, even when the HMAC fails; the caller's char array
        // is left as it is.
        byte[] data = CipherUtil.encodeNoPadding(plain);
        try {
            return call(CipherUtil.getLocalDomainId(keyName), (api, domainId) -> api.hmac(domainId, data));
        } finally {
            CipherUtil.clearArray(data);
        }
    }

    public boolean hmacVerifyV2(byte[] hmac, char[] plain, String keyName) throws CipherException {
        CipherUtil.checkParam(hmac, plain, keyName);
        // MessageDigest.isEqual takes the same time wherever the two arrays differ.
        return MessageDigest.isEqual(hmac, hmacByteV2(plain, keyName));
    }

    public byte[] encryptByteV2(byte[] plain, String keyName) throws CipherException {
        CipherUtil.checkParam(plain, keyName);
        return call(CipherUtil.getLocalDomainId(keyName), (api, domainId) -> api.encrypt(domainId, plain));
    }

    public byte[] decryptByteV2(byte[] encrypted, String keyName) throws CipherException {
        CipherUtil.checkParam(encrypted, keyName);
        // getDecryptedLocalDomainId also accepts an upper-case name, such as COMMON_SHARED giving
        // 10.
        return call(CipherUtil.getDecryptedLocalDomainId(keyName), (api, domainId) -> api.decrypt(domainId, encrypted));
    }

    private interface KmcCall {
        byte[] apply(CryptoAPIEx api, int domainId) throws AppException;
    }

    private static byte[] call(int domainId, KmcCall kmcCall) throws CipherException {
        // initKmc takes the write lock, so it runs before the read lock is held.
        try {
            CipherUtil.initKmc(CipherManager1.getKmcApiInstance());
            CipherUtil.resetKmc(CipherManager1.getKmcApiInstance());
        } catch (AppException e) {
            throw new CipherException(e.getMessage());
        }
        // Many crypto calls may hold the read lock together, and a swap under the write lock waits
        // for them; a thread holding the read lock could not take the write lock itself.
        Lock readLock = CipherManager1.LOCK.readLock();
        readLock.lock();
        try {
            return kmcCall.apply(CipherManager1.getKmcApiInstance(), domainId);
        } catch (AppException e) {
            throw new CipherException(e.getMessage());
        } finally {
            readLock.unlock();
        }
    }
}
