/*
 * Sets up each client channel's pipeline so outgoing objects pass through the shared encoder,
 * incoming bytes are decoded back into objects using the base class's size limit and class
 * resolver, and the decoded messages reach the handler given at construction.
 */
package com.huawei.raft.client.clientutils;

import com.huawei.raft.handler.AbstractSSLSocketInitializer;

import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.serialization.ObjectDecoder;

/**
 * block socket client initializer
 */
public class DRBlockSocketClientInitializer extends AbstractSSLSocketInitializer {
    /**
     * The same handler instance is added to every channel this initializer sets up.
     */
    private final ChannelInboundHandlerAdapter simpleChannelInboundHandler;

    /**
     * constructor
     *
     * @param simpleChannelInboundHandler simpleChannelInboundHandler
     */
    public DRBlockSocketClientInitializer(ChannelInboundHandlerAdapter simpleChannelInboundHandler) {
        this.simpleChannelInboundHandler = simpleChannelInboundHandler;
    }

    @Override
    protected void initChannelHandler(SocketChannel socketChannel) {
        socketChannel.pipeline().addLast(OBJECT_ENCODER);
        socketChannel.pipeline().addLast(
                new ObjectDecoder(MAX_OBJECT_SIZE, MESSAGE_CLASS_RESOLVER)
        );
        // 最末尾处理handler为自定义处理handler
        socketChannel.pipeline().addLast(simpleChannelInboundHandler);
    }
}
