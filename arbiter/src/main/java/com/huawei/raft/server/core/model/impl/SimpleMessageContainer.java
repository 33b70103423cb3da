/*
 * A single in-memory key tree for the JVM, held as an enum singleton. Keys map to etcd nodes in
 * key order, and the latest change of each key is kept for watchers. Every method synchronizes on
 * the instance, so apply can wake waiting watches with notifyAll on the same monitor they wait on.
 */
package com.huawei.raft.server.core.model.impl;

import com.huawei.controller.dr.core.raft.bean.DataOperation;
import com.huawei.raft.bean.etcdbean.EtcdNode;
import com.huawei.raft.bean.etcdbean.EtcdResult;
import com.huawei.raft.server.core.model.DataContainer;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * in-memory key tree of the node, one a JVM
 */
public enum SimpleMessageContainer implements DataContainer {
    INSTANCE;

    private final Map<String, EtcdNode> nodes = new TreeMap<>();

    private final Map<String, EtcdResult> lastChanges = new HashMap<>();

    private long globalIndex = 0L;

    @Override
    public synchronized long getGlobalIndex() {
        return globalIndex;
    }

    @Override
    public synchronized EtcdNode get(String key) {
        return nodes.get(key);
    }

    @Override
    public synchronized EtcdResult apply(DataOperation operation, EtcdNode changeNode) {
        // Delete removes the key and set replaces it; either way prevNode is null when the key had
        // no node.
        EtcdNode prevNode = operation == DataOperation.DELETE
                ? nodes.remove(changeNode.getKey())
                : nodes.put(changeNode.getKey(), changeNode);
        // The max keeps the index from going back: a global index of 7 and a change at 5 leave 7.
        globalIndex = Math.max(globalIndex, changeNode.getModifiedIndex());
        EtcdResult change = new EtcdResult(null, operation.name().toLowerCase(Locale.ROOT), prevNode, changeNode);
        // Only the latest change per key is kept, so a late watcher sees the newest change, not
        // each one in between.
        lastChanges.put(changeNode.getKey(), change);
        notifyAll();
        return change;
    }

    @Override
    public synchronized EtcdResult watch(String key, long afterIndex, long timeoutMillis) {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        EtcdResult change = lastChanges.get(key);
        // The loop also absorbs spurious wakeups and changes to other keys. With afterIndex 7, a
        // change at 7 keeps waiting and a change at 8 returns.
        while (change == null || change.getNode().getModifiedIndex() <= afterIndex) {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                // The interrupt flag is restored before giving up, so callers can still see it.
                Thread.currentThread().interrupt();
                return null;
            }
            change = lastChanges.get(key);
        }
        return change;
    }
}
