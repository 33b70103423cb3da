/*
 * Loads the node config named on the command line, then starts the raft node. It exits with 2 on
 * bad usage and with 1 when the config cannot be loaded.
 */
package com.huawei.raft;

import com.huawei.aamonitor.server.config.EtcdParamConfigs;
import com.huawei.aamonitor.server.config.LocalConfigs;
import com.huawei.raft.config.ClusterConfig;

/**
 * starts the arbiter node of a config file: java com.huawei.raft.ArbiterNode &lt;config file&gt;
 */
public final class ArbiterNode {
    private ArbiterNode() {
    }

    public static void main(String[] args) throws InterruptedException {
        if (args.length != 1) {
            System.err.println("usage: ArbiterNode <node config file>");
            System.exit(2);
        }
        // The config file must be set before pureInit reads it.
        LocalConfigs.setConfigFile(args[0]);
        ClusterConfig clusterConfig = LocalConfigs.pureInit();
        if (clusterConfig == null) {
            System.exit(1);
        }
        EtcdParamConfigs.init();
        RaftManager.INSTANCE.start(clusterConfig);
    }
}
