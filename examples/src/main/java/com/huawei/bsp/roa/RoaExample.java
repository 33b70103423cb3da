/*
 * Runs two demos. First, embedded Jetty serves /app with URLAuthFilter on every path and
 * EtplFilter on pages. An async servlet binds Orders.order's arguments with ArgumentsParser, and
 * the method replies later from its own thread. Second, a Spring ProxyFactory wraps a Quotes
 * service in advice that calls ThrottlingAOP before each call. The advice lets ann's burst be
 * partly refused, while bob gets a separate limit. The auth config is written under APP_ROOT
 * before the server starts.
 */
package com.huawei.bsp.roa;

import com.huawei.bsp.framework.webdsl.EtplFilter;
import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.huawei.bsp.roa.annotation.DefaultValue;
import com.huawei.bsp.roa.annotation.PathParam;
import com.huawei.bsp.roa.annotation.QueryParam;
import com.huawei.bsp.roa.async.AsyncResponse;
import com.huawei.bsp.roa.common.HttpContext;
import com.huawei.bsp.roa.common.RestMethodItem;
import com.huawei.bsp.roa.common.RestRegisterItem;
import com.huawei.bsp.roa.common.methodInjector.ArgumentsParser;
import com.huawei.bsp.roa.throttling.Identity;
import com.huawei.bsp.roa.throttling.Limit;
import com.huawei.bsp.roa.throttling.ThrottlingAOP;
import com.huawei.bsp.roa.throttling.ThrottlingConfig;
import com.huawei.bsp.roa.web.ResponseWriter;
import com.huawei.bsp.roa.web.URLAuthFilter;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.aopalliance.intercept.MethodInterceptor;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.aop.ProxyMethodInvocation;
import org.springframework.aop.aspectj.MethodInvocationProceedingJoinPoint;
import org.springframework.aop.framework.ProxyFactory;

/**
 * The REST framework pieces in embedded Jetty: URLAuthFilter and EtplFilter in front of an async servlet
 * that binds its arguments with ArgumentsParser and replies through AsyncResponseImpl; then ThrottlingAOP
 * woven by a Spring ProxyFactory around a small service. Needs env APP_ROOT (a folder it writes to).
 */
public class RoaExample {
    /** The resource: replies from another thread. */
    public static class Orders {
        /**
         * The response handle comes first; id is bound from the path parameter, and detail from
         * the query, with false when absent.
         */
        public void order(AsyncResponse reply, @PathParam("id") int id,
                @QueryParam("detail") @DefaultValue("false") boolean detail) {
            // The reply is resumed on a new thread after doGet has returned, which is why the
            // servlet is marked async-capable.
            new Thread(() -> reply.resume(Map.of("id", id, "state", detail ? "shipped on 2024-05-01" : "shipped")))
                    .start();
        }
    }

    /** The throttled service. */
    public interface Quotes {
        String quote(HttpContext ctx) throws ServiceException;
    }

    public static void main(String[] args) throws Exception {
        // Maps /app/orders to operation order.view and grants that operation only to role clerk;
        // the files are written before the filters read them.
        Path etc = Files.createDirectories(Path.of(System.getenv("APP_ROOT"), "etc", "framework"));
        Files.writeString(etc.resolve("url.auth.xml"),
                "<auth><operation id=\"order.view\"><url>/app/orders</url></operation></auth>");
        Files.writeString(etc.resolve("roles.properties"), "clerk=order.view\n");

        // Port 0 lets the OS pick a free port, which is read back from the connector after start.
        Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
        ServletContextHandler context = new ServletContextHandler(server, "/app");
        context.addFilter(URLAuthFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
        context.addFilter(EtplFilter.class, "/pages/*", EnumSet.of(DispatcherType.REQUEST));
        ServletHolder orders = new ServletHolder(new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                try {
                    Method method = Orders.class.getMethod("order", AsyncResponse.class, int.class, boolean.class);
                    RestMethodItem item = new RestMethodItem(method, true, 5000);
                    // Path info "/42" becomes path parameter id "42", which ArgumentsParser
                    // converts to the int argument.
                    HttpContext ctx = new HttpContext(req, Map.of("id", req.getPathInfo().substring(1)));
                    method.invoke(new Orders(),
                            ArgumentsParser.parseArgumets(new RestRegisterItem(true), item, ctx, resp, null));
                } catch (ReflectiveOperationException | ServiceException e) {
                    // Reflection failures and binding errors are turned into an HTTP error
                    // response by the framework writer.
                    ResponseWriter.handleException(req, resp, e);
                }
            }
        });
        // Without async support the servlet container would not allow the delayed resume from
        // another thread.
        orders.setAsyncSupported(true);
        context.addServlet(orders, "/orders/*");
        // The catch-all servlet answers page requests that get past EtplFilter by echoing the
        // request URI.
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                resp.getWriter().print("page " + req.getRequestURI());
            }
        }), "/");
        server.start();
        String base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        HttpClient client = HttpClient.newHttpClient();
        // Each row holds a path followed by header name/value pairs, read two at a time by the
        // inner loop. The third call comes from a clerk and the fourth from a guest, who lacks
        // order.view.
        String[][] calls = {{"/app/pages/home.etpl"}, {"/app/pages/home.etpl?debug=true"},
            {"/app/orders/42?detail=true", "x-reqfrom", "er", "x-user-roles", "clerk"},
            {"/app/orders/43", "x-reqfrom", "er", "x-user-roles", "guest"}};
        for (String[] call : calls) {
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + call[0]));
            for (int i = 1; i < call.length; i += 2) {
                request.header(call[i], call[i + 1]);
            }
            HttpResponse<String> res = client.send(request.build(), HttpResponse.BodyHandlers.ofString());
            // HTML error pages are cut down to their title text by deleting everything up to
            // <title> and from </title> on.
            String body = res.body().contains("<html") ? res.body().replaceAll("(?s).*<title>|</title>.*", "")
                    : res.body();
            System.out.println("GET " + call[0] + " -> " + res.statusCode() + " " + body);
        }
        server.stop();

        ThrottlingAOP aop = new ThrottlingAOP();
        // Sets a Limit on Quotes.quote keyed by identity "user"; the key provider reads that
        // identity from the path parameters, so each user has a separate limit.
        aop.setThrottlingConfig(new ThrottlingConfig(true, -1, Map.of(Quotes.class.getName() + ".quote",
                new Limit(1, 1)), List.of(new Identity("user"))));
        aop.setKeyProvider((ctx, identity) -> ctx.getPathParams().get(identity.getName()));
        ProxyFactory factory = new ProxyFactory((Quotes) ctx -> "quote for " + ctx.getPathParams().get("user"));
        // The advice runs the throttling check before the call proceeds; a refusal surfaces as a
        // ServiceException instead of the quote.
        factory.addAdvice((MethodInterceptor) mi -> {
            aop.checkThrotting(new MethodInvocationProceedingJoinPoint((ProxyMethodInvocation) mi),
                    (HttpContext) mi.getArguments()[0]);
            return mi.proceed();
        });
        Quotes quotes = (Quotes) factory.getProxy();
        // One call first, then three concurrent calls for the same user, so the burst exceeds the
        // limit.
        HttpContext ann = new HttpContext(null, Map.of("user", "ann"));
        System.out.println("ann, first call: " + quotes.quote(ann));
        ExecutorService pool = Executors.newFixedThreadPool(3);
        List<Callable<String>> burst = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            burst.add(() -> quotes.quote(ann));
        }
        for (Future<String> f : pool.invokeAll(burst)) {
            try {
                System.out.println("ann, burst call: " + f.get());
            } catch (ExecutionException e) {
                // A refusal thrown inside the pool arrives wrapped in ExecutionException; its
                // cause carries the HTTP code and message.
                ServiceException se = (ServiceException) e.getCause();
                System.out.println("ann, burst call: refused " + se.getHttpCode() + " " + se.getMessage());
            }
        }
        pool.shutdown();
        // A different user key is counted separately, so bob's call proceeds even after ann was
        // refused.
        System.out.println("bob, own limit: " + quotes.quote(new HttpContext(null, Map.of("user", "bob"))));
        // RateLimiterPool keeps a non-daemon monitor thread
        System.exit(0);
    }
}
