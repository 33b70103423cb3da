package com.huawei.raft.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;

/**
 * JSON helper of the raft messages
 */
public final class StringPureUtils {
    private StringPureUtils() {
    }

    /**
     * parse JSON text
     *
     * @param text JSON text
     * @param clazz type
     * @return object, null for empty or bad text
     */
    public static <T> T parseObject(String text, Class<T> clazz) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        try {
            return JSON.parseObject(text, clazz);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * object to JSON text
     *
     * @param o object
     * @return JSON text
     */
    public static String toJsonString(Object o) {
        return JSON.toJSONString(o);
    }
}
