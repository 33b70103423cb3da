/*
 * Wraps an SLF4J Logger named after the given class in a private adapter whose methods each
 * forward to the SLF4J method of the same level, so callers depend only on OssLog.
 */
package com.huawei.bsp.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands out OssLog instances backed by SLF4J.
 */
public final class OssLogFactory {
    private OssLogFactory() {
    }

    /**
     * Returns a new adapter on each call; SLF4J decides whether the underlying Logger is shared.
     */
    public static OssLog getLogger(Class<?> clazz) {
        return new Slf4jOssLog(LoggerFactory.getLogger(clazz));
    }

    private static final class Slf4jOssLog implements OssLog {
        private final Logger logger;

        private Slf4jOssLog(Logger logger) {
            this.logger = logger;
        }

        @Override
        public void error(String msg) {
            logger.error(msg);
        }

        @Override
        public void error(String format, Object... args) {
            logger.error(format, args);
        }

        @Override
        public void warn(String msg) {
            logger.warn(msg);
        }

        @Override
        public void warn(String format, Object... args) {
            logger.warn(format, args);
        }

        @Override
        public void info(String msg) {
            logger.info(msg);
        }

        @Override
        public void info(String format, Object... args) {
            logger.info(format, args);
        }

        /**
         * debug and trace have only the plain-message form, so callers build the full text
         * themselves at these levels.
         */
        @Override
        public void debug(String msg) {
            logger.debug(msg);
        }

        @Override
        public void trace(String msg) {
            logger.trace(msg);
        }
    }
}
