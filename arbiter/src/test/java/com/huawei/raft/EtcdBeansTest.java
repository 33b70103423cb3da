/*
 * Checks the JSON mapping of the etcd beans, the JSON round trip of a RaftResponse through
 * StringPureUtils, and how DataLog's expire log drops its oldest entries.
 */
package com.huawei.raft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.huawei.raft.bean.etcdbean.EtcdMembers;
import com.huawei.raft.bean.etcdbean.EtcdNode;
import com.huawei.raft.bean.etcdbean.EtcdResult;
import com.huawei.raft.bean.etcdbean.exception.EtcdException;
import com.huawei.raft.bean.message.request.DataLog;
import com.huawei.raft.bean.message.response.RaftResponse;
import com.huawei.raft.utils.StringPureUtils;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import org.junit.jupiter.api.Test;

class EtcdBeansTest {
    /**
     * Sample etcd reply. prevNode has no ttl and has an unknown "extra" field; the test expects
     * parsing to succeed with a default ObjectMapper and the missing ttl to read as null.
     */
    private static final String RESULT = "{\"action\":\"set\",\"node\":{\"key\":\"/remote_fence/1\",\"value\":\"v\","
            + "\"modifiedIndex\":2483,\"createdIndex\":2483,\"expiration\":\"2020-10-12T11:03:14.8569262Z\",\"ttl\":60},"
            + "\"prevNode\":{\"key\":\"/remote_fence/1\",\"modifiedIndex\":2400,\"createdIndex\":2400,\"extra\":1},"
            + "\"headers\":{\"etcdIndex\":2483,\"etcdClusterId\":\"c1\",\"raftTerm\":1,\"raftIndex\":4682104}}";

    /**
     * Member list with an unknown "extra" field as well, which must not stop parsing.
     */
    private static final String MEMBERS = "{\"members\":[{\"name\":\"peer-127.0.0.1:2380\",\"id\":\"681afdae\","
            + "\"peerURLs\":[\"http://127.0.0.1:2380\"],\"clientURLs\":[\"http://127.0.0.1:2379\"],\"extra\":1}]}";

    @Test
    void etcdBeansFromAndToJson() throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        EtcdResult result = mapper.readValue(RESULT, EtcdResult.class);
        assertEquals("v", result.getNode().getValue());
        assertEquals(60, result.getNode().getTtl());
        assertNull(result.getPrevNode().getTtl());
        assertEquals(4682104L, result.getHeaders().getRaftIndex());
        EtcdMembers members = mapper.readValue(MEMBERS, EtcdMembers.class);
        assertEquals(List.of("http://127.0.0.1:2379"), members.getMembers().get(0).getClientURLs());

        // responses travel as JSON text
        RaftResponse response = new RaftResponse(false, "msg", result, new EtcdException("failed"));
        response.setEtcdMembers(members);
        // Serializes to JSON text and parses it back, as a response travels over the channel.
        RaftResponse back = StringPureUtils.parseObject(StringPureUtils.toJsonString(response), RaftResponse.class);
        assertEquals(false, back.getIsSynced());
        assertEquals("failed", back.getEtcdException().getMessage());
        assertEquals(2400L, back.getEtcdResult().getPrevNode().getModifiedIndex());
        assertEquals("c1", back.getEtcdResult().getHeaders().getEtcdClusterId());
        assertEquals(List.of("http://127.0.0.1:2380"), back.getEtcdMembers().getMembers().get(0).getPeerURLs());
        // a closed channel leaves "" and gives no response; so does broken text
        assertNull(StringPureUtils.parseObject("", RaftResponse.class));
        assertNull(StringPureUtils.parseObject("{\"isSynced\":", RaftResponse.class));
    }

    @Test
    void expireLogKeepsTheNewest20() {
        // Adds /k0 to /k24, 25 entries. Keeping the newest 20 drops /k0 to /k4, so /k5 comes first
        // and /k24 last.
        for (int i = 0; i < 25; i++) {
            DataLog.addNewExpireLog(EtcdNode.builder("/k" + i, i, i).build());
        }
        List<EtcdNode> logs = DataLog.readNewExpireLog();
        assertEquals(20, logs.size());
        assertEquals("/k5", logs.get(0).getKey());
        assertEquals("/k24", logs.get(19).getKey());
    }
}
