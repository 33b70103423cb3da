/*
 * Sends a data log in parallel to the peer nodes whose recorded heartbeat state is true, and
 * leaves waiting for replies and counting accepted ones to ClusterClients.sendRequest.
 */
package com.huawei.raft.client.inner;

import com.huawei.aamonitor.server.config.EtcdParamConfigs;
import com.huawei.raft.bean.message.request.DataLog;
import com.huawei.raft.client.affairthreads.DataSyncSenderThread;
import com.huawei.raft.client.affairthreads.SenderThread;
import com.huawei.raft.client.clientutils.ArbiterBlockSocketClient;
import com.huawei.raft.thread.HaMonitorExecutorServiceUtil;
import com.huawei.raft.thread.abortpolicyparams.AbortPoolParamsSmall;

import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * data sync client
 */
public class DataSyncSenderClients extends ClusterClients<DataLog> {
    private static final ThreadPoolExecutor DATA_SYNC_SENDER_POOL = HaMonitorExecutorServiceUtil.getThreadPoolByName(
            new AbortPoolParamsSmall(DataSyncSenderThread.class.getSimpleName())
    );

    /**
     * The latch is built once per instance from the client count, so each round of sending needs a
     * new instance.
     */
    public DataSyncSenderClients(Map<String, ArbiterBlockSocketClient> clients) {
        super(clients);
    }

    @Override
    protected void submitInThreadPool(DataLog dataLog) {
        // only nodes whose last heartbeat got a response; the others are not waited for
        clients.entrySet().forEach(entry -> {
            // initHeartbeatGood must already hold every client id, because the stored Boolean is
            // unboxed here.
            if (SenderThread.findHeartbeatGood(entry.getKey())) {
                DATA_SYNC_SENDER_POOL.submit(
                        new DataSyncSenderThread(dataLog, responseStateMap, entry, countDownLatch));
            } else {
                // Counting down for a skipped node still lets the latch reach zero; that node gets
                // no entry in responseStateMap, so it is neither counted as accepted nor logged.
                countDownLatch.countDown();
            }
        });
    }

    @Override
    protected int requestTimeout() {
        return EtcdParamConfigs.ETCD_PARAMS_CONFIG.getDatasyncRequestTimeout();
    }
}
