/*
 * Carries one replicated data change as a heartbeat-type message built through the Lombok builder,
 * and keeps a process-wide record of the most recently expired nodes.
 */
package com.huawei.raft.bean.message.request;

import com.huawei.controller.dr.core.raft.bean.DataOperation;
import com.huawei.raft.bean.etcdbean.EtcdNode;
import com.huawei.raft.server.core.dao.impl.TreeContent;

import lombok.Getter;
import lombok.experimental.SuperBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * self define log, used to sync data.
 *
 */

@Getter
@SuperBuilder
public final class DataLog extends HeartbeatRequest {
    private static final long serialVersionUID = -7746816601015623812L;

    /**
     * Holds at most 20 entries and is shared by every instance and thread through the static
     * field.
     */
    private static final LinkedBlockingDeque<EtcdNode> EXPIRE_LOGS = new LinkedBlockingDeque<EtcdNode>(20);
    public static void addNewExpireLog(EtcdNode etcdNode) {
        // When the deque is full, the oldest entry is dropped before adding. A 21st add evicts the
        // first node added, so the size stays at 20.
        if (EXPIRE_LOGS.remainingCapacity() == 0) {
            EXPIRE_LOGS.removeFirst();
        }
        EXPIRE_LOGS.add(etcdNode);
    }
    public static List<EtcdNode> readNewExpireLog() {
        return new ArrayList<>(EXPIRE_LOGS);
    }

    private final boolean isCommitted;

    private final TreeContent content;

    private final DataOperation operation;

    private final int logIndex;

    private final long globalIndex;

    private final EtcdNode changeNode;

    /**
     * Stamped in epoch milliseconds when the object is constructed, not supplied through the
     * builder.
     */
    private final long senderTimeLong = (new Date()).getTime();

}
