package com.huawei.raft.client.inner;

import com.huawei.aamonitor.server.config.EtcdParamConfigs;
import com.huawei.raft.bean.ResponseState;
import com.huawei.raft.bean.message.BaseMsg;
import com.huawei.raft.client.clientutils.ArbiterBlockSocketClient;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * sends a message to the other nodes of the cluster and collects their responses
 */
public abstract class ClusterClients<T extends BaseMsg> {

    private static final Logger LOGGER = LoggerFactory.getLogger(ClusterClients.class);

    /**
     * clients of other nodes
     */
    protected final Map<String, ArbiterBlockSocketClient> clients;

    /**
     * save the return state of send to other node
     */
    protected final Map<String, ResponseState> responseStateMap;

    /**
     * countDownLatch for getting pool execution state
     */
    protected final CountDownLatch countDownLatch;

    /**
     * construct client.
     *
     * @param clients the cluster client that contain other nodes' client
     */
    public ClusterClients(Map<String, ArbiterBlockSocketClient> clients) {
        // Concurrent because sender threads in the pool write results in parallel.
        this.responseStateMap = new ConcurrentHashMap<>();
        this.clients = clients;
        // One count per target node. The latch cannot be reset, so an instance supports a single
        // sendRequest round. With no clients the count is 0 and sendRequest returns 0 at once.
        countDownLatch = new CountDownLatch(clients.size());
    }

    /**
     * send request to other nodes
     *
     * @param sendMsg message to send
     * @return success quantity
     */
    public int sendRequest(T sendMsg) {
        LOGGER.info("start to send for [{}]", sendMsg.getClass().getSimpleName());
        submitInThreadPool(sendMsg);
        try {
            // Waits the request timeout plus a margin, e.g. 3000 + 500 = 3500 ms. On timeout it
            // goes on with whatever results have arrived, and late threads may still write to the
            // map afterwards.
            if (!countDownLatch.await(requestTimeout() + countDownLatchMargin(), TimeUnit.MILLISECONDS)) {
                LOGGER.warn("countDownLatch timeout, [{}] response collection may not be complete", sendMsg.getClass());
            }
        } catch (InterruptedException e) {
            // Falls through and counts the results collected so far.
            LOGGER.error("Interrupted or Execution Exception during [{}], e: [{}]", sendMsg.getClass(), e.getClass());
        }

        logTotalResult(sendMsg.getClass(), responseStateMap);
        // Only ACCEPTED counts; REFUSED and NO_RESPONSE add nothing.
        return (int) responseStateMap.entrySet()
            .stream()
            .filter(entry -> entry.getValue()
                .equals(ResponseState.ACCEPTED))
            .count();
    }

    abstract void submitInThreadPool(T sendMsg);

    abstract int requestTimeout();

    private int countDownLatchMargin() {
        return EtcdParamConfigs.ETCD_PARAMS_CONFIG.getCountDownLatchMargin();
    }

    /**
     * Entries are sorted so the log order is stable across runs.
     */
    private void logTotalResult(Class<? extends BaseMsg> classT, Map<String, ResponseState> map) {
        LOGGER.info("[{}] response result: [{}]",
            classT.getSimpleName(),
            map.entrySet()
                .stream()
                .map(entry -> String.format(Locale.ROOT, "%s:[%s]", entry.getKey(), entry.getValue()))
                .sorted()
                .collect(Collectors.toList()));
    }
}
