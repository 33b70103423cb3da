/*
 * Reports whether every etcd server in the local configuration answers its /health endpoint as
 * healthy. One HttpClient is built for the whole check, and it carries the etcd SSL context only
 * when some server uses https. The servers are asked one after another, and the check stops at the
 * first failure.
 */
package com.huawei.aamonitor.util.etcd;

import com.huawei.aamonitor.server.config.LocalConfigs;
import com.huawei.aamonitor.util.log.LogbackUtil;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import javax.net.ssl.SSLContext;

import org.apache.logging.log4j.Logger;

/**
 * etcd 连通性检查: asks every configured etcd server for its /health.
 *
 */
public enum AAMEtcdClient {
    INSTANCE;

    private static final Logger LOG = LogbackUtil.getInstance();

    /**
     * Bounds both connecting and each request.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(3);

    /**
     * test the connection to every configured etcd server
     *
     * @return true only when every server answers healthy
     */
    public boolean connectByTestAll() {
        String servers = LocalConfigs.getEtcdServers();
        if (servers == null || servers.trim().isEmpty()) {
            LOG.error("no etcd server configured");
            return false;
        }
        HttpClient.Builder builder = HttpClient.newBuilder().connectTimeout(TIMEOUT);
        // Any https entry makes the SSL context required; without one the check fails before any
        // server is asked.
        if (servers.contains("https://")) {
            SSLContext sslContext = LocalConfigs.etcdSSLContext();
            if (sslContext == null) {
                LOG.error("no ssl context for etcd");
                return false;
            }
            builder.sslContext(sslContext);
        }
        HttpClient client = builder.build();
        for (String server : servers.split(",")) {
            if (!isHealthy(client, server.trim())) {
                LOG.error("etcd server {} is not healthy", server);
                return false;
            }
        }
        return true;
    }

    private static boolean isHealthy(HttpClient client, String server) {
        try {
            // URI.create throws IllegalArgumentException for a malformed entry, and that entry is
            // then reported as not healthy.
            HttpRequest request = HttpRequest.newBuilder(URI.create(server + "/health")).timeout(TIMEOUT).GET().build();
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            // Spaces are removed before matching, so a body of {"health": "true"} passes. Any
            // status other than 200 fails.
            return response.statusCode() == 200 && response.body().replace(" ", "").contains("\"health\":\"true\"");
        } catch (IOException | IllegalArgumentException e) {
            LOG.error("connect etcd failed: {}", e.toString());
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
