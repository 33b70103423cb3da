/*
 * Reply to a data log stating whether the receiver accepted it; the no-argument constructor leaves
 * the flag null until the setter fills it.
 */
package com.huawei.raft.bean.message.response;

import com.huawei.raft.bean.message.BaseMsg;

import lombok.Getter;
import lombok.Setter;

/**
 * response for data log.
 *
 */


@Setter
@Getter
public class AcceptableResponse extends BaseMsg {
    private static final long serialVersionUID = -5353917800392446487L;

    private Boolean isSuccessful;

    public AcceptableResponse(String senderInstanceId, Boolean isSuccessful) {
        super(senderInstanceId);
        this.isSuccessful = isSuccessful;
    }

    public AcceptableResponse() {
    }
}
