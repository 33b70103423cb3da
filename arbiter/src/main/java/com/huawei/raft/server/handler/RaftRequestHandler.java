/*
 * Netty handler for business requests on the outer port. Each RaftRequest is handed, with its
 * channel context, to a RaftRequestThread on a static shared pool, so the request does not run on
 * the I/O thread.
 */
package com.huawei.raft.server.handler;

import com.huawei.controller.dr.core.raft.bean.message.RaftRequest;
import com.huawei.raft.server.affairthreads.RaftRequestThread;
import com.huawei.raft.thread.HaMonitorExecutorServiceUtil;
import com.huawei.raft.thread.abortpolicyparams.AbortPoolParamsSmall;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * takes the business requests of the outer port
 */
public class RaftRequestHandler extends SimpleChannelInboundHandler<RaftRequest> {
    private static final Logger LOGGER = LoggerFactory.getLogger(RaftRequestHandler.class);

    private static final ThreadPoolExecutor RAFT_REQUEST_POOL = HaMonitorExecutorServiceUtil.getThreadPoolByName(
            new AbortPoolParamsSmall(RaftRequestThread.class.getSimpleName()));

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, RaftRequest raftRequest) {
        try {
            RAFT_REQUEST_POOL.submit(new RaftRequestThread(raftRequest, ctx));
        } catch (RejectedExecutionException e) {
            // A full pool closes the channel instead of queuing. The log names only the operation,
            // not the key or value.
            LOGGER.error("RaftRequest [{}] rejected, pool is full.", raftRequest.getOperation());
            ctx.close();
        }
    }
}
