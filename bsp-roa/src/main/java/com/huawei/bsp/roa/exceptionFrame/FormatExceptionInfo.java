package com.huawei.bsp.roa.exceptionFrame;

import com.huawei.bsp.remoteservice.exception.ServiceException;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds the JSON error body of a failed request.
 */
public final class FormatExceptionInfo {
    /**
     * Shared key, so both error bodies name the id field the same way.
     */
    private static final String EXCEPTION_ID = "exceptionId";

    private FormatExceptionInfo() {
    }

    /**
     * @return {"exceptionId": id, "message": message} of the exception
     */
    public static Object formatMessage(ServiceException exception) {
        // A LinkedHashMap keeps exceptionId before message in the JSON output.
        Map<String, Object> info = new LinkedHashMap<String, Object>();
        info.put(EXCEPTION_ID, exception.getId());
        info.put("message", exception.getMessage());
        return info;
    }

    /**
     * @return {"exceptionId": exceptionId}
     */
    public static Object formatMessage(String exceptionId) {
        Map<String, Object> info = new LinkedHashMap<String, Object>();
        info.put(EXCEPTION_ID, exceptionId);
        return info;
    }
}
