/*
 * Hands every caller the same Log4j logger, named "aamonitor", so all classes log to one category.
 */
package com.huawei.aamonitor.util.log;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 应用日志
 *
 */
public final class LogbackUtil {
    private static final Logger LOGGER = LogManager.getLogger("aamonitor");

    private LogbackUtil() {
    }

    /**
     * the shared application logger
     *
     * @return logger
     */
    public static Logger getInstance() {
        return LOGGER;
    }
}
