/*
 * Base leader heartbeat message that adds the leader's information to the sender id kept by the
 * parent; the data log message extends it.
 */
package com.huawei.raft.bean.message.request;

import com.huawei.raft.bean.message.BaseMsg;
import com.huawei.raft.bean.message.LeaderInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

@Getter
@Setter
@SuperBuilder
public class HeartbeatRequest extends BaseMsg {
    private static final long serialVersionUID = -3184902228058063054L;

    LeaderInfo leaderInfo;

    public HeartbeatRequest(String senderInstanceId, LeaderInfo leaderInfo) {
        super(senderInstanceId);
        this.leaderInfo = leaderInfo;
    }
}
