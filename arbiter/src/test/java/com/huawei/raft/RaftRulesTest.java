package com.huawei.raft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.aamonitor.server.config.EtcdParamConfigs;
import com.huawei.aamonitor.server.config.LocalConfigs;
import com.huawei.aamonitor.util.EnvsUtil;
import com.huawei.controller.dr.core.raft.bean.DataOperation;
import com.huawei.raft.bean.State;
import com.huawei.raft.bean.etcdbean.EtcdNode;
import com.huawei.raft.bean.message.LeaderInfo;
import com.huawei.raft.bean.message.request.HeartbeatRequest;
import com.huawei.raft.bean.message.request.VoteRequest;
import com.huawei.raft.config.ClusterConfig;
import com.huawei.raft.config.EtcdParams;
import com.huawei.raft.config.NodeInfo;
import com.huawei.raft.server.context.LocalContext;
import com.huawei.raft.server.core.model.impl.SimpleMessageContainer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;

class RaftRulesTest {
    @Test
    void voteHeartbeatAndElectionRules() {
        LocalContext ctx = new LocalContext(new ClusterConfig(2, 1, List.of(new NodeInfo("127.0.0.1"),
                new NodeInfo("127.0.0.2"), new NodeInfo("127.0.0.3")), "127.0.0.1"));
        // Current global index, so the candidates below are as up to date as the local data.
        int index = (int) SimpleMessageContainer.INSTANCE.getGlobalIndex();
        // A term-0 candidate is refused; term 3 is granted.
        assertFalse(ctx.receiveVoteRequest(new VoteRequest("127.0.0.2", 0, index)));
        assertTrue(ctx.receiveVoteRequest(new VoteRequest("127.0.0.2", 3, index)));
        // one vote a term
        assertFalse(ctx.receiveVoteRequest(new VoteRequest("127.0.0.3", 3, index)));
        // A heartbeat for term 2, below the current term 3, is refused and sets no leader; the
        // term-3 heartbeat is accepted.
        assertFalse(ctx.receiveHeartbeat(new HeartbeatRequest("127.0.0.3", new LeaderInfo("127.0.0.3", "127.0.0.3", 2))));
        assertNull(ctx.getLeaderInfo().get());
        assertTrue(ctx.receiveHeartbeat(new HeartbeatRequest("127.0.0.2", new LeaderInfo("127.0.0.2", "127.0.0.2", 3))));
        assertEquals("127.0.0.2", ctx.getLeaderInfo().get().getLeaderInstanceId());
        // a candidate behind in the data gets no vote
        SimpleMessageContainer.INSTANCE.apply(DataOperation.SET, EtcdNode.builder("/rules", index + 1, index + 1).build());
        // Refused even at the higher term 4.
        assertFalse(ctx.receiveVoteRequest(new VoteRequest("127.0.0.3", 4, index)));

        // 4 is the current term 3 plus one, so the refused term-4 request did not raise the local
        // term.
        int term = ctx.becomeCandidate();
        assertEquals(4, term);
        assertNull(ctx.getLeaderInfo().get());
        // Finishing with a second argument of 0 loses and returns to FOLLOWER; the next attempt,
        // in term 5, wins with 1, and LeaderInfo names the local node in term 5.
        assertFalse(ctx.finishElection(term, 0));
        assertEquals(State.FOLLOWER, ctx.getState().get());
        term = ctx.becomeCandidate();
        assertTrue(ctx.finishElection(term, 1));
        assertEquals(new LeaderInfo("127.0.0.1", "127.0.0.1", 5), ctx.getLeaderInfo().get());
        ctx.stepDown(term);
        assertEquals(State.FOLLOWER, ctx.getState().get());
    }

    @Test
    void raftParametersFromFile() throws Exception {
        // etcd_params.properties is written next to the configured aam.properties, which itself is
        // never written; init reads the parameters from that directory.
        Path conf = Files.createDirectories(Paths.get(EnvsUtil.getMonitorRoot(), "raft-conf"));
        Files.writeString(conf.resolve("etcd_params.properties"), "voteRequestTimeOut=700\ntransferWatchRequestTimeout=9000\n");
        LocalConfigs.setConfigFile(conf.resolve("aam.properties").toString());
        EtcdParamConfigs.init();
        EtcdParams params = EtcdParamConfigs.ETCD_PARAMS_CONFIG;
        assertEquals(700, params.getVoteRequestTimeOut());
        assertEquals(9000, params.getTransferWatchRequestTimeout());
        // heartbeatRequestTimeout is absent from the file and keeps 500.
        assertEquals(500, params.getHeartbeatRequestTimeout());
        // a value that is not a positive number stops the start
        Files.writeString(conf.resolve("etcd_params.properties"), "heartbeatRequestTimeout=0\n");
        // A value of 0 makes init throw UnsupportedOperationException. The params object read
        // earlier still holds 500 afterwards.
        assertThrows(UnsupportedOperationException.class, EtcdParamConfigs::init);
        assertEquals(500, params.getHeartbeatRequestTimeout());
    }
}
