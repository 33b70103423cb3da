/*
 * Netty handler that answers each vote request on the I/O thread. LocalContext.receiveVoteRequest
 * grants only a higher term whose committed index is not behind, and the answer goes back as a
 * JSON VoteResponse.
 */
package com.huawei.raft.server.handler;

import com.huawei.raft.RaftManager;
import com.huawei.raft.bean.message.request.VoteRequest;
import com.huawei.raft.bean.message.response.VoteResponse;
import com.huawei.raft.server.context.LocalContext;
import com.huawei.raft.utils.StringPureUtils;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

/**
 * answers the vote requests of candidates
 */
public class VoteRequestHandler extends SimpleChannelInboundHandler<VoteRequest> {
    @Override
    protected void channelRead0(ChannelHandlerContext ctx, VoteRequest voteRequest) {
        LocalContext localContext = RaftManager.INSTANCE.loadLocalContext();
        boolean isGranted = localContext.receiveVoteRequest(voteRequest);
        ctx.writeAndFlush(StringPureUtils.toJsonString(new VoteResponse(localContext.getLocalInstanceId(), isGranted)));
    }
}
