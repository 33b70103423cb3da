/*
 * Runs a three-node cluster as separate JVMs, one per sample config, and checks it from outside as
 * a plain client over the nodes' sockets. The static fields NODES, ALIVE, leader and term are
 * shared by all tests, so the @Order sequence matters. Test 1 records the agreed leader, and test
 * 3 stops that leader and waits for a different one. Test 4 expects exactly one stopped node, and
 * test 5 stops one more, leaving a single node with no majority. The decoder test uses no node: it
 * binds its own local Netty server for each pipeline under test.
 */
package com.huawei.raft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.huawei.aamonitor.server.config.EtcdParamConfigs;
import com.huawei.aamonitor.server.config.LocalConfigs;
import com.huawei.aamonitor.util.EnvsUtil;
import com.huawei.controller.dr.core.raft.bean.DataOperation;
import com.huawei.controller.dr.core.raft.bean.message.RaftRequest;
import com.huawei.raft.bean.message.LeaderInfo;
import com.huawei.raft.bean.message.request.DataLog;
import com.huawei.raft.bean.message.request.HeartbeatRequest;
import com.huawei.raft.bean.message.response.RaftResponse;
import com.huawei.raft.client.affairthreads.SenderThread;
import com.huawei.raft.client.clientutils.ArbiterBlockSocketClient;
import com.huawei.raft.client.clientutils.ClientBuilder;
import com.huawei.raft.client.clientutils.DRBlockSocketClientInitializer;
import com.huawei.raft.client.inner.DataSyncSenderClients;
import com.huawei.raft.client.inner.HeartbeatSenderClients;
import com.huawei.raft.server.ArbiterOuterServerSocketInitializer;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.serialization.ObjectEncoder;

import java.io.File;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;

/**
 * One cluster of three node processes (the sample configs), tested in order:
 * election, forwarded SET, re-election, heartbeat marks, no leader.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@Timeout(30)
class ArbiterClusterTest {
    /**
     * Port each node serves business requests on; the heartbeat and data-sync clients in test 4
     * use the next port, OUTER_PORT + 1.
     */
    private static final int OUTER_PORT = 25379;

    /**
     * Started process per node IP. stop never removes entries, so stopNodes still visits every
     * process that was started.
     */
    private static final Map<String, Process> NODES = new HashMap<>();

    /**
     * IPs of the nodes still running. It is wrapped in an ArrayList because stop removes from it;
     * awaitAgreedLeader and the later tests pick nodes from it.
     */
    private static final List<String> ALIVE = new ArrayList<>(List.of("127.0.0.1", "127.0.0.2", "127.0.0.3"));

    /**
     * Null until the first agreement. awaitAgreedLeader only accepts a view whose leader differs
     * from this one; while it is null the prefix is "null ", which no real view starts with.
     */
    private static String leader;

    /**
     * Raft term taken from the response headers at the last agreement; test 3 compares against it.
     */
    private static int term;

    @BeforeAll
    static void startNodes() throws Exception {
        // Canonical module directory, used as each child's working directory and MONITOR_ROOT, so
        // the relative conf/ and target/ paths resolve inside the module.
        File moduleDir = new File(".").getCanonicalFile();
        for (String ip : ALIVE) {
            // Each child runs ArbiterNode with this JVM's java binary and class path, given the
            // config file of its IP; stdout and stderr go to target/node-<ip>.log.
            ProcessBuilder builder = new ProcessBuilder(
                    System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                    ArbiterNode.class.getName(), "conf/arbiter-" + ip + ".properties")
                    .directory(moduleDir).redirectErrorStream(true)
                    .redirectOutput(new File(moduleDir, "target/node-" + ip + ".log"));
            builder.environment().put("MONITOR_ROOT", moduleDir.getPath());
            NODES.put(ip, builder.start());
        }
        // this JVM is a plain client like the nodes, whatever config an earlier test loaded
        Path clientConf = Files.createDirectories(Paths.get(EnvsUtil.getMonitorRoot(), "raft-client"))
                .resolve("client.properties");
        Files.copy(Paths.get("conf/arbiter-127.0.0.1.properties"), clientConf, StandardCopyOption.REPLACE_EXISTING);
        LocalConfigs.setConfigFile(clientConf.toString());
        assertTrue(LocalConfigs.init());
    }

    @AfterAll
    static void stopNodes() throws InterruptedException {
        for (Process process : NODES.values()) {
            // waitFor blocks until each forcibly destroyed process has ended.
            process.destroyForcibly().waitFor();
        }
    }

    /**
     * Sends one request to the node's outer port and waits up to 5000 ms for the answer. It
     * returns null when no RaftResponse comes back, and callers treat that as no view.
     */
    private static RaftResponse send(String ip, DataOperation operation, String key, String value) {
        return ClientBuilder.builder(ip, OUTER_PORT, ip).<RaftResponse>sendBusinessMsg(
                new RaftRequest("test", operation, key, value), 5000, RaftResponse.class).orElse(null);
    }

    /**
     * GET on every live node until all name the same leader and term.
     */
    private static void awaitAgreedLeader() throws InterruptedException {
        // Polls for at most 20 s. Each round first checks that every live process is still
        // running, so a crashed node fails at once and points to its log.
        long deadline = System.currentTimeMillis() + 20000L;
        while (System.currentTimeMillis() < deadline) {
            ALIVE.forEach(ip -> assertTrue(NODES.get(ip).isAlive(), "node exited, see target/node-" + ip + ".log"));
            Set<String> views = ALIVE.stream().map(ip -> send(ip, DataOperation.GET, "/none", null))
                    .map(r -> r == null || !r.getIsSynced() ? "none" : r.getEtcdLeaderId() + " "
                            + r.getEtcdResult().getHeaders().getRaftTerm())
                    .collect(Collectors.toSet());
            // ALIVE holds at least one node whenever this is called, so the set has at least one
            // element.
            String view = views.iterator().next();
            // The view must be unanimous, not "none", and name a leader other than the one
            // recorded. After the old leader is stopped in test 3, this keeps the loop polling
            // until the remaining nodes agree on a different leader.
            if (views.size() == 1 && !"none".equals(view) && !view.startsWith(leader + " ")) {
                leader = view.split(" ")[0];
                term = Integer.parseInt(view.split(" ")[1]);
                return;
            }
            Thread.sleep(200);
        }
        fail("no agreed leader within 20 s");
    }

    /**
     * Kills the node and waits for it to exit before removing it from ALIVE, so later polls never
     * address it.
     */
    private static void stop(String ip) throws InterruptedException {
        NODES.get(ip).destroyForcibly().waitFor();
        ALIVE.remove(ip);
    }

    @Test
    @Order(1)
    void threeNodesElectOneLeaderAndAgree() throws InterruptedException {
        awaitAgreedLeader();
        assertTrue(ALIVE.contains(leader));
        assertTrue(term >= 1);
    }

    @Test
    @Order(2)
    void setOnFollowerIsForwardedReplicatedAndReadFromEachNode() {
        // The SET goes to a node that is not the leader. The response must still be synced and
        // name the leader, which shows the request was forwarded.
        String follower = ALIVE.stream().filter(ip -> !ip.equals(leader)).findFirst().orElseThrow();
        RaftResponse set = send(follower, DataOperation.SET, "/test/key", "v1");
        assertTrue(set.getIsSynced());
        assertEquals(leader, set.getEtcdLeaderId());
        assertEquals("set", set.getEtcdResult().getAction());
        // Every live node must return the same value and the same modifiedIndex as the SET reply,
        // which shows the write was replicated to each node.
        for (String ip : ALIVE) {
            RaftResponse get = send(ip, DataOperation.GET, "/test/key", null);
            assertEquals("v1", get.getEtcdResult().getNode().getValue(), ip);
            assertEquals(set.getEtcdResult().getNode().getModifiedIndex(),
                    get.getEtcdResult().getNode().getModifiedIndex(), ip);
        }
    }

    @Test
    @Order(3)
    void afterLeaderStopsOthersElectNewLeaderWithHigherTerm() throws InterruptedException {
        String oldLeader = leader;
        int oldTerm = term;
        // The new leader must differ from the stopped one, have a higher term and still serve the
        // key written in test 2.
        stop(oldLeader);
        awaitAgreedLeader();
        assertNotEquals(oldLeader, leader);
        assertTrue(term > oldTerm);
        assertEquals("v1", send(leader, DataOperation.GET, "/test/key", null).getEtcdResult().getNode().getValue());
    }

    @Test
    @Order(4)
    void heartbeatsMarkTheStoppedNode() {
        // Includes the node stopped in test 3, which must end up marked not good.
        List<String> all = List.of("127.0.0.1", "127.0.0.2", "127.0.0.3");
        // All three nodes start marked good, so only the heartbeat round below can clear a mark.
        SenderThread.initHeartbeatGood(Set.copyOf(all));
        // Heartbeat and data-sync clients connect to the port after the outer one.
        Map<String, ArbiterBlockSocketClient> clients = all.stream()
                .collect(Collectors.toMap(ip -> ip, ip -> ClientBuilder.builder(ip, OUTER_PORT + 1, ip)));
        // a heartbeat without leader is refused by the live nodes but still answered
        int accepted = new HeartbeatSenderClients(clients).sendRequest(new HeartbeatRequest("test", null));
        // The request carries no leader info, so no node accepts it. A node that still answers
        // keeps its good mark, and the stopped node, which cannot answer, loses it.
        assertEquals(0, accepted);
        for (String ip : all) {
            assertEquals(ALIVE.contains(ip), SenderThread.findHeartbeatGood(ip), ip);
        }
        // data sync skips the stopped node and does not wait for it
        String stopped = all.stream().filter(ip -> !ALIVE.contains(ip)).findFirst().orElseThrow();
        long start = System.currentTimeMillis();
        // The only target is the stopped node. The call must return sooner than the configured
        // data-sync request timeout, which shows it does not wait for that node.
        new DataSyncSenderClients(Map.of(stopped, clients.get(stopped))).sendRequest(DataLog.builder().build());
        assertTrue(System.currentTimeMillis() - start
                < EtcdParamConfigs.ETCD_PARAMS_CONFIG.getDatasyncRequestTimeout());
    }

    @Test
    @Order(5)
    void noLeaderGivesIsSyncedFalse() throws InterruptedException {
        // Stops the remaining follower, which leaves only the leader from test 3: one node out of
        // three.
        stop(ALIVE.stream().filter(ip -> !ip.equals(leader)).findFirst().orElseThrow());
        String last = ALIVE.get(0);
        RaftResponse get = send(last, DataOperation.GET, "/test/key", null);
        long deadline = System.currentTimeMillis() + 20000L;
        // The first GET can still report synced until the last node notices it has lost its peers,
        // so the test polls every 200 ms for up to 20 s.
        while (get.getIsSynced() && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
            get = send(last, DataOperation.GET, "/test/key", null);
        }
        assertEquals("no leader in the cluster", get.getResponseMsg());
        assertFalse(send(last, DataOperation.SET, "/test/key", "v2").getIsSynced());
    }

    /**
     * what the pipeline of an initializer, ending in a recording handler, makes of one serialized object
     */
    private static Object decodedBy(Function<ChannelInboundHandlerAdapter, ChannelHandler> initializer,
            Serializable msg) throws Exception {
        // Completed by whichever comes first: the decoded message reaching the recording handler,
        // or a pipeline exception.
        CompletableFuture<Object> seen = new CompletableFuture<>();
        // Each call gets its own single-thread event loop, shut down in the finally block.
        EventLoopGroup group = new NioEventLoopGroup(1);
        try {
            // Binding to port 0 gets a free port, which is then read back from the bound channel.
            Channel server = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                    .childHandler(initializer.apply(new ChannelInboundHandlerAdapter() {
                        @Override
                        public void channelRead(ChannelHandlerContext ctx, Object read) {
                            seen.complete(read);
                        }

                        @Override
                        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
                            seen.complete(cause);
                        }
                    })).bind("127.0.0.1", 0).sync().channel();
            // An ObjectEncoder run in an EmbeddedChannel produces the bytes a Netty
            // object-serializing peer would send; these are written through a raw socket.
            EmbeddedChannel encoder = new EmbeddedChannel(new ObjectEncoder());
            encoder.writeOutbound(msg);
            try (Socket socket = new Socket("127.0.0.1", ((InetSocketAddress) server.localAddress()).getPort())) {
                socket.getOutputStream().write(ByteBufUtil.getBytes(encoder.<ByteBuf>readOutbound()));
                // Waits inside the try-with-resources, so the socket stays open until the server
                // has decoded the message or failed.
                return seen.get(5, TimeUnit.SECONDS);
            }
        } finally {
            group.shutdownGracefully();
        }
    }

    @Test
    void socketsDecodeOnlyTheMessageClasses() throws Exception {
        // The outer initializer and the recorder are wrapped in a ChannelInitializer.
        // DRBlockSocketClientInitializer takes the recorder directly as its constructor argument.
        Function<ChannelInboundHandlerAdapter, ChannelHandler> outer = last ->
                new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel channel) {
                        channel.pipeline().addLast(new ArbiterOuterServerSocketInitializer(), last);
                    }
                };
        // A java.util.Date must be refused with a DecoderException by both pipelines, while a
        // LeaderInfo decodes on the client pipeline.
        assertInstanceOf(DecoderException.class, decodedBy(outer, new Date()));
        assertInstanceOf(DecoderException.class, decodedBy(DRBlockSocketClientInitializer::new, new Date()));
        assertInstanceOf(LeaderInfo.class, decodedBy(DRBlockSocketClientInitializer::new, new LeaderInfo()));
    }
}
