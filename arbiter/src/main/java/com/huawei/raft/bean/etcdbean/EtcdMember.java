package com.huawei.raft.bean.etcdbean;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.List;

/**
 *功能描述：
 *  * etcd的集群信息
 *  * Etcd Cluster Member Info:

 *  * {"name":"peer-127.0.0.1:2380"
 *  * ,"id":"681afdae25a01635",
 *  * "peerURLs":["http://127.0.0.1:2380"],
 *  * "clientURLs":["http://127.0.0.1:2379"]}
 *
 */
@ToString
@Getter@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE)
public class EtcdMember {
    /**
     * etcd member的name.
     */
    private String name;

    /**
     * etcd member的id.
     */
    private String id;

    /**
     * etcd的通信地址.
     */
    @JsonProperty("peerURLs")
    private List<String> peerURLs;

    /**
     * etcd的访问地址.
     */
    @JsonProperty("clientURLs")
    private List<String> clientURLs;

    /**
     * Public EtcdMember construction.
     * @param name
     * @param id
     * @param peerURLs
     * @param clientURLs
     */
    public EtcdMember(String name, String id, List<String> peerURLs, List<String> clientURLs) {
        // The lists are stored as passed, not copied, so later changes by the caller show through
        // this member.
        this.name = name;
        this.id = id;
        this.peerURLs = peerURLs;
        this.clientURLs = clientURLs;
    }

    /**
     * Public EtcdMember construction.
     */
    public EtcdMember() {
    }

    /**
     * Setter for peerURLs.
     * @param peerURLs peerURLs to set.
     */
    @JsonProperty("peerURLs")
    public void setPeerURLs(List<String> peerURLs) {
        // Setter detection is off at class level; this explicit @JsonProperty makes the setter
        // visible to Jackson again and binds it to the key "peerURLs".
        this.peerURLs = peerURLs;
    }

    /**
     * Setter for clientURLs.
     * @param clientURLs clientURLs to set.
     */
    @JsonProperty("clientURLs")
    public void setClientURLs(List<String> clientURLs) {
        // Same as setPeerURLs: without this annotation Jackson would not see the setter under the
        // class-level visibility settings.
        this.clientURLs = clientURLs;
    }
}
