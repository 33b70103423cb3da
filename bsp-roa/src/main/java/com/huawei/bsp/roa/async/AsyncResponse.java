package com.huawei.bsp.roa.async;

/**
 * Reply of an asynchronous REST method, given later from any thread.
 */
public interface AsyncResponse {
    /**
     * Writes the data (or the exception) as the reply and completes the request.
     *
     * @param data reply body, or an Exception
     * @return true when the reply was handled
     */
    boolean resume(Object data);
}
