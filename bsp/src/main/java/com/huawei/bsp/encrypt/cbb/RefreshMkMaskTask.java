/*
 * A Runnable that calls refreshMkMask on whichever library instance CipherManager1 currently holds
 * for crypto.
 */
package com.huawei.bsp.encrypt.cbb;

import com.huawei.bsp.encrypt.cbb.impl.CipherManager1;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;

/**
 * Masks the library's in-memory keys anew; scheduled hourly by CipherUtil.initKmc.
 */
public class RefreshMkMaskTask implements Runnable {
    private static final OssLog LOGGER = OssLogFactory.getLogger(RefreshMkMaskTask.class);

    @Override
    public void run() {
        // Runtime failures are logged and swallowed, so run never throws back to its scheduler.
        try {
            CipherManager1.getKmcApiInstance().refreshMkMask();
        } catch (RuntimeException e) {
            LOGGER.error("refresh master key mask failed", e);
        }
    }
}
