/*
 * Inbound Netty handler that checks TLS handshake completion events and closes the channel when a
 * handshake fails. Successful handshakes and all other events are passed on, and messages go
 * through the adapter's defaults.
 */
package com.huawei.raft.handler;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.ssl.SslHandshakeCompletionEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * closes the channel when its TLS handshake fails; passes every message on
 */
public class SSLCheckHandler extends ChannelInboundHandlerAdapter {
    private static final Logger LOGGER = LoggerFactory.getLogger(SSLCheckHandler.class);

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        if (evt instanceof SslHandshakeCompletionEvent && !((SslHandshakeCompletionEvent) evt).isSuccess()) {
            LOGGER.error("ssl handshake with [{}] failed: [{}]", ctx.channel().remoteAddress(),
                    String.valueOf(((SslHandshakeCompletionEvent) evt).cause()));
            ctx.close();
            // Returning here keeps the failed handshake event from reaching later handlers once
            // the close has begun.
            return;
        }
        super.userEventTriggered(ctx, evt);
    }
}
