package com.huawei.raft.server.context;

import com.huawei.raft.RaftManager;
import com.huawei.raft.bean.State;
import com.huawei.raft.bean.etcdbean.EtcdHeaders;
import com.huawei.raft.bean.message.LeaderInfo;
import com.huawei.raft.bean.message.request.HeartbeatRequest;
import com.huawei.raft.bean.message.request.VoteRequest;
import com.huawei.raft.client.affairthreads.SenderThread;
import com.huawei.raft.config.ClusterConfig;
import com.huawei.raft.config.NodeInfo;
import com.huawei.raft.server.role.FollowerAffairs;
import com.huawei.raft.server.role.LeaderAffairs;
import com.huawei.raft.server.role.RoleAffairs;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * context of the local node: its role, term and leader, and the vote and heartbeat decisions
 */
public class LocalContext extends ClusterContext {
    private static final Logger LOGGER = LoggerFactory.getLogger(LocalContext.class);

    private static final RoleAffairs LEADER_AFFAIRS = new LeaderAffairs();

    private static final RoleAffairs FOLLOWER_AFFAIRS = new FollowerAffairs();

    private final AtomicReference<LeaderInfo> leaderInfo = new AtomicReference<>();

    /**
     * In epoch milliseconds. Volatile because isElectionTimeout reads it outside the synchronized
     * methods.
     */
    private volatile long electionDeadline;

    public LocalContext(ClusterConfig clusterConfig) {
        super(clusterConfig.getLocalIp(), clusterConfig.getCommonPort(), clusterConfig.getOuterPort(),
                toClusterMaps(clusterConfig));
        // Starts with a random deadline, so nodes started together do not all time out at once.
        resetElectionTimer();
    }

    private static Map<String, String> toClusterMaps(ClusterConfig clusterConfig) {
        Map<String, String> clusterMaps = new LinkedHashMap<>();
        // Keyed and valued by ip, in config order. A duplicate ip counts only once toward the
        // cluster size.
        for (NodeInfo nodeInfo : clusterConfig.getNodes()) {
            clusterMaps.put(nodeInfo.getIp(), nodeInfo.getIp());
        }
        return clusterMaps;
    }

    public AtomicReference<LeaderInfo> getLeaderInfo() {
        return leaderInfo;
    }

    /**
     * @return the affairs of the current role (candidates act as followers without leader)
     */
    public RoleAffairs findLocalRoleAffairs() {
        return state.get() == State.LEADER ? LEADER_AFFAIRS : FOLLOWER_AFFAIRS;
    }

    /**
     * a vote is granted iff the candidate's term is higher and its index is not behind; then its term is taken
     *
     * @param voteRequest vote request
     * @return granted
     */
    public synchronized boolean receiveVoteRequest(VoteRequest voteRequest) {
        // Equal terms are refused, so this node grants at most one vote per term. A candidate
        // behind the local global index is refused too.
        if (voteRequest.getRequesterTerm() <= term.get()
                || voteRequest.getLastCommittedLogIndex() < dataContainer.getGlobalIndex()) {
            return false;
        }
        term.set(voteRequest.getRequesterTerm());
        changeState(State.FOLLOWER);
        // The granted candidate is not leader yet; the leader is learned from its first heartbeat.
        leaderInfo.set(null);
        resetElectionTimer();
        LOGGER.info("vote granted to [{}] for term [{}]", voteRequest.getSenderInstanceId(), term.get());
        return true;
    }

    /**
     * a heartbeat (or data log) is accepted iff the leader's term is not lower; then its leader and term are taken
     *
     * @param heartbeatRequest heartbeat
     * @return accepted
     */
    public synchronized boolean receiveHeartbeat(HeartbeatRequest heartbeatRequest) {
        LeaderInfo info = heartbeatRequest.getLeaderInfo();
        // An equal term is accepted, so a candidate of the same term learns who won.
        if (info == null || info.getLeaderTerm() < term.get()) {
            return false;
        }
        term.set(info.getLeaderTerm());
        changeState(State.FOLLOWER);
        // Logs only when the leader changes, not on every heartbeat.
        if (!info.equals(leaderInfo.get())) {
            LOGGER.info("follow leader [{}]", info);
        }
        leaderInfo.set(info);
        resetElectionTimer();
        return true;
    }

    /**
     * start an election: next term, own vote, no leader
     *
     * @return the new term
     */
    public synchronized int becomeCandidate() {
        int newTerm = term.incrementAndGet();
        changeState(State.CANDIDATE);
        leaderInfo.set(null);
        resetElectionTimer();
        return newTerm;
    }

    /**
     * end an election with the votes granted by the others
     *
     * @param electionTerm term of the election
     * @param granted votes granted by other nodes
     * @return true if this node became leader
     */
    public synchronized boolean finishElection(int electionTerm, int granted) {
        // Ignores stale results, because a heartbeat or vote received during the election changes
        // the state or the term.
        if (state.get() != State.CANDIDATE || term.get() != electionTerm) {
            return false;
        }
        if (!isMajority(granted)) {
            changeState(State.FOLLOWER);
            return false;
        }
        SenderThread.resetHeartbeatGood();
        leaderInfo.set(new LeaderInfo(localInstanceId, clusterMaps.get(localInstanceId), electionTerm));
        changeState(State.LEADER);
        return true;
    }

    /**
     * a leader of that term that lost its majority becomes follower
     *
     * @param leaderTerm term of the leadership
     */
    public synchronized void stepDown(int leaderTerm) {
        // A leader of a newer term, or a node that has already stepped down, is left alone.
        if (state.get() == State.LEADER && term.get() == leaderTerm) {
            changeState(State.FOLLOWER);
            leaderInfo.set(null);
            resetElectionTimer();
        }
    }

    /**
     * @param acceptedByOthers number of other nodes that accepted
     * @return whether they and this node are more than half of the cluster
     */
    public boolean isMajority(int acceptedByOthers) {
        // With 3 nodes 1 other is enough (2*2>3); with 4 nodes 2 are needed (3*2>4); with 5 nodes
        // 2 are enough (3*2>5).
        return (acceptedByOthers + 1) * 2 > clusterMaps.size();
    }

    public boolean isElectionTimeout() {
        // True only strictly after the deadline. Each granted vote, accepted heartbeat, new
        // election and step-down moves the deadline on.
        return System.currentTimeMillis() > electionDeadline;
    }

    /**
     * @return headers of a response: global index and term of this node
     */
    public EtcdHeaders buildHeaders() {
        long index = dataContainer.getGlobalIndex();
        return new EtcdHeaders(index, null, (long) term.get(), index);
    }

    private void resetElectionTimer() {
        // Uniform in [MIN, MAX): nextLong excludes the upper bound and throws unless MIN is below
        // MAX.
        electionDeadline = System.currentTimeMillis() + ThreadLocalRandom.current()
                .nextLong(RaftManager.ELECTION_TIMEOUT_MIN_MILLIS, RaftManager.ELECTION_TIMEOUT_MAX_MILLIS);
    }

    private void changeState(State newState) {
        // getAndSet returns the old state atomically, so each transition is logged once.
        State oldState = state.getAndSet(newState);
        if (oldState != newState) {
            LOGGER.info("state [{}] -> [{}], term [{}]", oldState, newState, term.get());
        }
    }
}
