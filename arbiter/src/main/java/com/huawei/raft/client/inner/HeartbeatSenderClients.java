/*
 * Sends a heartbeat to every peer node in parallel on a pool shared by all instances; each thread
 * records the reply and also updates the shared heartbeat state that data sync checks.
 */
package com.huawei.raft.client.inner;

import com.huawei.aamonitor.server.config.EtcdParamConfigs;
import com.huawei.raft.bean.message.request.HeartbeatRequest;
import com.huawei.raft.client.affairthreads.HeartbeatSenderThread;
import com.huawei.raft.client.clientutils.ArbiterBlockSocketClient;
import com.huawei.raft.thread.HaMonitorExecutorServiceUtil;
import com.huawei.raft.thread.abortpolicyparams.AbortPoolParamsSmall;

import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * heartbeat client
 */
public class HeartbeatSenderClients extends ClusterClients<HeartbeatRequest> {
    private static final ThreadPoolExecutor HEARTBEAT_SENDER_POOL = HaMonitorExecutorServiceUtil.getThreadPoolByName(
            new AbortPoolParamsSmall(HeartbeatSenderThread.class.getSimpleName())
    );

    public HeartbeatSenderClients(Map<String, ArbiterBlockSocketClient> clients) {
        super(clients);
    }

    @Override
    protected void submitInThreadPool(HeartbeatRequest heartbeatRequest) {
        // No peer is filtered out, so a node marked unresponsive is set back to true as soon as it
        // answers, even with a refusal, and becomes eligible for data sync again.
        clients.entrySet().forEach(entry -> HEARTBEAT_SENDER_POOL.submit(
                new HeartbeatSenderThread(heartbeatRequest, responseStateMap, entry, countDownLatch)));
    }

    @Override
    protected int requestTimeout() {
        return EtcdParamConfigs.ETCD_PARAMS_CONFIG.getHeartbeatRequestTimeout();
    }
}
