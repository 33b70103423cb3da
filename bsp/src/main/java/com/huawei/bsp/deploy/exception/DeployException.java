package com.huawei.bsp.deploy.exception;

/**
 * A deploy description that cannot be used.
 */
public class DeployException extends Exception {
    /**
     * Only the implicit no-argument constructor exists, so no message or cause can be attached.
     */
    private static final long serialVersionUID = 1L;
}
