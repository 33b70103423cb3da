/*
 * Drives the REST framework end to end. A test servlet maps the first path segment to the Resource
 * method of the same name and an optional second segment to the id path parameter. It binds
 * arguments with ArgumentsParser, invokes the method and writes the result with ResponseWriter, or
 * passes failures to ResponseWriter.handleException. One Jetty host starts once for the class and
 * is shared by all tests. The exception handler is set statically, so a test that sets it must
 * reset it.
 */
package com.huawei.bsp.roa.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.huawei.bsp.roa.JettyHost;
import com.huawei.bsp.roa.annotation.DefaultValue;
import com.huawei.bsp.roa.annotation.PathParam;
import com.huawei.bsp.roa.annotation.QueryParam;
import com.huawei.bsp.roa.async.AsyncResponse;
import com.huawei.bsp.roa.async.impl.AsyncResponseImpl;
import com.huawei.bsp.roa.common.HttpContext;
import com.huawei.bsp.roa.common.RestMethodItem;
import com.huawei.bsp.roa.common.RestRegisterItem;
import com.huawei.bsp.roa.common.methodInjector.ArgumentsParser;
import com.huawei.bsp.roa.exception.builder.ROAExceptionBuilder;
import com.huawei.bsp.roa.exceptionFrame.ExServiceExceptionHandler;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.util.Arrays;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.xml.bind.annotation.XmlRootElement;

import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Asynchronous replies, argument binding and response writing, through a servlet that Jetty
 * serves: /rest/{method}[/{id}] binds the arguments of a Resource method, calls it and writes the result.
 */
class RestTest {
    private static JettyHost host;

    @BeforeAll
    static void start() throws Exception {
        host = new JettyHost("/");
        ServletHolder servlet = new ServletHolder(new RestServlet());
        // Async support on the holder lets a request continue after service returns, which later
        // and slow need.
        servlet.setAsyncSupported(true);
        host.context.addServlet(servlet, "/rest/*");
        host.start();
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
    }

    @Test
    void asyncResponseResumedFromAnotherThread() throws Exception {
        // later returns at once and resumes from a new thread; its Map reply arrives as JSON.
        HttpResponse<String> res = host.get("/rest/later?name=bob");
        assertEquals(200, res.statusCode());
        assertEquals("{\"hello\":\"bob\"}", res.body());
        assertTrue(res.headers().firstValue("Content-Type").orElse("").startsWith("application/json"));
    }

    @Test
    void asyncTimeoutRunsTimeoutHandlerElse503() throws Exception {
        // slow never resumes, so its request times out after the 300 that the servlet passes to
        // RestMethodItem. With handled set, the timeout handler's reply is written; without it the
        // status is 503.
        assertEquals("timed out", host.get("/rest/slow?handled=true").body());
        assertEquals(503, host.get("/rest/slow").statusCode());
    }

    @Test
    void writeToResponseTakesStatusTypeAndWriter() throws Exception {
        HttpResponse<String> res = host.get("/rest/info", "Accept", "application/json");
        // The 201 comes from info setting the response status on the context.
        assertEquals(201, res.statusCode());
        assertEquals("{\"name\":\"<b>\"}", res.body());
        // encode=1 builds a RestRegisterItem that asks for escaping, so the angle brackets in the
        // JSON become entities.
        assertEquals("{\"name\":\"&lt;b&gt;\"}", host.get("/rest/info?encode=1", "Accept", "application/json").body());
        // an Accept type with a quality parameter still picks the produced type it names
        assertEquals("{\"name\":\"<b>\"}", host.get("/rest/info", "Accept", "text/html, application/json;q=0.9").body());
        // A GET has no body, so text receives an empty string and returns <i>, which escaping
        // turns into &lt;i&gt;.
        assertEquals("&lt;i&gt;", host.get("/rest/text?encode=1", "Content-Type", "text/plain").body());
    }

    @Test
    void handleExceptionMapsEachKind() throws Exception {
        HttpResponse<String> res = host.get("/rest/fail?kind=service");
        assertEquals(409, res.statusCode());
        // The ServiceException carries the id ORDER_LOCKED and HTTP code 409, and the body holds
        // both exceptionId and message.
        assertEquals("{\"exceptionId\":\"ORDER_LOCKED\",\"message\":\"ORDER_LOCKED\"}", res.body());
        // ROAException code 4, no such REST service, maps to 404.
        assertEquals(404, host.get("/rest/fail?kind=missing").statusCode());
        res = host.get("/rest/fail?kind=other");
        assertEquals(500, res.statusCode());
        // Any other exception gives 500 and a fixed unknown-exception id.
        assertEquals("{\"exceptionId\":\"com.huawei.bsp.roa.unknow.exception\"}", res.body());
        // first produced type application/xml has no writer (ROAException 2) -> 500
        assertEquals(500, host.get("/rest/info").statusCode());
        // The handler claims only IllegalStateException, and its String reply is written as is
        // with the handler's own status.
        ResponseWriter.setHandler(new ExServiceExceptionHandler() {
            public boolean needFormat(HttpServletRequest request, Throwable throwable) {
                return throwable instanceof IllegalStateException;
            }

            public Object formatException(HttpServletRequest request, Throwable throwable) {
                return "custom:" + throwable.getMessage();
            }

            public int getHttpCode(Throwable throwable) {
                return 418;
            }
        });
        try {
            res = host.get("/rest/fail?kind=custom");
            assertEquals(418, res.statusCode());
            assertEquals("custom:locked", res.body());
            // A ServiceException, which the handler does not claim, still takes the default 409
            // path.
            assertEquals(409, host.get("/rest/fail?kind=service").statusCode());
        } finally {
            // Clearing the static handler keeps later tests on the default mapping.
            ResponseWriter.setHandler(null);
        }
    }

    @Test
    void parseArgumetsBindsEachSource() throws Exception {
        String json = "{\"name\":\"x\",\"count\":3}";
        // The path value 42 becomes an int, q falls back to @DefaultValue, n=1&n=2 fills the
        // int[], and the JSON body fills Payload. The charset after the semicolon does not stop
        // the JSON match.
        assertEquals("42|dflt|[1, 2]|x:3", host.send(host.request("/rest/bind/42?n=1&n=2", "Content-Type",
                "application/json; charset=UTF-8").POST(BodyPublishers.ofString(json))).body());
        String xml = "<payload><name>y</name><count>4</count></payload>";
        // Here q is present and n is absent, so the array is null, and the XML body unmarshals
        // into Payload through its default root element payload.
        assertEquals("7|z|null|y:4", host.send(host.request("/rest/bind/7?q=z", "Content-Type", "application/xml")
                .POST(BodyPublishers.ofString(xml))).body());
        assertEquals("got hello", host.send(host.request("/rest/text", "Content-Type", "text/plain")
                .POST(BodyPublishers.ofString("hello"))).body());
        // no annotation, no @Consumes: request attribute by name, primitive zero, @DefaultValue
        assertEquals("t1|0|7", host.get("/rest/attr").body());
    }

    @Test
    void bothAnnotationsOnOneParameterAreRefused() throws Exception {
        RestMethodItem item = new RestMethodItem(method("both"), false, -1);
        // The register item, context and response are all null, so the refusal must come before
        // anything from the request is read.
        ServiceException e = assertThrows(ServiceException.class,
                () -> ArgumentsParser.parseArgumets(null, item, null, null, null));
        assertTrue(e.getMessage().contains("@QueryParam and @PathParam"));
    }

    @Test
    void bodyOverTheCapIsRefused() throws Exception {
        // surefire sets REQUEST_MAXBODYSIZE=1024
        HttpResponse<String> res = host.send(host.request("/rest/text", "Content-Type", "text/plain")
                .POST(BodyPublishers.ofString("x".repeat(1025))));
        assertEquals(500, res.statusCode());
        assertTrue(res.body().contains("the body size is too large"));
    }

    private static Method method(String name) {
        // Matches by name only and takes the first match, so each Resource method name must be
        // unique; an unknown name throws NoSuchElementException.
        return Arrays.stream(Resource.class.getMethods()).filter(m -> m.getName().equals(name)).findFirst().get();
    }

    /** Test host servlet. */
    static class RestServlet extends HttpServlet {
        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            String[] parts = req.getPathInfo().substring(1).split("/");
            Method method = method(parts[0]);
            // A method that takes AsyncResponse replies on its own, so the servlet writes nothing
            // for it.
            boolean async = Arrays.asList(method.getParameterTypes()).contains(AsyncResponse.class);
            RestMethodItem item = new RestMethodItem(method, async, 300);
            HttpContext ctx = new HttpContext(req, parts.length > 1 ? Map.of("id", parts[1]) : Map.of());
            // Any encode parameter turns on escaping, whatever its value.
            RestRegisterItem reg = new RestRegisterItem(req.getParameter("encode") != null);
            // attr's unannotated tenant parameter is bound from this request attribute.
            req.setAttribute("tenant", "t1");
            try {
                Object result = method.invoke(new Resource(), ArgumentsParser.parseArgumets(reg, item, ctx, resp, null));
                if (!async) {
                    ResponseWriter.writeToResponse(ctx, resp, result, item, reg.isNeedEncode());
                }
            } catch (InvocationTargetException e) {
                // Unwrapping the reflection wrapper lets handleException see the resource's own
                // exception, such as the 409 ServiceException.
                ResponseWriter.handleException(req, resp, e.getCause());
            } catch (ServiceException | IllegalAccessException e) {
                // A ServiceException here comes from argument binding, such as a body over the
                // size cap.
                ResponseWriter.handleException(req, resp, e);
            }
        }
    }

    /** Resource methods the servlet calls. */
    public static class Resource {
        public void later(AsyncResponse ar, @QueryParam("name") String name) {
            // The reply comes from another thread after service has returned.
            new Thread(() -> ar.resume(Map.of("hello", name))).start();
        }

        public void slow(AsyncResponse ar, @QueryParam("handled") boolean handled) {
            // Without handled, nothing ever resumes, so the request ends by timeout.
            if (handled) {
                ((AsyncResponseImpl) ar).setTimeoutHandler(r -> r.resume("timed out"));
            }
        }

        @Produces({"application/xml", "application/json"})
        public Object info(HttpContext ctx) {
            ctx.setResponseStatus(201);
            return Map.of("name", "<b>");
        }

        @Consumes({"application/json", "application/xml"})
        public String bind(HttpContext ctx, @PathParam("id") int id, @QueryParam("q") @DefaultValue("dflt") String q,
                @QueryParam("n") int[] n, Payload body) {
            return id + "|" + q + "|" + Arrays.toString(n) + "|" + body.name + ":" + body.count;
        }

        @Consumes("text/plain")
        public String text(String body) {
            return body.isEmpty() ? "<i>" : "got " + body;
        }

        /**
         * count has neither an annotation nor an attribute and is expected to bind to 0; x takes 7
         * when absent.
         */
        public String attr(String tenant, int count, @QueryParam("x") @DefaultValue("7") long x) {
            return tenant + "|" + count + "|" + x;
        }

        public Object fail(@QueryParam("kind") String kind) throws Exception {
            switch (kind) {
                case "service":
                    throw new ServiceException("ORDER_LOCKED", 409);
                case "missing":
                    throw ROAExceptionBuilder.build(4, "gone", null);
                case "custom":
                    throw new IllegalStateException("locked");
                default:
                    throw new IllegalArgumentException("boom");
            }
        }

        public void both(@QueryParam("a") @PathParam("a") String a) {
        }
    }

    /** Request body. */
    @XmlRootElement
    public static class Payload {
        /**
         * Jackson and JAXB both read public fields by default, so no accessors are needed.
         */
        public String name;

        public int count;
    }
}
