/*
 * Handles one outer RaftRequest. The current role processes it with the channel context, the
 * RaftResponse is sent back as JSON, and then the connection is closed.
 */
package com.huawei.raft.server.affairthreads;

import com.huawei.controller.dr.core.raft.bean.message.RaftRequest;
import com.huawei.raft.bean.message.response.RaftResponse;
import com.huawei.raft.utils.StringPureUtils;

import io.netty.channel.ChannelHandlerContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RaftRequestThread extends AffairThread {

    private static final Logger LOGGER = LoggerFactory.getLogger(RaftRequestThread.class);

    private final RaftRequest raftRequest;

    public RaftRequestThread(RaftRequest raftRequest, ChannelHandlerContext ctx) {
        super(ctx);
        this.raftRequest = raftRequest;
    }

    @Override
    public void runTask() {
        RaftResponse raftResponse = loadLocalContext().findLocalRoleAffairs()
                .receiveOuterRequestHandle(raftRequest, ctx);
        // Only failed syncs are logged, together with the etcd exception the response carries;
        // successful ones pass through without a log line.
        if (!raftResponse.getIsSynced()) {
            LOGGER.info("trying to send raftResponse for request [{}] to [{}] "
                            + "with result [{}], e: [{}]", raftRequest.getOperation(),
                    findRemoteIp(), raftResponse.getIsSynced(), raftResponse.getEtcdException());
        }
        checkWritableAndWrite(ctx, StringPureUtils.toJsonString(raftResponse));
        // Closes right after the write is queued, so one request and one answer are exchanged on
        // this connection before it ends.
        ctx.close();
    }

}
