package com.huawei.bsp.roa.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.bsp.framework.webdsl.EtplFilter;
import com.huawei.bsp.roa.JettyHost;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * EtplFilter and URLAuthFilter in Jetty; a servlet echoes the URI it serves.
 */
class WebFiltersTest {
    /**
     * Built and started once for all tests, closed after the last one.
     */
    private static JettyHost host;

    /**
     * APP_ROOT must be set in the environment, since Path.of rejects a null first element.
     */
    @BeforeAll
    static void start() throws Exception {
        // URLAuthFilter reads $APP_ROOT/etc/framework/url.auth.xml; the default Authentication reads roles.properties
        Path dir = Files.createDirectories(Path.of(System.getenv("APP_ROOT"), "etc", "framework"));
        // Both operations guard /app/secure, so holding either right is enough to pass.
        Files.writeString(dir.resolve("url.auth.xml"), "<auth><operation id=\"doc.view\"><url>/app/secure</url>"
                + "</operation><operation id=\"doc.admin\"><url>/app/secure</url></operation></auth>");
        // viewer holds only doc.view; admin maps to *.
        Files.writeString(dir.resolve("roles.properties"), "viewer=doc.view\nadmin=*\n");
        host = new JettyHost("/app");
        // Added first, so the URL check runs before any forward.
        host.context.addFilter(URLAuthFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
        host.context.addFilter(EtplFilter.class, "/pages/*", EnumSet.of(DispatcherType.REQUEST));
        FilterHolder debug = new FilterHolder(EtplFilter.class);
        // With debug set, this instance forwards to the debug page even without a debug query
        // parameter.
        debug.setInitParameter("debug", "true");
        host.context.addFilter(debug, "/dbg/*", EnumSet.of(DispatcherType.REQUEST));
        host.context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws java.io.IOException {
                // A forwarded request reports the new URI, so the body shows the forward target.
                resp.getWriter().print(req.getRequestURI());
            }
        }), "/");
        host.start();
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
    }

    @Test
    void etplForwardsToMinOrDebugPage() throws Exception {
        // By default a .etpl page becomes .html under min, and under debug when the query asks for
        // it.
        assertEquals("/app/pages/min/home.html", host.get("/app/pages/home.etpl").body());
        assertEquals("/app/pages/debug/home.html", host.get("/app/pages/home.etpl?debug=true").body());
        assertEquals("/app/dbg/debug/home.html", host.get("/app/dbg/home.etpl").body());
    }

    @Test
    void urlAuthLetsGrantedRolePass() throws Exception {
        HttpResponse<String> res = host.get("/app/secure/doc", "x-reqfrom", "er", "x-user-roles", "guest,viewer");
        assertEquals(200, res.statusCode());
        assertEquals("/app/secure/doc", res.body());
    }

    @Test
    void urlAuthRefusesWithoutRightOnlyOnGuardedBrowserCalls() throws Exception {
        // A browser call whose roles hold neither right gets 403 and the error text.
        HttpResponse<String> res = host.get("/app/secure/doc", "x-reqfrom", "er", "x-user-roles", "guest");
        assertEquals(403, res.statusCode());
        assertTrue(res.body().contains("URL access error : no right."));
        // A browser call with no roles header is refused as well.
        assertEquals(403, host.get("/app/secure", "x-reqfrom", "er").statusCode());
        // not from the browser, or a URL no operation guards, or only a prefix of a word: passes
        assertEquals(200, host.get("/app/secure/doc", "x-user-roles", "guest").statusCode());
        assertEquals(200, host.get("/app/open", "x-reqfrom", "er", "x-user-roles", "guest").statusCode());
        // /app/securex is not under /app/secure, so no operation guards it.
        assertEquals(200, host.get("/app/securex", "x-reqfrom", "er").statusCode());
    }
}
