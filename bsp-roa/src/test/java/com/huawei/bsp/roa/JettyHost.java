/*
 * Runs an embedded Jetty server on a loopback port chosen at bind time and sends requests to it
 * with the JDK HTTP client. Tests add servlets to the public context, call start and then issue
 * requests. close stops the server, which suits try-with-resources.
 */
package com.huawei.bsp.roa;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * Test helper: embedded Jetty on 127.0.0.1 (free port) with a JDK HTTP client.
 */
public final class JettyHost implements AutoCloseable {
    public final ServletContextHandler context;

    /**
     * Port 0 lets the operating system pick a free port, which is read back after start.
     */
    private final Server server = new Server(new InetSocketAddress("127.0.0.1", 0));

    private final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();

    public JettyHost(String contextPath) {
        context = new ServletContextHandler(server, contextPath);
    }

    public JettyHost start() throws Exception {
        server.start();
        return this;
    }

    public HttpRequest.Builder request(String path, String... headers) {
        // The actual port is known only once start has bound the connector, so requests must be
        // built after start.
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .timeout(Duration.ofSeconds(10));
        // HttpRequest.Builder.headers refuses an empty array; otherwise the arguments are pairs of
        // name and value.
        return headers.length == 0 ? builder : builder.headers(headers);
    }

    public HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    public HttpResponse<String> get(String path, String... headers) throws Exception {
        return send(request(path, headers));
    }

    @Override
    public void close() throws Exception {
        server.stop();
    }
}
