/*
 * Handles business requests while this node leads. GET reads locally. SET and DELETE are applied
 * to the local key tree, then sent as a committed data log to the other nodes, and succeed only if
 * they and this node form a majority. Every other operation is served as a watch on one key.
 */
package com.huawei.raft.server.role;

import com.huawei.aamonitor.server.config.EtcdParamConfigs;
import com.huawei.controller.dr.core.raft.bean.DataOperation;
import com.huawei.controller.dr.core.raft.bean.message.RaftRequest;
import com.huawei.raft.RaftManager;
import com.huawei.raft.bean.State;
import com.huawei.raft.bean.etcdbean.EtcdNode;
import com.huawei.raft.bean.etcdbean.EtcdResult;
import com.huawei.raft.bean.etcdbean.exception.EtcdException;
import com.huawei.raft.bean.message.LeaderInfo;
import com.huawei.raft.bean.message.request.DataLog;
import com.huawei.raft.bean.message.response.RaftResponse;
import com.huawei.raft.client.inner.DataSyncSenderClients;
import com.huawei.raft.server.context.LocalContext;
import com.huawei.raft.server.core.dao.impl.TreeContent;
import com.huawei.raft.server.core.model.DataContainer;

import io.netty.channel.ChannelHandlerContext;

/**
 * leader: reads, applies and replicates writes, serves watches
 */
public class LeaderAffairs extends RoleAffairs {
    /**
     * LocalContext holds one static LeaderAffairs, so this lock serializes every write of the
     * node: index allocation, apply and replication happen one write at a time.
     */
    private final Object writeLock = new Object();

    @Override
    public RaftResponse receiveOuterRequestHandle(RaftRequest raftRequest, ChannelHandlerContext ctx) {
        LocalContext localContext = RaftManager.INSTANCE.loadLocalContext();
        String localId = localContext.getLocalInstanceId();
        switch (raftRequest.getOperation()) {
            case GET:
                return read(localContext, raftRequest, localId);
            case SET:
            case DELETE:
                return write(localContext, raftRequest);
            default:
                // Any operation other than GET, SET or DELETE lands here and is treated as a
                // watch.
                return watch(localContext, raftRequest);
        }
    }

    private RaftResponse write(LocalContext localContext, RaftRequest raftRequest) {
        String localId = localContext.getLocalInstanceId();
        DataContainer container = localContext.getDataContainer();
        synchronized (writeLock) {
            LeaderInfo leaderInfo = localContext.getLeaderInfo().get();
            // Rechecked under the lock because a step-down or a higher-term vote may have happened
            // since this role was chosen.
            if (localContext.getState().get() != State.LEADER || leaderInfo == null) {
                return new RaftResponse(false, "leadership lost");
            }
            EtcdNode prevNode = container.get(raftRequest.getKey());
            // Deleting a missing key answers not found without using up an index.
            if (raftRequest.getOperation() == DataOperation.DELETE && prevNode == null) {
                return notFound(localContext, raftRequest.getKey(), localId);
            }
            // The next index is one past the global index: 41 gives 42. A new key also takes 42 as
            // its created index, while an existing key keeps its old one.
            long index = container.getGlobalIndex() + 1;
            EtcdNode changeNode = EtcdNode.builder(raftRequest.getKey(), index,
                    prevNode == null ? index : prevNode.getCreatedIndex())
                    .value(raftRequest.getOperation() == DataOperation.SET ? raftRequest.getValue() : null)
                    .build();
            // The change is applied locally before replication, so it stays on this node even when
            // the majority check below fails.
            EtcdResult change = container.apply(raftRequest.getOperation(), changeNode);
            // The message id joins the local id and the index, for example localId_log_42.
            // logIndex narrows the long index to int.
            DataLog dataLog = DataLog.builder()
                    .senderInstanceId(localId)
                    .msgId(localId + "_log_" + index)
                    .leaderInfo(leaderInfo)
                    .isCommitted(true)
                    .content(new TreeContent(raftRequest.getKey(), changeNode.getValue()))
                    .operation(raftRequest.getOperation())
                    .logIndex((int) index)
                    .globalIndex(index)
                    .changeNode(changeNode)
                    .build();
            // isMajority adds this node to the count. With 3 nodes, 1 acceptance gives (1+1)*2 = 4
            // > 3, a majority; 0 gives 2, which is not.
            int accepted = new DataSyncSenderClients(localContext.generateClients(true)).sendRequest(dataLog);
            EtcdResult etcdResult = new EtcdResult(localContext.buildHeaders(), change.getAction(),
                    change.getPrevNode(), changeNode);
            // The failed response still carries the result, with an EtcdException that has no
            // stack trace.
            if (!localContext.isMajority(accepted)) {
                return new RaftResponse(false, "not synced to a majority", etcdResult,
                        new EtcdException("not synced to a majority"));
            }
            return new RaftResponse(true, "OK", etcdResult, localId);
        }
    }

    private RaftResponse watch(LocalContext localContext, RaftRequest raftRequest) {
        DataContainer container = localContext.getDataContainer();
        // answer before the forwarding follower gives up
        long timeout = (long) EtcdParamConfigs.ETCD_PARAMS_CONFIG.getTransferWatchRequestTimeout()
                - EtcdParamConfigs.ETCD_PARAMS_CONFIG.getCountDownLatchMargin();
        // Watching from the current global index means only a change made to the key after this
        // call is returned. Null means the wait ran out.
        EtcdResult change = container.watch(raftRequest.getKey(), container.getGlobalIndex(), timeout);
        if (change == null) {
            return new RaftResponse(false, "watch timeout");
        }
        return new RaftResponse(true, "OK", new EtcdResult(localContext.buildHeaders(), change.getAction(),
                change.getPrevNode(), change.getNode()), localContext.getLocalInstanceId());
    }
}
