/*
 * Holds one node's view of the cluster: its own id, the server and outer ports, a map from
 * instance id to address, and mutable state, term and data store. Other components change this
 * state through the live references the getters return. It also builds fresh socket clients to
 * reach peers.
 */
package com.huawei.raft.server.context;

import com.huawei.raft.bean.State;
import com.huawei.raft.client.affairthreads.SenderThread;
import com.huawei.raft.client.clientutils.AbstractArbiterSocketClient;
import com.huawei.raft.client.clientutils.ArbiterBlockSocketClient;
import com.huawei.raft.client.clientutils.ClientBuilder;
import com.huawei.raft.server.core.model.DataContainer;
import com.huawei.raft.server.core.model.impl.SimpleMessageContainer;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClusterContext {
    private static final Logger LOGGER = LoggerFactory.getLogger(ClusterContext.class);

    protected final String localInstanceId;
    protected final int serverPort;
    protected final int outerPort;
    protected final Map<String, String> clusterMaps;

    /**
     * Every node starts as FOLLOWER.
     */
    protected AtomicReference<State> state = new AtomicReference<>(State.FOLLOWER);

    /**
     * Points at the process-wide singleton, so every context shares one data store.
     */
    protected DataContainer dataContainer = SimpleMessageContainer.INSTANCE;

    /**
     * Starts at 0; callers change it through getTerm.
     */
    protected AtomicInteger term = new AtomicInteger(0);

    public ClusterContext(String localInstanceId, int serverPort, int outerPort, Map<String, String> clusterMaps) {
        this.localInstanceId = localInstanceId;
        this.outerPort = outerPort;
        this.serverPort = serverPort;
        this.clusterMaps = clusterMaps;
        // Seeds SenderThread's heartbeat tracking with every id in the map, the local id included.
        SenderThread.initHeartbeatGood(clusterMaps.keySet());
    }

    public Map<String, ArbiterBlockSocketClient> generateClients() {
        return generateClients(false);
    }

    /**
     * Skips the local id and, if asked, any peer not marked heartbeat-good. It builds a new client
     * for each remaining peer, using that peer's address but this node's serverPort. For example,
     * with ids A, B and C, local A and B not heartbeat-good, passing true gives only C and passing
     * false gives B and C. If two clients report the same instance id, toMap throws
     * IllegalStateException.
     */
    public Map<String, ArbiterBlockSocketClient> generateClients(boolean onlyHeartbeatGoodNode) {
        return clusterMaps.entrySet().stream()
                .filter(entry -> !localInstanceId.equals(entry.getKey()))
                .filter(entry -> !onlyHeartbeatGoodNode || SenderThread.findHeartbeatGood(entry.getKey()))
                .map(entry -> ClientBuilder.builder(entry.getValue(), serverPort, entry.getKey()))
                .collect(Collectors.toMap(AbstractArbiterSocketClient::getInstanceId, client -> client));
    }

    public String getLocalInstanceId() {
        return localInstanceId;
    }

    public int getServerPort() {
        return serverPort;
    }

    public int getOuterPort() {
        return outerPort;
    }

    /**
     * Returns the live reference, so a compare-and-set by any caller changes the state every other
     * holder sees.
     */
    public AtomicReference<State> getState() {
        return state;
    }

    public DataContainer getDataContainer() {
        return dataContainer;
    }

    public AtomicInteger getTerm() {
        return term;
    }

    /**
     * Returns the map given to the constructor, not a copy.
     */
    public Map<String, String> getClusterMaps() {
        return clusterMaps;
    }
}
