package com.huawei.raft.client.affairthreads;

import com.huawei.raft.bean.ResponseState;
import com.huawei.raft.bean.message.BaseMsg;
import com.huawei.raft.bean.message.response.AcceptableResponse;
import com.huawei.raft.client.clientutils.ArbiterBlockSocketClient;
import com.huawei.raft.thread.DRRunnable;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

/**
 * base sender thread that sends a message to one node and records its response state
 */
public abstract class SenderThread<T extends BaseMsg> extends DRRunnable {
    /**
     * Static, so it is shared by every sender and keyed by node id (the entry key). Concurrent
     * because pool threads write it at the same time.
     */
    private static final Map<String, Boolean> HEARTBEAT_GOOD = new ConcurrentHashMap<>();

    /**
     * client send to server msg
     */
    protected final T sendMsg;

    /**
     * store send to server's return state
     */
    protected final Map<String, ResponseState> responseStateMap;

    /**
     * connected client info
     */
    protected final Map.Entry<String, ArbiterBlockSocketClient> entry;

    /**
     * countDownLatch for getting pool execution state
     */
    protected final CountDownLatch countDownLatch;

    private final boolean isEnabledHealthGood;

    /**
     * constructor
     * @param sendMsg sendMsg
     * @param responseStateMap responseStateMap
     * @param entry entry
     * @param countDownLatch countDownLatch
     * @param isEnabledHealthGood isEnabledHealthGood
     */
    public SenderThread(T sendMsg, Map<String, ResponseState> responseStateMap,
                        Map.Entry<String, ArbiterBlockSocketClient> entry, CountDownLatch countDownLatch,
                        boolean isEnabledHealthGood) {
        this.sendMsg = sendMsg;
        this.responseStateMap = responseStateMap;
        this.entry = entry;
        this.countDownLatch = countDownLatch;
        this.isEnabledHealthGood = isEnabledHealthGood;
    }

    /**
     * Marks every given id healthy. Ids not listed have no entry until a heartbeat result adds
     * one.
     */
    public static void initHeartbeatGood(Set<String> ids) {
        ids.forEach(id -> HEARTBEAT_GOOD.put(id, true));
    }

    public static void resetHeartbeatGood() {
        // Only resets ids already in the map; it never adds new ones.
        HEARTBEAT_GOOD.replaceAll((key, value) -> true);
    }

    public static boolean findHeartbeatGood(String id) {
        // The id must already be in the map, because unboxing a missing entry throws
        // NullPointerException.
        return HEARTBEAT_GOOD.get(id);
    }

    /**
     * Put also adds the id if it was never initialised.
     */
    private static void changeHeartbeatGood(String id, Boolean isHealth) {
        HEARTBEAT_GOOD.put(id, isHealth);
    }

    /**
     * run thread
     */
    @Override
    public void runTask() {
        // countDown sits in finally so the waiting ClusterClients is released even if sending
        // throws. Otherwise it would block until the latch timeout.
        try {
            Optional<AcceptableResponse> response = entry.getValue().sendBusinessMsg(sendMsg, timeout(),
                returnType());
            // Empty reply maps to NO_RESPONSE, a successful reply to ACCEPTED and any other reply
            // to REFUSED.
            noteDownResultInMap(response.map(acceptableResponse -> acceptableResponse.getIsSuccessful()
                ? ResponseState.ACCEPTED
                : ResponseState.REFUSED)
                    .orElse(ResponseState.NO_RESPONSE));
        } finally {
            countDownLatch.countDown();
        }
    }

    /**
     * get timeout
     * @return timeout
     */
    abstract int timeout();

    /**
     * get actual return type of response
     * @return actual return type of response
     */
    abstract Class<? extends AcceptableResponse> returnType();

    private void noteDownResultInMap(ResponseState responseState) {
        // Result key is "[host-id]", e.g. host "hostA" and id "n2" give "[hostA-n2]".
        String idIp = String.format(Locale.ROOT, "[%s-%s]", entry.getValue().getHost(), entry.getKey());
        responseStateMap.put(idIp, responseState);
        if (isEnabledHealthGood) {
            // A REFUSED reply still counts as healthy; only NO_RESPONSE marks the node unhealthy.
            changeHeartbeatGood(entry.getKey(), !responseState.equals(ResponseState.NO_RESPONSE));
        }
    }
}
