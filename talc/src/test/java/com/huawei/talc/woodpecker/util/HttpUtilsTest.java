package com.huawei.talc.woodpecker.util;

import static com.huawei.talc.TalcTestSupport.policy;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.talc.woodpecker.model.Context;

import java.net.URI;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.client.ClientHttpRequest;
import org.springframework.http.client.SimpleClientHttpRequestFactory;

class HttpUtilsTest {
    /** Reads the trace headers of each request into its thread's Context and writes them back on the response. */
    static class EchoServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
            HttpUtils.paresHeader(req);
            HttpUtils.addHeader(resp);
            // Server threads are pooled, so this request's ids are cleared before the next
            // request. The bare request below relies on that to get no x-trace-id back.
            Context.removeInheritableThreadLocal();
        }
    }

    @AfterEach
    void clear() {
        Context.removeInheritableThreadLocal();
    }

    @Test
    void traceHeadersTravelThroughJettyClientServletAndSpringRequest() throws Exception {
        policy("global_enable=1");
        Context.addTraceID("t8");
        Context.addSpanID("s8");
        Context.addParentID("p8");
        Context.addSampling("1");
        Context.addReferenceID("r8");
        Context.addSolutionVersion("v8");

        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        // No port is set, so the connector takes a free port at start, and getLocalPort is read
        // only after server.start.
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        ServletContextHandler handler = new ServletContextHandler();
        handler.addServlet(new ServletHolder(new EchoServlet()), "/*");
        server.setHandler(handler);
        HttpClient client = new HttpClient();
        try {
            server.start();
            client.start();
            String url = "http://127.0.0.1:" + connector.getLocalPort() + "/orders";
            Request request = client.newRequest(url).timeout(5, TimeUnit.SECONDS);
            // Called twice on purpose: the next assertion expects a single x-span-id value, not a
            // duplicate.
            HttpUtils.addHeader(request);
            HttpUtils.addHeader(request);
            assertEquals(1, request.getHeaders().getValuesList("x-span-id").size());
            // On the Jetty request, x-parent-id carries the current span id s8 rather than the
            // Context's parent p8.
            assertEquals("s8", request.getHeaders().get("x-parent-id"));
            assertEquals("r8", request.getHeaders().get("x-reference-id"));

            HttpFields echoed = request.send().getHeaders();
            assertEquals("t8", echoed.get("x-trace-id"));
            assertEquals("v8", echoed.get("x-router-isolate"));
            // the parent equalled the span id, so the server made itself a new span id
            assertNotEquals("s8", echoed.get("x-span-id"));
            // The span id the server made for itself is all digits.
            assertTrue(echoed.get("x-span-id").matches("[0-9]+"));
            // Sampling comes back under two header names, and x-trace-enable is "true".
            assertEquals("1", echoed.get("x-sysprops-sampling"));
            assertEquals("1", echoed.get("x-autotask-sampling"));
            assertEquals("true", echoed.get("x-trace-enable"));

            // No addHeader call here. The response has no trace id but still has x-trace-enable
            // "true", since the servlet's Context starts empty.
            ContentResponse bare = client.newRequest(url).timeout(5, TimeUnit.SECONDS).send();
            assertEquals(null, bare.getHeaders().get("x-trace-id"));
            assertEquals("true", bare.getHeaders().get("x-trace-enable"));

            ClientHttpRequest spring = new SimpleClientHttpRequestFactory().createRequest(URI.create(url), HttpMethod.GET);
            // Unlike the Jetty request, the Spring request gets the Context values as stored: span
            // s8 and parent p8.
            HttpUtils.addHeader(spring);
            HttpHeaders headers = spring.getHeaders();
            assertEquals("t8", headers.getFirst("x-trace-id"));
            assertEquals("s8", headers.getFirst("x-span-id"));
            assertEquals("p8", headers.getFirst("x-parent-id"));
            assertEquals("1", headers.getFirst("x-sysprops-sampling"));
        } finally {
            client.stop();
            server.stop();
        }
    }
}
