/*
 * Builds channels for the outer server port: traffic shaping, the shared encoder, a decoder
 * limited to the whitelisted message classes, and then RaftRequestHandler, which gets each decoded
 * object.
 */
package com.huawei.raft.server;

import com.huawei.raft.handler.AbstractSSLSocketInitializer;
import com.huawei.raft.server.handler.RaftRequestHandler;

import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.serialization.ObjectDecoder;
import io.netty.handler.traffic.ChannelTrafficShapingHandler;

public class ArbiterOuterServerSocketInitializer extends AbstractSSLSocketInitializer {
    public ArbiterOuterServerSocketInitializer() {
        super(false);
    }

    @Override
    protected void initChannelHandler(SocketChannel socketChannel) {
        // Write and read limits of 1048576 bytes per second; the third argument is the check
        // interval in milliseconds.
        socketChannel.pipeline().addLast(new ChannelTrafficShapingHandler(
                1048576L, 1048576L, 1048576L));
        socketChannel.pipeline().addLast(OBJECT_ENCODER);
        socketChannel.pipeline().addLast(new ObjectDecoder(
                MAX_OBJECT_SIZE, MESSAGE_CLASS_RESOLVER));

        socketChannel.pipeline().addLast(new RaftRequestHandler());
    }
}
