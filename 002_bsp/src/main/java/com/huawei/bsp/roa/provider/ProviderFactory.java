package com.huawei.bsp.roa.provider;

import com.huawei.bsp.roa.provider.jackson.JsonJacksonProvider;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.ext.MessageBodyWriter;

/**
 * Holds the message body writers of the framework.
 */
public final class ProviderFactory {
    private static final ProviderFactory INSTANCE = new ProviderFactory();

    private final List<MessageBodyWriter<?>> writers = new ArrayList<MessageBodyWriter<?>>();

    private ProviderFactory() {
        writers.add(new JsonJacksonProvider());
    }

    public static ProviderFactory getInstance() {
        return INSTANCE;
    }

    /**
     * @return the first writer that can write the type as the media type, or null
     */
    public MessageBodyWriter<?> getMessageBodyWriter(Class<?> type, Type genericType, Annotation[] annotations,
            MediaType mediaType) {
        for (MessageBodyWriter<?> writer : writers) {
            if (writer.isWriteable(type, genericType, annotations, mediaType)) {
                return writer;
            }
        }
        return null;
    }
}
