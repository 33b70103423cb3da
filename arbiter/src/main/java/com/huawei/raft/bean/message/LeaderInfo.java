package com.huawei.raft.bean.message;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * 功能描述：Leader 相关（需要使用）信息
 *
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class LeaderInfo implements Serializable {

    private static final long serialVersionUID = 8876665277615257014L;

    /**
     * 当前的 Node Leader 的 InstanceId
     */
    private String leaderInstanceId;

    /**
     * Leader 对应的 IP
     */
    private String leaderInstanceIp;

    /**
     * Leader 对应的任期
     */
    private int leaderTerm;

}
