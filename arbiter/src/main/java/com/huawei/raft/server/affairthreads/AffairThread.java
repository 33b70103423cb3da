/*
 * Base class for tasks that answer a peer on the channel the request came in on. It holds that
 * channel's context, reaches the local context through RaftManager, and writes string replies.
 */
package com.huawei.raft.server.affairthreads;

import com.huawei.raft.RaftManager;
import com.huawei.raft.server.context.LocalContext;
import com.huawei.raft.thread.DRRunnable;

import io.netty.channel.ChannelHandlerContext;

/**
 * 父事务线程，主要提供一些基础服务
 */
public abstract class AffairThread extends DRRunnable {
    protected final ChannelHandlerContext ctx;

    protected AffairThread(ChannelHandlerContext ctx) {
        this.ctx = ctx;
    }

    protected void checkWritableAndWrite(ChannelHandlerContext channelHandlerContext, String response) {
        // Writing through the channel starts at the pipeline tail, so the reply passes the encoder
        // and TLS; if the channel is closed or its buffer is full, the reply is dropped.
        if (channelHandlerContext.channel().isActive() && channelHandlerContext.channel().isWritable()) {
            channelHandlerContext.channel().writeAndFlush(response);
        }
    }

    protected LocalContext loadLocalContext() {
        return RaftManager.INSTANCE.loadLocalContext();
    }

    /**
     * Returns the address's string form, which can include the port and not only the IP.
     */
    protected String findRemoteIp() {
        return ctx.channel().remoteAddress().toString();
    }
}
