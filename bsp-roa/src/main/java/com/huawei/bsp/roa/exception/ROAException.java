package com.huawei.bsp.roa.exception;

/**
 * Failure of the REST framework itself, with a code: 2 = no message body writer, 4 = no such REST
 * service.
 */
public class ROAException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Set once at construction; callers branch on it through getCode().
     */
    private final int code;

    public ROAException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
