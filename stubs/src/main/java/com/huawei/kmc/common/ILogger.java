/*
 * Stand-in for the key-management library (KMC), which no registry serves. Only the members that
 * this project calls are here.
 */
package com.huawei.kmc.common;

/**
 * Receives the library's own log lines.
 */
public abstract class ILogger {
    public enum LogLevel {
        ERROR, WARN, INFO, DEBUG, TRACE
    }

    public abstract void error(String info);

    public abstract void warn(String info);

    public abstract void info(String info);

    public abstract void debug(String info);

    public abstract void trace(String info);
}
