package com.huawei.raft.server.role;

import com.huawei.controller.dr.core.raft.bean.message.RaftRequest;
import com.huawei.raft.RaftManager;
import com.huawei.raft.bean.etcdbean.EtcdNode;
import com.huawei.raft.bean.etcdbean.EtcdResult;
import com.huawei.raft.bean.etcdbean.exception.EtcdException;
import com.huawei.raft.bean.message.request.DataLog;
import com.huawei.raft.bean.message.response.RaftResponse;
import com.huawei.raft.server.context.LocalContext;

import io.netty.channel.ChannelHandlerContext;

/**
 * what a node does with data logs and business requests in its current role
 */
public abstract class RoleAffairs {
    /**
     * apply a data log of a leader whose term is not lower than ours
     *
     * @param dataLog data log
     * @return whether it was applied
     */
    public Boolean receiveDataSyncRequestHandle(DataLog dataLog) {
        LocalContext localContext = RaftManager.INSTANCE.loadLocalContext();
        // A log without a change node is dropped before the heartbeat check runs. A log whose
        // heartbeat is refused is not applied.
        if (dataLog.getChangeNode() == null || !localContext.receiveHeartbeat(dataLog)) {
            return false;
        }
        // The container keeps the larger index, so a repeated or older log rewrites the key but
        // never moves the global index back.
        localContext.getDataContainer().apply(dataLog.getOperation(), dataLog.getChangeNode());
        return true;
    }

    /**
     * serve a business request from the outer port
     *
     * @param raftRequest request
     * @param ctx channel of the request
     * @return response, never null
     */
    public abstract RaftResponse receiveOuterRequestHandle(RaftRequest raftRequest, ChannelHandlerContext ctx);

    /**
     * read a key from the local key tree
     *
     * @param localContext local context
     * @param raftRequest GET request
     * @param leaderId leader known by this node
     * @return response
     */
    protected RaftResponse read(LocalContext localContext, RaftRequest raftRequest, String leaderId) {
        EtcdNode node = localContext.getDataContainer().get(raftRequest.getKey());
        // An absent key is a successful answer carrying a not found exception, not a failure.
        if (node == null) {
            return notFound(localContext, raftRequest.getKey(), leaderId);
        }
        // A read reports no previous node.
        return new RaftResponse(true, "OK", new EtcdResult(localContext.buildHeaders(), "get", null, node), leaderId);
    }

    /**
     * answer for a key that is not there; the cluster itself is in sync
     *
     * @param localContext local context
     * @param key key
     * @param leaderId leader known by this node
     * @return response
     */
    protected RaftResponse notFound(LocalContext localContext, String key, String leaderId) {
        // Success stays true, so a missing key differs from a failed request. The leader id is set
        // apart because this constructor takes the exception.
        RaftResponse raftResponse = new RaftResponse(true, "Key not found: " + key,
                new EtcdResult(localContext.buildHeaders(), null, null, null), new EtcdException("Key not found: " + key));
        raftResponse.setEtcdLeaderId(leaderId);
        return raftResponse;
    }
}
