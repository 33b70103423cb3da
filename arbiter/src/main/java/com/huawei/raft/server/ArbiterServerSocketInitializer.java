/*
 * Builds channels for the server port that peers use. It adds the same shaping, encoding and
 * whitelisted decoding as the outer port, then three handlers for data sync, heartbeats and votes.
 */
package com.huawei.raft.server;

import com.huawei.raft.handler.AbstractSSLSocketInitializer;
import com.huawei.raft.server.handler.DataSyncHandler;
import com.huawei.raft.server.handler.HeartbeatHandler;
import com.huawei.raft.server.handler.VoteRequestHandler;

import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.serialization.ObjectDecoder;
import io.netty.handler.traffic.ChannelTrafficShapingHandler;

public class ArbiterServerSocketInitializer extends AbstractSSLSocketInitializer {

    public ArbiterServerSocketInitializer() {
        super(false);
    }

    @Override
    protected void initChannelHandler(SocketChannel socketChannel) {
        socketChannel.pipeline().addLast(new ChannelTrafficShapingHandler(
                1048576L, 1048576L, 1048576L));
        socketChannel.pipeline().addLast(OBJECT_ENCODER);
        socketChannel.pipeline().addLast(new ObjectDecoder(
                MAX_OBJECT_SIZE, MESSAGE_CLASS_RESOLVER));

        // Decoded objects reach DataSyncHandler first; the next two handlers only see a message
        // that an earlier handler passes on, so this order decides who looks at it first.
        socketChannel.pipeline().addLast(new DataSyncHandler());
        socketChannel.pipeline().addLast(new HeartbeatHandler());
        socketChannel.pipeline().addLast(new VoteRequestHandler());
    }
}
