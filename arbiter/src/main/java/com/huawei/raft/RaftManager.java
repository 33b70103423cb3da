/*
 * Runs this process's raft node. start binds the inner and outer ports, then one timer thread
 * drives everything else through tick. On each tick a leader sends a heartbeat round once the
 * interval has passed, and it steps down after too long without a majority. Any other node starts
 * an election when its context reports a timeout.
 */
package com.huawei.raft;

import com.huawei.raft.bean.State;
import com.huawei.raft.bean.message.LeaderInfo;
import com.huawei.raft.bean.message.request.HeartbeatRequest;
import com.huawei.raft.bean.message.request.VoteRequest;
import com.huawei.raft.client.inner.HeartbeatSenderClients;
import com.huawei.raft.client.inner.VoteSenderClients;
import com.huawei.raft.config.ClusterConfig;
import com.huawei.raft.server.ArbiterOuterServerSocketInitializer;
import com.huawei.raft.server.ArbiterServerSocketInitializer;
import com.huawei.raft.server.context.LocalContext;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * the raft node of this process: its servers, election timer and heartbeat loop
 */
public enum RaftManager {
    INSTANCE;

    /**
     * a leader sends heartbeats this often
     */
    public static final long HEARTBEAT_INTERVAL_MILLIS = 300L;

    /**
     * a follower without heartbeat for a random time in [MIN, MAX) starts an election
     */
    public static final long ELECTION_TIMEOUT_MIN_MILLIS = 1500L;

    public static final long ELECTION_TIMEOUT_MAX_MILLIS = 3000L;

    /**
     * Timer period. A heartbeat goes out on the first tick at least 300 ms after the last round,
     * so in practice roughly every 300 to 350 ms.
     */
    private static final long TICK_MILLIS = 50L;

    private static final Logger LOGGER = LoggerFactory.getLogger(RaftManager.class);

    /**
     * Volatile because it is set by the thread calling start and read by the timer thread.
     */
    private volatile LocalContext localContext;

    /**
     * Start time of the last heartbeat round. At 0, the first leader tick sends at once. Like
     * lastMajority, it is touched only on the timer thread.
     */
    private long lastHeartbeatRound;

    private long lastMajority;

    public LocalContext loadLocalContext() {
        return localContext;
    }

    /**
     * bind the inner and the outer port on the node's ip and start the election timer
     *
     * @param clusterConfig cluster config of this node
     * @throws InterruptedException interrupted while binding
     */
    public synchronized void start(ClusterConfig clusterConfig) throws InterruptedException {
        localContext = new LocalContext(clusterConfig);
        EventLoopGroup bossGroup = new NioEventLoopGroup(1);
        EventLoopGroup workerGroup = new NioEventLoopGroup();
        // Both servers share one boss group and one worker group. sync waits for each bind and
        // throws if the bind fails, so the timer starts only once both ports are listening.
        new ServerBootstrap().group(bossGroup, workerGroup).channel(NioServerSocketChannel.class)
                .childHandler(new ArbiterServerSocketInitializer())
                .bind(clusterConfig.getLocalIp(), clusterConfig.getCommonPort()).sync();
        new ServerBootstrap().group(bossGroup, workerGroup).channel(NioServerSocketChannel.class)
                .childHandler(new ArbiterOuterServerSocketInitializer())
                .bind(clusterConfig.getLocalIp(), clusterConfig.getOuterPort()).sync();
        LOGGER.info("raft node [{}] listening on inner port [{}] and outer port [{}], cluster {}",
                clusterConfig.getLocalIp(), clusterConfig.getCommonPort(), clusterConfig.getOuterPort(),
                localContext.getClusterMaps().keySet());
        ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
        // With a fixed delay, a tick held up in a vote or heartbeat round pushes the next tick
        // back instead of piling runs up.
        timer.scheduleWithFixedDelay(this::tick, TICK_MILLIS, TICK_MILLIS, TimeUnit.MILLISECONDS);
    }

    private void tick() {
        // The catch keeps the timer alive, because the scheduler suppresses all later runs of a
        // task that throws.
        try {
            long now = System.currentTimeMillis();
            if (localContext.getState().get() == State.LEADER) {
                if (now - lastHeartbeatRound >= HEARTBEAT_INTERVAL_MILLIS) {
                    sendHeartbeats(now);
                }
            } else if (localContext.isElectionTimeout()) {
                elect();
            }
        } catch (RuntimeException e) {
            LOGGER.error("raft tick failed: [{}]", e.toString());
        }
    }

    private void elect() {
        int term = localContext.becomeCandidate();
        int granted = new VoteSenderClients(localContext.generateClients()).sendRequest(
                new VoteRequest(localContext.getLocalInstanceId(), term,
                        (int) localContext.getDataContainer().getGlobalIndex()));
        if (localContext.finishElection(term, granted)) {
            LOGGER.info("elected leader of term [{}] with [{}] votes of others", term, granted);
            long now = System.currentTimeMillis();
            // Starting the majority window now stops a fresh leader from stepping down on its
            // first failed round, since the old value could be long past.
            lastMajority = now;
            sendHeartbeats(now);
        }
    }

    private void sendHeartbeats(long now) {
        // Stamped before the null check, so a missing leader info waits a full interval rather
        // than retrying on every tick.
        lastHeartbeatRound = now;
        LeaderInfo leaderInfo = localContext.getLeaderInfo().get();
        if (leaderInfo == null) {
            return;
        }
        int accepted = new HeartbeatSenderClients(localContext.generateClients()).sendRequest(
                new HeartbeatRequest(localContext.getLocalInstanceId(), leaderInfo));
        if (localContext.isMajority(accepted)) {
            lastMajority = System.currentTimeMillis();
        } else if (System.currentTimeMillis() - lastMajority > ELECTION_TIMEOUT_MIN_MILLIS) {
            LOGGER.warn("no majority answered heartbeats of term [{}], step down", leaderInfo.getLeaderTerm());
            localContext.stepDown(leaderInfo.getLeaderTerm());
        }
    }
}
