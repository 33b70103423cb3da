/*
 * Serializes any object as JSON through one Jackson ObjectMapper. A media type is accepted by its
 * type and subtype alone, never by the Java class.
 */
package com.huawei.bsp.roa.provider.jackson;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;

/**
 * Writes any object as JSON (application/json or a "+json" type) with Jackson.
 */
public class JsonJacksonProvider implements MessageBodyWriter<Object> {
    /**
     * With AUTO_CLOSE_TARGET off, writeValue leaves the entity stream open, so the caller that
     * owns it can still flush or close it.
     */
    private final ObjectMapper objectMapper = new ObjectMapper().disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET);

    @Override
    public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        String subtype = mediaType.getSubtype();
        // Case is ignored: application/json and application/problem+json pass, while text/json
        // fails.
        return "application".equalsIgnoreCase(mediaType.getType())
                && ("json".equalsIgnoreCase(subtype) || subtype.toLowerCase().endsWith("+json"));
    }

    @Override
    public long getSize(Object t, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        // -1 tells JAX-RS the length is unknown until the body is written.
        return -1;
    }

    @Override
    public void writeTo(Object t, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
            MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException {
        objectMapper.writeValue(entityStream, t);
    }
}
