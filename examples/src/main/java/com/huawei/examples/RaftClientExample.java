package com.huawei.examples;

import com.huawei.controller.dr.core.raft.bean.DataOperation;
import com.huawei.controller.dr.core.raft.bean.message.RaftRequest;
import com.huawei.raft.bean.message.response.RaftResponse;
import com.huawei.raft.client.clientutils.ClientBuilder;
import com.huawei.raft.utils.StringPureUtils;

import java.util.Optional;

/**
 * Sends a SET to one arbiter node's outer port and a GET to each of the three sample nodes.
 * Args: [node ip, default 127.0.0.2] [outer port, default 25379]; the nodes must be running.
 */
public final class RaftClientExample {
    private RaftClientExample() {
    }

    /**
     * Every node is assumed to listen on the same outer port.
     */
    public static void main(String[] args) {
        String ip = args.length > 0 ? args[0] : "127.0.0.2";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 25379;
        // The timestamp makes the value unique per run, so each GET shows whether this run's SET
        // reached that node.
        String value = "hello at " + System.currentTimeMillis();
        print("SET on " + ip, ClientBuilder.builder(ip, port, ip).sendBusinessMsg(
                new RaftRequest("example", DataOperation.SET, "/example/key", value), 5000, RaftResponse.class));
        // The SET node is queried again too, alongside the other two.
        for (String node : new String[] {"127.0.0.1", "127.0.0.2", "127.0.0.3"}) {
            print("GET on " + node, ClientBuilder.builder(node, port, node).sendBusinessMsg(
                    new RaftRequest("example", DataOperation.GET, "/example/key", null), 5000, RaftResponse.class));
        }
    }

    /**
     * An empty Optional prints as "no response" rather than failing.
     */
    private static void print(String what, Optional<RaftResponse> response) {
        System.out.println(what + ": " + response.map(StringPureUtils::toJsonString).orElse("no response"));
    }
}
