package com.huawei.aamonitor.server.config.entity;

import lombok.Getter;
import lombok.Setter;

/**
 * etcd 服务配置
 *
 */
@Getter
@Setter
public class EtcdServerConfig {
    /**
     * Each server list is kept as raw configuration text; nothing here splits or checks it.
     */
    private String localEtcdServers;

    private String remoteEtcdServers;

    private String publicEtcdServers;

    private String dcSerial;

    private String masterSite;

    private String pairDCSerial;

    /**
     * every etcd server to connect to, comma separated
     */
    private String etcdServers;
}
