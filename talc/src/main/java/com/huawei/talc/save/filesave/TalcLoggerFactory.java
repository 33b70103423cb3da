/*
 * Thin wrapper that returns the Log4j 2 logger registered under a name, so callers depend only on
 * this class.
 */
package com.huawei.talc.save.filesave;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * TalcLoggerFactory talc内部日志
 */
public final class TalcLoggerFactory {
    private TalcLoggerFactory() {
    }

    public static Logger getLogger(String name) {
        return LogManager.getLogger(name);
    }
}
