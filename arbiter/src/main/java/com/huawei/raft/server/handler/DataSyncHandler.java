/*
 * Netty handler that moves each DataLog off the I/O thread. It submits a DataLogThread, carrying
 * the log and the channel context, to a pool. Other message types go on to later handlers.
 */
package com.huawei.raft.server.handler;

import com.huawei.raft.bean.message.request.DataLog;
import com.huawei.raft.server.affairthreads.DataLogThread;
import com.huawei.raft.thread.HaMonitorExecutorServiceUtil;
import com.huawei.raft.thread.abortpolicyparams.AbortPoolParamsSmall;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * takes the data logs of the leader, passes other messages on
 */
public class DataSyncHandler extends SimpleChannelInboundHandler<DataLog> {
    private static final Logger LOGGER = LoggerFactory.getLogger(DataSyncHandler.class);

    /**
     * The pool is static, so every instance of this handler shares it.
     */
    private static final ThreadPoolExecutor DATA_LOG_POOL = HaMonitorExecutorServiceUtil.getThreadPoolByName(
            new AbortPoolParamsSmall(DataLogThread.class.getSimpleName()));

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, DataLog dataLog) {
        try {
            DATA_LOG_POOL.submit(new DataLogThread(dataLog, ctx));
        } catch (RejectedExecutionException e) {
            LOGGER.error("DataLog from [{}] rejected, pool is full.", dataLog.getSenderInstanceId());
            ctx.close();
        }
    }
}
