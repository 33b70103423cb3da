/*
 * Adapts the ILogger callbacks onto OssLog, forwarding each message unchanged at the matching
 * level through one static logger shared by every instance and named after this class.
 */
package com.huawei.bsp.log;

import com.huawei.kmc.common.ILogger;

public class KmcLogger extends ILogger {

    private static final OssLog LOGGER = OssLogFactory.getLogger(KmcLogger.class);

    @Override
    public void error(String info) {
        LOGGER.error(info);
    }

    @Override
    public void warn(String info) {
        LOGGER.warn(info);
    }

    @Override
    public void info(String info) {
        LOGGER.info(info);
    }

    @Override
    public void debug(String info) {
        LOGGER.debug(info);
    }

    @Override
    public void trace(String info) {
        LOGGER.trace(info);
    }
}
