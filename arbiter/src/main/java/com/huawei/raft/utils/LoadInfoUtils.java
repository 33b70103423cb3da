package com.huawei.raft.utils;

import com.huawei.raft.config.NodeInfo;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * reads node addresses from server lists such as "https://127.0.0.1:2379,https://127.0.0.2:2379"
 */
public final class LoadInfoUtils {
    private LoadInfoUtils() {
    }

    /**
     * port text of the first server of the list
     *
     * @param servers server list
     * @return port text, null if there is none
     */
    public static String getPortFromIpPortFormat(String servers) {
        if (servers == null) {
            return null;
        }
        String hostPort = stripSchemeAndPath(servers.split(",")[0]);
        int colon = hostPort.lastIndexOf(':');
        // No colon, or a colon only inside brackets as in "[::1]", means no port.
        if (colon < 0 || hostPort.lastIndexOf(']') > colon) {
            return null;
        }
        return hostPort.substring(colon + 1);
    }

    /**
     * the distinct ips of all lists, in order, as cluster nodes
     *
     * @param serverLists server lists, null ones are skipped
     * @return nodes
     */
    public static List<NodeInfo> loadIpsFromStrings(String... serverLists) {
        Set<String> ips = new LinkedHashSet<>();
        for (String servers : serverLists) {
            if (servers == null) {
                continue;
            }
            for (String server : servers.split(",")) {
                // Blank entries from ",," or a trailing comma are skipped.
                if (!server.trim().isEmpty()) {
                    // Each entry is reduced to its bare ip, so the same host on two ports or in
                    // two lists counts once.
                    ips.add(getRealIPFromIPPortFormat(server));
                }
            }
        }
        return ips.stream().map(NodeInfo::new).collect(Collectors.toList());
    }

    /**
     * bare ip of "ip", "ip:port", "[v6]:port" or a URL
     *
     * @param ipOrIpPort address
     * @return ip
     */
    public static String getRealIPFromIPPortFormat(String ipOrIpPort) {
        if (ipOrIpPort == null) {
            return null;
        }
        String hostPort = stripSchemeAndPath(ipOrIpPort);
        // A bracketed IPv6 ip, e.g. "[::1]:2379" gives "::1". Without a ']' the rest of the text
        // is kept.
        if (hostPort.startsWith("[")) {
            int end = hostPort.indexOf(']');
            return end < 0 ? hostPort.substring(1) : hostPort.substring(1, end);
        }
        int colon = hostPort.indexOf(':');
        // Exactly one colon means ip:port. More colons mean an unbracketed IPv6 ip, returned
        // whole.
        if (colon >= 0 && colon == hostPort.lastIndexOf(':')) {
            return hostPort.substring(0, colon);
        }
        return hostPort;
    }

    private static String stripSchemeAndPath(String address) {
        String text = address.trim();
        int scheme = text.indexOf("://");
        if (scheme >= 0) {
            text = text.substring(scheme + 3);
        }
        int path = text.indexOf('/');
        return path < 0 ? text : text.substring(0, path);
    }
}
