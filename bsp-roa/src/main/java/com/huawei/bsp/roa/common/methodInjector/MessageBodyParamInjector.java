/*
 * Turns the request body into a method argument. With no generic type the raw text is returned.
 * Otherwise an empty body gives null, a body whose content type is the XML type is unmarshalled
 * with JAXB, and any other body is read as JSON.
 */
package com.huawei.bsp.roa.common.methodInjector;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.huawei.bsp.roa.common.HttpContext;
import com.huawei.bsp.roa.common.RequestInputStream;
import com.huawei.bsp.roa.common.RestMethodItem;
import com.huawei.bsp.roa.common.RestRegisterItem;
import com.huawei.bsp.roa.provider.jaxb.JaxbContextFinder;
import com.huawei.bsp.roa.util.ServletUtils;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Type;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.JAXBException;

/**
 * Injects the request body (size capped by REQUEST_MAXBODYSIZE): JSON through Jackson, XML through
 * JAXB, and the plain text when no generic type is given.
 */
public final class MessageBodyParamInjector {
    private static final MessageBodyParamInjector INSTANCE = new MessageBodyParamInjector();

    /**
     * One ObjectMapper serves all requests through the singleton; Jackson's ObjectMapper can be
     * shared across threads once configured.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    private MessageBodyParamInjector() {
    }

    public static MessageBodyParamInjector getInstance() {
        return INSTANCE;
    }

    public Object inject(Class<?> type, Type genericType, RestMethodItem methodItem, String name,
            HttpContext httpContext, RestRegisterItem registerItem, HttpServletResponse response,
            Map<String, Object> defaultValueMap) throws ServiceException {
        HttpServletRequest request = httpContext.getHttpServletRequest();
        try {
            String body = new RequestInputStream(request.getInputStream()).getBodyStrForRequest();
            // The text is returned even when it is empty; only typed parameters map an empty body
            // to null.
            if (genericType == null) {
                return body;
            }
            if (body.isEmpty()) {
                return null;
            }
            // Only this XML content type selects JAXB; every other content type, or none, falls
            // through to JSON.
            if (ServletUtils.APPLICATION_XML_TYPE_HW.equalsIgnoreCase(
                    ServletUtils.formatContentType(request.getContentType()))) {
                return JaxbContextFinder.getUnmarshaller(type).unmarshal(new StringReader(body));
            }
            // constructType keeps generic arguments, so a parameter of type List<Foo> is read as a
            // list of Foo, not of maps.
            return objectMapper.readValue(body, objectMapper.constructType(genericType));
        } catch (IOException | JAXBException e) {
            // Read and parse failures become a ServiceException without an HTTP code, which
            // therefore carries the default 500 and names the method in its message.
            throw new ServiceException("can't parse the request body of " + methodItem + ": " + e.getMessage());
        }
    }
}
