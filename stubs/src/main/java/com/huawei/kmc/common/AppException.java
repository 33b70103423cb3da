/*
 * Stand-in for the key-management library (KMC), which no registry serves. Only the members that
 * this project calls are here.
 */
package com.huawei.kmc.common;

public class AppException extends Exception {
    private static final long serialVersionUID = 1L;

    public AppException(String message) {
        super(message);
    }
}
