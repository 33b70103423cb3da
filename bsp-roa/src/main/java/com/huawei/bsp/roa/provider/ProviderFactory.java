package com.huawei.bsp.roa.provider;

import com.huawei.bsp.roa.provider.jackson.JsonJacksonProvider;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.ext.MessageBodyWriter;

/**
 * Gives the framework's message body writer: JSON through Jackson.
 */
public final class ProviderFactory {
    private static final ProviderFactory INSTANCE = new ProviderFactory();

    /**
     * One writer serves every request, so its Jackson mapper is reused.
     */
    private final JsonJacksonProvider jsonWriter = new JsonJacksonProvider();

    private ProviderFactory() {
    }

    public static ProviderFactory getInstance() {
        return INSTANCE;
    }

    /**
     * @return the JSON writer when it can write the type as the media type, else null
     */
    public MessageBodyWriter<?> getMessageBodyWriter(Class<?> type, Type genericType, Annotation[] annotations,
            MediaType mediaType) {
        // A null return means no writer fits the type and media type; callers must handle it.
        return jsonWriter.isWriteable(type, genericType, annotations, mediaType) ? jsonWriter : null;
    }
}
