/*
 * Forwards one outer RaftRequest to the leader's client and returns its RaftResponse. The result
 * is empty when the local node holds no leader info, when no leader client was supplied, or when
 * the send gets no reply; otherwise the response is passed back unchanged.
 */
package com.huawei.raft.client.inner;

import com.huawei.aamonitor.server.config.EtcdParamConfigs;
import com.huawei.controller.dr.core.raft.bean.DataOperation;
import com.huawei.controller.dr.core.raft.bean.message.RaftRequest;
import com.huawei.raft.RaftManager;
import com.huawei.raft.bean.message.LeaderInfo;
import com.huawei.raft.bean.message.response.RaftResponse;
import com.huawei.raft.client.clientutils.ArbiterBlockSocketClient;
import com.huawei.raft.server.context.LocalContext;

import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The actual sender of the client requests to the leader.
 */
public class TransferSenderClient {
    private static final Logger LOGGER = LoggerFactory.getLogger(TransferSenderClient.class);

    /**
     * client of the leader node, or empty if there is none.
     */
    protected final Optional<Map.Entry<String, ArbiterBlockSocketClient>> clients;

    /**
     * An empty Optional is allowed here; it is only checked when a request is transferred.
     */
    public TransferSenderClient(Optional<Map.Entry<String, ArbiterBlockSocketClient>> clients) {
        this.clients = clients;
    }

    /**
     * Transfer a request to the leader, and get the request result.
     *
     * @param raftRequest the request to transfer.
     * @return response
     */
    public Optional<RaftResponse> transferOuterRequestToLeader(RaftRequest raftRequest) {
        LocalContext localContext = RaftManager.INSTANCE.loadLocalContext();
        LeaderInfo leaderInfo = localContext.getLeaderInfo().get();
        // This is checked before the client, so a node with no known leader logs its own state and
        // sends nothing.
        if (leaderInfo == null) {
            LOGGER.warn("Receiving raftRequest while local node is beyond cluster(no leader state)."
                    + "local state:{}", localContext.getState().get());
            return Optional.empty();
        }
        if (!clients.isPresent()) {
            LOGGER.warn("send outer request to no clients!! local leaderInfo:[{}]", leaderInfo);
            return Optional.empty();
        }
        Map.Entry<String, ArbiterBlockSocketClient> clientEntry = clients.get();
        return sendAndGetOuterRequestResult(raftRequest, clientEntry);
    }

    private Optional<RaftResponse> sendAndGetOuterRequestResult(RaftRequest raftRequest,
        Map.Entry<String, ArbiterBlockSocketClient> entry) {
        int timeout = loadTimeout(raftRequest);
        // sendBusinessMsg connects, waits up to the chosen timeout for a RaftResponse and shuts
        // the client down in a finally block, so every transfer opens a fresh connection.
        Optional<RaftResponse> optionalRaftResponse = entry.getValue()
                .sendBusinessMsg(raftRequest, timeout, RaftResponse.class);
        // A RaftResponse whose own content reports failure still counts as present here; only a
        // missing reply takes the empty branch.
        if (optionalRaftResponse.isPresent()) {
            LOGGER.info("transfer RaftRequest to leader [{}-{}]is well synced.",
                    entry.getValue().getHost(), entry.getKey());
            return optionalRaftResponse;
        } else {
            LOGGER.warn("transfer RaftRequest to leader [{}-{}] is not well synced.",
                    entry.getValue().getHost(), entry.getKey());
            return Optional.empty();
        }
    }

    private int loadTimeout(RaftRequest raftRequest) {
        // Example: a request whose operation is START_WATCH waits for the watch timeout, while any
        // other operation uses the general transfer timeout.
        int transferRequestTimeout = EtcdParamConfigs.ETCD_PARAMS_CONFIG.getTransferRequestTimeout();
        int transferWatchRequestTimeout = EtcdParamConfigs.ETCD_PARAMS_CONFIG.getTransferWatchRequestTimeout();
        return raftRequest.getOperation().equals(DataOperation.START_WATCH) ? transferWatchRequestTimeout
                : transferRequestTimeout;
    }
}
