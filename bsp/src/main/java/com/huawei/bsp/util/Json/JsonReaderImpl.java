/*
 * Converts an already parsed JSON tree into the requested bean class through one shared Jackson
 * ObjectMapper.
 */
package com.huawei.bsp.util.Json;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Jackson backed JsonReader; fields the bean lacks are ignored.
 */
public class JsonReaderImpl implements JsonReader {
    /**
     * Configured once at class load; a configured ObjectMapper may be shared by many threads.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    @Override
    public <T> T readValue(JsonNode node, Class<T> clazz) throws Exception {
        return MAPPER.treeToValue(node, clazz);
    }
}
