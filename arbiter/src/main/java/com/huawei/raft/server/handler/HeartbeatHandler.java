/*
 * Netty handler that answers each heartbeat on the I/O thread. LocalContext.receiveHeartbeat
 * decides, and when it accepts it adopts the leader and term and resets the election timer. The
 * result is sent back as a JSON HeartbeatResponse.
 */
package com.huawei.raft.server.handler;

import com.huawei.raft.RaftManager;
import com.huawei.raft.bean.message.request.HeartbeatRequest;
import com.huawei.raft.bean.message.response.HeartbeatResponse;
import com.huawei.raft.server.context.LocalContext;
import com.huawei.raft.utils.StringPureUtils;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

/**
 * answers the heartbeats of a leader
 */
public class HeartbeatHandler extends SimpleChannelInboundHandler<HeartbeatRequest> {
    @Override
    protected void channelRead0(ChannelHandlerContext ctx, HeartbeatRequest heartbeatRequest) {
        LocalContext localContext = RaftManager.INSTANCE.loadLocalContext();
        boolean isAccepted = localContext.receiveHeartbeat(heartbeatRequest);
        ctx.writeAndFlush(StringPureUtils.toJsonString(
                new HeartbeatResponse(localContext.getLocalInstanceId(), isAccepted)));
    }
}
