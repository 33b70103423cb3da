package com.huawei.raft.client.affairthreads;

import com.huawei.aamonitor.server.config.EtcdParamConfigs;
import com.huawei.raft.bean.ResponseState;
import com.huawei.raft.bean.message.request.VoteRequest;
import com.huawei.raft.bean.message.response.AcceptableResponse;
import com.huawei.raft.bean.message.response.VoteResponse;
import com.huawei.raft.client.clientutils.ArbiterBlockSocketClient;

import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * VoteSenderThread
 */
public class VoteSenderThread extends SenderThread<VoteRequest> {
    /**
     * constructor
     * @param voteRequest voting request
     * @param resultMap store send to server's return state
     * @param entry connected client info
     * @param countDownLatch countDownLatch for getting pool execution state
     */
    public VoteSenderThread(VoteRequest voteRequest, Map<String, ResponseState> resultMap,
                            Map.Entry<String, ArbiterBlockSocketClient> entry, CountDownLatch countDownLatch) {
        // False keeps vote results out of the heartbeat health map.
        super(voteRequest, resultMap, entry, countDownLatch, false);
    }

    @Override
    protected int timeout() {
        // VoteSenderClients uses this same timeout to size its latch wait, so keep them
        // consistent.
        return EtcdParamConfigs.ETCD_PARAMS_CONFIG.getVoteRequestTimeOut();
    }

    @Override
    protected Class<? extends AcceptableResponse> returnType() {
        // The expected reply type.
        return VoteResponse.class;
    }
}
