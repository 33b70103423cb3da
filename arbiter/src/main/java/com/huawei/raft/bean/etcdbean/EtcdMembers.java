package com.huawei.raft.bean.etcdbean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;

import java.util.List;

/**
 *功能描述：
 * etcd集群成员列表 {"members":[...]}
 *
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class EtcdMembers {
    /**
     * etcd集群成员.
     */
    private List<EtcdMember> members;

    /**
     * Public EtcdMembers construction.
     */
    public EtcdMembers() {
    }
}
