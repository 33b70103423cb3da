/*
 * Handles one DataLog from a peer. It passes the log to the current role's data-sync handling and
 * sends back a JSON DataSyncResponse that holds the local instance id and whether the log was
 * taken.
 */
package com.huawei.raft.server.affairthreads;

import com.huawei.raft.bean.message.request.DataLog;
import com.huawei.raft.bean.message.response.DataSyncResponse;
import com.huawei.raft.server.context.LocalContext;
import com.huawei.raft.utils.StringPureUtils;

import io.netty.channel.ChannelHandlerContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataLogThread extends AffairThread {
    private static final Logger LOGGER = LoggerFactory.getLogger(DataLogThread.class);

    private final DataLog dataLog;

    public DataLogThread(DataLog dataLog, ChannelHandlerContext ctx) {
        super(ctx);
        this.dataLog = dataLog;
    }

    @Override
    public void runTask() {
        LocalContext localContext = loadLocalContext();
        LOGGER.info("receive DataLog Request from "
                        + "{} term: {} local state: {}",
                dataLog.getSenderInstanceId(),
                dataLog.getLeaderInfo().getLeaderTerm(),
                localContext.getState().get());
        // The result depends on whichever role object the local context returns at this moment, so
        // the same log can get different answers as the node's state changes.
        Boolean isNoted = localContext.findLocalRoleAffairs().receiveDataSyncRequestHandle(dataLog);

        LOGGER.info("trying to send DataSyncResponse to [{}] with result [{}]", findRemoteIp(), isNoted);
        // Unlike RaftRequestThread, this leaves the connection open after replying.
        checkWritableAndWrite(ctx, StringPureUtils.toJsonString(
                new DataSyncResponse(localContext.getLocalInstanceId(), isNoted)));
    }
}
