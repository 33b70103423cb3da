package com.huawei.bsp.util.Json;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Binds a JSON tree to a bean.
 */
public interface JsonReader {
    <T> T readValue(JsonNode node, Class<T> clazz) throws Exception;
}
