package com.huawei.raft.client.clientutils;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.util.concurrent.TimeUnit;

/**
 * Netty client bootstrap for one host:port, built anew for every send
 */
public abstract class AbstractArbiterSocketClient {
    /**
     * A connect to host:port gives up after 1000 ms.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 1000;

    private final String host;

    private final int port;

    private final String instanceId;

    private EventLoopGroup group;

    private Bootstrap bootstrap;

    /**
     * constructor
     *
     * @param host host
     * @param port port
     * @param instanceId instance id of the node at host
     */
    protected AbstractArbiterSocketClient(String host, int port, String instanceId) {
        this.host = host;
        this.port = port;
        this.instanceId = instanceId;
    }

    /**
     * get channel initializer handler
     *
     * @return ChannelInitializer
     */
    protected abstract ChannelInitializer<SocketChannel> handler();

    /**
     * build a new event loop group and bootstrap
     */
    protected void initBootstrap() {
        // One I/O thread is enough for the single channel of a client. A later call replaces
        // group, so shutdown then releases only the newest one.
        group = new NioEventLoopGroup(1);
        bootstrap = new Bootstrap().group(group)
                .channel(NioSocketChannel.class)
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, CONNECT_TIMEOUT_MILLIS)
                .handler(handler());
    }

    /**
     * connect to host:port
     *
     * @return future of the connect
     */
    protected ChannelFuture doConnect() {
        // Needs initBootstrap first, because bootstrap is null before that. The returned future
        // completes on success, failure or the connect timeout.
        return bootstrap.connect(host, port);
    }

    /**
     * release the event loop group
     */
    protected void shutdown() {
        if (group != null) {
            group.shutdownGracefully(0, 1, TimeUnit.SECONDS);
        }
    }

    public String getHost() {
        return host;
    }

    public String getInstanceId() {
        return instanceId;
    }
}
