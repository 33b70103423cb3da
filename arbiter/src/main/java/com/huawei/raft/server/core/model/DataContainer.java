package com.huawei.raft.server.core.model;

import com.huawei.controller.dr.core.raft.bean.DataOperation;
import com.huawei.raft.bean.etcdbean.EtcdNode;
import com.huawei.raft.bean.etcdbean.EtcdResult;

/**
 * the node's key tree of etcd nodes, with a global index of changes
 */
public interface DataContainer {
    /**
     * @return index of the last applied change
     */
    long getGlobalIndex();

    /**
     * @param key key
     * @return node of the key, null if there is none
     */
    EtcdNode get(String key);

    /**
     * apply a SET or DELETE of changeNode (its modifiedIndex is the new global index)
     *
     * @param operation SET or DELETE
     * @param changeNode node set, or the key and index of the delete
     * @return the change, with the previous node
     */
    EtcdResult apply(DataOperation operation, EtcdNode changeNode);

    /**
     * wait for the next change of the key after an index
     *
     * @param key key
     * @param afterIndex global index the change must pass
     * @param timeoutMillis longest wait
     * @return the change, null on timeout
     */
    EtcdResult watch(String key, long afterIndex, long timeoutMillis);
}
