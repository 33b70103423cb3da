/*
 * Sets APP_ROOT to a temporary folder and writes a tracing policy and a feature file there. It
 * then serves /orders and /stock on an embedded Jetty bound to 127.0.0.1. OrderServlet reads the
 * incoming trace headers, opens a server span and a client span around a traced call to /stock,
 * and closes both. StockServlet reads the propagated headers and answers with its own. The shared
 * client and base URL must be set up before any request reaches OrderServlet. main prints the span
 * log once the server has stopped.
 */
package com.huawei.examples;

import com.huawei.talc.impl.SrvTrackerImpl;
import com.huawei.talc.woodpecker.model.Context;
import com.huawei.talc.woodpecker.model.TrackerBeginInput;
import com.huawei.talc.woodpecker.model.TrackerEndInput;
import com.huawei.talc.woodpecker.talc.impl.ClientTrackerImpl;
import com.huawei.talc.woodpecker.util.HttpUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Writes a policy file (woodpecker on, talc's own spans off) and a feature file under a temporary
 * APP_ROOT, serves GET /orders/7 on 127.0.0.1 through SrvTrackerImpl with one traced client call to
 * /stock, and prints the span lines written. Run with TENANT_NAME=manager (no woodpecker agent here).
 */
public final class TalcExample {
    /**
     * One client serves both main's request and OrderServlet's nested call, so it must be started
     * before the first request.
     */
    private static final HttpClient CLIENT = new HttpClient();
    /**
     * Set after the server starts, and read by OrderServlet to address /stock on the same server.
     */
    private static String base;

    private TalcExample() {
    }

    public static void main(String[] args) throws Exception {
        Path root = Files.createTempDirectory("talc-example");
        // Set as a system property before any tracing class reads the configuration under it.
        System.setProperty("APP_ROOT", root.toString());
        // Turns woodpecker tracing on and talc's own spans off.
        write(root.resolve("etc/talcmon/talcmon_data_policy.cfg"), "global_enable=1\ntalc_enable=0\n");
        // Maps GET /orders/{id} to a feature id, so requests to /orders/7 are matched.
        write(root.resolve("pub/features/shop_trace_feature.xml"),
            "<features>\n  <feature id=\"F-ORDER-QUERY\" url=\"/orders/{id}\" method=\"GET\"/>\n</features>\n");

        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        // No port is set, so Jetty picks a free one, read back after start.
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        ServletContextHandler handler = new ServletContextHandler();
        handler.addServlet(new ServletHolder(new OrderServlet()), "/orders/*");
        handler.addServlet(new ServletHolder(new StockServlet()), "/stock");
        server.setHandler(handler);
        try {
            server.start();
            CLIENT.start();
            base = "http://127.0.0.1:" + connector.getLocalPort();
            // Sends trace, parent and span ids and a sampling flag, so the request is traced under
            // those ids.
            ContentResponse response = CLIENT.newRequest(base + "/orders/7").timeout(5, TimeUnit.SECONDS)
                .header("x-trace-id", "7001").header("x-parent-id", "7000").header("x-span-id", "7002")
                .header("x-sysprops-sampling", "1").send();
            System.out.println("GET /orders/7 -> " + response.getStatus() + " " + response.getContentAsString());
        } finally {
            // Stopping in finally releases the client and server even if the request fails.
            CLIENT.stop();
            server.stop();
        }
        // Read only after the server stops, when both requests have finished and their spans are
        // written.
        Path spans = root.resolve("var/log/talcmon/woodpecker_span.log");
        System.out.println("span lines in " + spans + ":");
        Files.readAllLines(spans, StandardCharsets.UTF_8).forEach(System.out::println);
    }

    private static void write(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    /** The traced service: one server span with one client call to /stock. */
    static class OrderServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            // Stores the incoming trace ids in the thread's Context; it must run before begin,
            // which reads them.
            HttpUtils.paresHeader(req);
            SrvTrackerImpl tracker = new SrvTrackerImpl();
            // talc's own tracing is off, so the tracker forwards to woodpecker, which reads the ids
            // that paresHeader put in Context; the talc context and endpoint are not used then.
            tracker.begin(null, null, "http", req.getRequestURI(), req.getMethod());
            tracker.appendExtInfo("orderId", "7");
            ClientTrackerImpl call = new ClientTrackerImpl();
            // The client span is opened before the call, so it encloses the whole request to
            // /stock.
            call.begin(TrackerBeginInput.builder().kind("rest").method("GET").url(base + "/stock").build());
            try {
                Request stock = CLIENT.newRequest(base + "/stock").timeout(5, TimeUnit.SECONDS);
                // Copies the current trace ids onto the outgoing request, so StockServlet
                // continues the same trace.
                HttpUtils.addHeader(stock);
                ContentResponse stockResponse = stock.send();
                // The client span is closed with the span id that StockServlet sent back and with
                // its status.
                call.end(TrackerEndInput.builder().id(stockResponse.getHeaders().get("x-span-id"))
                    .httpCode(stockResponse.getStatus()).build());
                resp.getWriter().print("order 7, " + stockResponse.getContentAsString());
                tracker.end(true, 200);
            } catch (Exception e) {
                call.end(TrackerEndInput.builder().httpCode(500).reqResult("fail").build());
                tracker.end(false, 500);
                resp.setStatus(500);
            } finally {
                // Clears the thread's trace context, so the next request on this pooled thread
                // does not inherit these ids.
                Context.removeInheritableThreadLocal();
            }
        }
    }

    /** The called service: reads the trace headers and answers with its own. */
    static class StockServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            // Reads the trace ids from the request and writes them back on the response, where
            // OrderServlet picks up x-span-id.
            HttpUtils.paresHeader(req);
            HttpUtils.addHeader(resp);
            resp.getWriter().print("stock 42");
            Context.removeInheritableThreadLocal();
        }
    }
}
