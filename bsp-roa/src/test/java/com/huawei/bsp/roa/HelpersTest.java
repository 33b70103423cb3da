/*
 * Exercises three helper classes through their visible results: JAXB marshallers and unmarshallers
 * built for a bean class, annotation lookups over a small class hierarchy, and servlet utilities
 * for ETags, expiry and prefixed parameters, served by an embedded Jetty host.
 */
package com.huawei.bsp.roa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.bsp.roa.provider.jaxb.JaxbContextFinder;
import com.huawei.bsp.roa.util.AnnotationUtils;
import com.huawei.bsp.roa.util.ServletUtils;

import java.io.StringReader;
import java.io.StringWriter;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.http.HttpResponse;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.annotation.XmlRootElement;

import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.Test;

/**
 * JaxbContextFinder, AnnotationUtils and ServletUtils.
 */
class HelpersTest {
    /** Marshalled bean. */
    @XmlRootElement
    public static class Item {
        /**
         * JAXB's default access maps this public field to a <name> element.
         */
        public String name;
    }

    /**
     * Runtime retention makes Tag visible to reflection; without it every lookup below would find
     * nothing.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @interface Tag {
        String value();
    }

    @Tag("api")
    interface Api {
    }

    /**
     * Base carries no Tag itself, so a lookup on Base can only reach Api's Tag through the
     * interface.
     */
    static class Base implements Api {
    }

    @Tag("own")
    static class Own extends Base {
        void call(@Tag("p") String p) {
        }
    }

    @Test
    void jaxbMarshallersFromCachedContexts() throws Exception {
        Item item = new Item();
        item.name = "n1";
        StringWriter out = new StringWriter();
        JaxbContextFinder.getMarshaller(Item.class).marshal(item, out);
        // The newline and four-space indent show that the marshaller writes formatted output.
        assertTrue(out.toString().contains("\n    <name>n1</name>"), out.toString());
        StringWriter out2 = new StringWriter();
        JaxbContextFinder.getMarshaller(new Class<?>[] {Item.class}).marshal(item, out2);
        // The single-class and class-array forms must give identical XML.
        assertEquals(out.toString(), out2.toString());
        Item back = (Item) JaxbContextFinder.getUnmarshaller(Item.class).unmarshal(new StringReader(out.toString()));
        assertEquals("n1", back.name);
    }

    @Test
    void annotationLookupsWalkClassThenSuperclassesThenInterfaces() throws Exception {
        assertEquals("api", AnnotationUtils.findAnnotation(new Base(), Tag.class).value());
        assertEquals("own", AnnotationUtils.findAnnotation(Own.class, Tag.class).value());
        assertNull(AnnotationUtils.findAnnotation((Object) null, Tag.class));
        // Own's own Tag comes before the one inherited through Base's interface, which gives
        // own,api.
        assertEquals("own,api", AnnotationUtils.findAnnotations(Own.class, Tag.class).stream().map(Tag::value)
                .collect(Collectors.joining(",")));
        Tag p = AnnotationUtils.getAnnotation(
                Own.class.getDeclaredMethod("call", String.class).getParameterAnnotations()[0], Tag.class);
        assertEquals("p", p.value());
    }

    @Test
    void servletUtilsHeadersAndParameters() throws Exception {
        try (JettyHost host = new JettyHost("/")) {
            host.context.addServlet(new ServletHolder(new HttpServlet() {
                @Override
                protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws java.io.IOException {
                    // A false result means the utility has already answered (304 in the cases
                    // below), so the servlet writes nothing more.
                    if (!ServletUtils.checkIfNoneMatchEtag(req, resp, "\"v1\"")) {
                        return;
                    }
                    ServletUtils.setEtag(resp, "\"v1\"");
                    ServletUtils.setExpiresHeader(resp, 60);
                    // Prints the key set of the parameters that start with f_, with the prefix
                    // removed.
                    resp.getWriter().print(ServletUtils.getParametersStartingWith(req, "f_").keySet());
                }
            }), "/u");
            host.start();
            HttpResponse<String> res = host.get("/u?f_a=1&f_b=2&f_b=3&g=4&f_class.classLoader.x=5");
            // The query holds f_a, f_b twice, g and f_class.classLoader.x, and only a and b are
            // expected. g lacks the prefix, the repeated f_b yields one key, and the dotted key is
            // left out.
            assertEquals("[a, b]", res.body());
            assertEquals("\"v1\"", res.headers().firstValue("ETag").get());
            // setExpiresHeader with 60 is expected to produce a private max-age of 60 seconds.
            assertEquals("private, max-age=60", res.headers().firstValue("Cache-Control").get());
            // A list of tags matches when any entry equals the current tag; a list without it gets
            // the full 200 reply.
            assertEquals(304, host.get("/u", "If-None-Match", "\"v0\", \"v1\"").statusCode());
            assertEquals(200, host.get("/u", "If-None-Match", "\"v0\"").statusCode());
        }
    }
}
