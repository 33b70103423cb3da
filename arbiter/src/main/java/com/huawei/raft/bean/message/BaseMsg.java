/*
 * Message base type holding the sending instance's id and a message id. The public constructor
 * derives the message id from the sender id and a counter shared by every instance in the JVM. The
 * builder path instead copies both fields exactly as given and never touches the counter. Setters
 * and the no-argument constructor leave both fields mutable.
 */
package com.huawei.raft.bean.message;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 功能描述：
 * 基础消息的定义，后续的 不论是 Ack 还是 TermApply 还是 Heartbeat 还是 Vote.
 * 都是基于该消息继承
 *
 */
public class BaseMsg implements Serializable {

    private static final long serialVersionUID = 8093350399842401593L;

    /**
     * 发送该消息的实例Instance ID
     */
    private String senderInstanceId;

    /**
     * 该消息的MsgId
     */
    private String msgId;

    /**
     * 累计消息ID，该消息ID 由senderInstanceId+"_"+id 组成
     */
    private static final AtomicInteger ID_GENERATOR = new AtomicInteger(0);

    /**
     * 根据发送实例ID构造消息，并生成消息ID.
     * @param senderInstanceId 发送该消息的实例Instance ID
     */
    public BaseMsg(String senderInstanceId) {
        this.senderInstanceId = senderInstanceId;
        // For sender "n1" with the counter at 5 this yields "n1_5", and the next message gets
        // "n1_6"; a null sender id throws NullPointerException here.
        this.msgId = senderInstanceId.concat("_").concat(String.valueOf(generateId()));
    }

    /**
     * 生成下一个累计消息ID.
     * @return 当前的累计ID
     */
    private static int generateId() {
        // getAndIncrement returns the value before adding one, so numbering starts at 0; being
        // atomic, concurrent constructors never share a number, and past Integer.MAX_VALUE it
        // wraps to negative.
        return ID_GENERATOR.getAndIncrement();
    }

    /**
     * msgId stays null unless the builder's msgId(...) was called.
     */
    protected BaseMsg(BaseMsgBuilder<?, ?> b) {
        this.senderInstanceId = b.senderInstanceId;
        this.msgId = b.msgId;
    }

    public static BaseMsgBuilder<?, ?> builder() {
        return new BaseMsgBuilderImpl();
    }


    /**
     * Getter for senderInstanceId.
     * @return this instance of senderInstanceId
     */
    public String getSenderInstanceId() {
        return senderInstanceId;
    }

    /**
     * Getter for msgId.
     * @return this instance of msgId
     */
    public String getMsgId() {
        return msgId;
    }

    /**
     * Setter for senderInstanceId.
     * @param senderInstanceId setter
     */
    public void setSenderInstanceId(String senderInstanceId) {
        this.senderInstanceId = senderInstanceId;
    }

    /**
     * Setter for msgId.
     * @param msgId setter
     */
    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    /**
     * Both fields start null.
     */
    public BaseMsg() {
    }

    private static final class BaseMsgBuilderImpl extends BaseMsgBuilder<BaseMsg, BaseMsgBuilderImpl> {
        @Override
        protected BaseMsgBuilderImpl self() {
            return this;
        }

        @Override
        public BaseMsg build() {
            return new BaseMsg(this);
        }
    }

    /**
     * B is the concrete builder type, so self() lets the chained setters keep returning a subclass
     * builder.
     */
    public static abstract class BaseMsgBuilder<C extends BaseMsg, B extends BaseMsgBuilder<C, B>> {
        private String senderInstanceId;

        private String msgId;

        protected abstract B self();

        public abstract C build();

        public B senderInstanceId(String senderInstanceId) {
            this.senderInstanceId = senderInstanceId;
            return self();
        }

        public B msgId(String msgId) {
            this.msgId = msgId;
            return self();
        }

        @Override
        public String toString() {
            return "BaseMsg.BaseMsgBuilder(senderInstanceId=" + this.senderInstanceId + ", msgId=" + this.msgId + ")";
        }
    }
}
