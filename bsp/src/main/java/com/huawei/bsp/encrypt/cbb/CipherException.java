package com.huawei.bsp.encrypt.cbb;

/**
 * A failed key management or cipher operation.
 */
public class CipherException extends Exception {
    /**
     * Only a message constructor exists, so callers wrap other exceptions by passing their message
     * text and the cause is dropped.
     */
    private static final long serialVersionUID = 1L;

    public CipherException(String message) {
        super(message);
    }
}
