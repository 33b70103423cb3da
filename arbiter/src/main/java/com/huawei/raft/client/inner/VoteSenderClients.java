/*
 * Sends a vote request to every peer node in parallel on a pool shared by all instances, and
 * returns through ClusterClients.sendRequest how many peers answered successfully.
 */
package com.huawei.raft.client.inner;

import com.huawei.aamonitor.server.config.EtcdParamConfigs;
import com.huawei.raft.bean.message.request.VoteRequest;
import com.huawei.raft.client.affairthreads.VoteSenderThread;
import com.huawei.raft.client.clientutils.ArbiterBlockSocketClient;
import com.huawei.raft.thread.HaMonitorExecutorServiceUtil;
import com.huawei.raft.thread.abortpolicyparams.AbortPoolParamsSmall;

import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * vote client
 */
public class VoteSenderClients extends ClusterClients<VoteRequest> {
    private static final ThreadPoolExecutor VOTE_SENDER_POOL = HaMonitorExecutorServiceUtil.getThreadPoolByName(
            new AbortPoolParamsSmall(VoteSenderThread.class.getSimpleName())
    );

    public VoteSenderClients(Map<String, ArbiterBlockSocketClient> clients) {
        super(clients);
    }

    @Override
    protected void submitInThreadPool(VoteRequest voteRequest) {
        // Unlike data sync, no peer is skipped because of its heartbeat state, and vote threads
        // leave that state unchanged.
        clients.entrySet().forEach(entry -> VOTE_SENDER_POOL.submit(
                new VoteSenderThread(voteRequest, responseStateMap, entry, countDownLatch)));
    }

    @Override
    protected int requestTimeout() {
        // Each thread uses this timeout, and sendRequest waits this long plus the latch margin
        // before it counts the results.
        return EtcdParamConfigs.ETCD_PARAMS_CONFIG.getVoteRequestTimeOut();
    }
}
