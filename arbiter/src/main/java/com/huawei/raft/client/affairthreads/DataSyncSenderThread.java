package com.huawei.raft.client.affairthreads;

import com.huawei.aamonitor.server.config.EtcdParamConfigs;
import com.huawei.raft.bean.ResponseState;
import com.huawei.raft.bean.message.request.DataLog;
import com.huawei.raft.bean.message.response.AcceptableResponse;
import com.huawei.raft.bean.message.response.DataSyncResponse;
import com.huawei.raft.client.clientutils.ArbiterBlockSocketClient;

import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * DataSyncSenderThread
 */
public class DataSyncSenderThread extends SenderThread<DataLog> {
    /**
     * constructor
     *
     * @param dataLog Data Synchronization Request Legal Body
     * @param resultMap store send to server's return state
     * @param entry connected client info
     * @param countDownLatch countDownLatch for getting pool execution state
     */
    public DataSyncSenderThread(DataLog dataLog, Map<String, ResponseState> resultMap,
                                Map.Entry<String, ArbiterBlockSocketClient> entry, CountDownLatch countDownLatch) {
        // False keeps data sync results out of the shared heartbeat health map; only heartbeats
        // change node health.
        super(dataLog, resultMap, entry, countDownLatch, false);
    }

    @Override
    protected int timeout() {
        // Read from the config on each request, so a changed value applies to the next send.
        return EtcdParamConfigs.ETCD_PARAMS_CONFIG.getDatasyncRequestTimeout();
    }

    @Override
    protected Class<? extends AcceptableResponse> returnType() {
        // The client reads the reply as this type; a reply of another type comes back empty and is
        // recorded as NO_RESPONSE.
        return DataSyncResponse.class;
    }
}
