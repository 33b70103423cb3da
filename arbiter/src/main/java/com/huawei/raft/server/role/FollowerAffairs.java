/*
 * Handles business requests while this node is not leader; LocalContext also gives this role to
 * candidates. Without a known leader, every request fails at once. A GET is read from the local
 * key tree, and any other operation is forwarded over a blocking client to the leader, using this
 * node's own outer port number.
 */
package com.huawei.raft.server.role;

import com.huawei.controller.dr.core.raft.bean.DataOperation;
import com.huawei.controller.dr.core.raft.bean.message.RaftRequest;
import com.huawei.raft.RaftManager;
import com.huawei.raft.bean.message.LeaderInfo;
import com.huawei.raft.bean.message.response.RaftResponse;
import com.huawei.raft.client.clientutils.ArbiterBlockSocketClient;
import com.huawei.raft.client.clientutils.ClientBuilder;
import com.huawei.raft.client.inner.TransferSenderClient;
import com.huawei.raft.server.context.LocalContext;

import io.netty.channel.ChannelHandlerContext;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Optional;

/**
 * follower (and candidate): reads locally, forwards the other requests to the leader's outer port
 */
public class FollowerAffairs extends RoleAffairs {
    @Override
    public RaftResponse receiveOuterRequestHandle(RaftRequest raftRequest, ChannelHandlerContext ctx) {
        LocalContext localContext = RaftManager.INSTANCE.loadLocalContext();
        LeaderInfo leaderInfo = localContext.getLeaderInfo().get();
        // Becoming a candidate, granting a vote or stepping down clears the leader info. Requests
        // are refused until a heartbeat names a leader again.
        if (leaderInfo == null) {
            return new RaftResponse(false, "no leader in the cluster");
        }
        if (raftRequest.getOperation() == DataOperation.GET) {
            return read(localContext, raftRequest, leaderInfo.getLeaderInstanceId());
        }
        Map.Entry<String, ArbiterBlockSocketClient> leaderClient = new AbstractMap.SimpleEntry<>(
                leaderInfo.getLeaderInstanceId(), ClientBuilder.builder(leaderInfo.getLeaderInstanceIp(),
                localContext.getOuterPort(), leaderInfo.getLeaderInstanceId()));
        // An empty result from the transfer becomes a failed response rather than an exception.
        return new TransferSenderClient(Optional.of(leaderClient)).transferOuterRequestToLeader(raftRequest)
                .orElseGet(() -> new RaftResponse(false, "transfer to leader failed"));
    }
}
