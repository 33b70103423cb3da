package com.huawei.bsp.remoteservice.exception;

/**
 * Checked exception of a REST service; it carries the HTTP status of the reply (500 when none is
 * given).
 */
public class ServiceException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Status used when the caller gives none.
     */
    private static final int DEFAULT_HTTP_CODE = 500;

    private final String id;

    private final int httpCode;

    /**
     * Message-only form: the id stays null and the status is 500.
     */
    public ServiceException(String message) {
        super(message);
        this.id = null;
        this.httpCode = DEFAULT_HTTP_CODE;
    }

    /**
     * @param id error id, also the message
     * @param httpCode HTTP status of the reply
     */
    public ServiceException(String id, int httpCode) {
        super(id);
        this.id = id;
        this.httpCode = httpCode;
    }

    public String getId() {
        return id;
    }

    public int getHttpCode() {
        return httpCode;
    }
}
