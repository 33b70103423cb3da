package com.huawei.raft.client.affairthreads;

import com.huawei.aamonitor.server.config.EtcdParamConfigs;
import com.huawei.raft.bean.ResponseState;
import com.huawei.raft.bean.message.request.HeartbeatRequest;
import com.huawei.raft.bean.message.response.AcceptableResponse;
import com.huawei.raft.bean.message.response.HeartbeatResponse;
import com.huawei.raft.client.clientutils.ArbiterBlockSocketClient;

import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * HeartbeatSenderThread
 */
public class HeartbeatSenderThread extends SenderThread<HeartbeatRequest> {
    /**
     * constructor
     * @param heartbeatRequest heartbeat request base message.
     * @param resultMap store send to server's return state
     * @param entry connected client info
     * @param countDownLatch countDownLatch for getting pool execution state
     */
    public HeartbeatSenderThread(HeartbeatRequest heartbeatRequest, Map<String,
            ResponseState> resultMap, Map.Entry<String, ArbiterBlockSocketClient> entry,
        CountDownLatch countDownLatch) {
        // True makes each heartbeat result update the shared health flag for this node id.
        super(heartbeatRequest, resultMap, entry, countDownLatch, true);
    }

    @Override
    protected int timeout() {
        // HeartbeatSenderClients waits on the latch using this same timeout plus a margin, so the
        // two values must stay in step.
        return EtcdParamConfigs.ETCD_PARAMS_CONFIG.getHeartbeatRequestTimeout();
    }

    @Override
    protected Class<? extends AcceptableResponse> returnType() {
        // The expected reply type.
        return HeartbeatResponse.class;
    }
}
