package com.huawei.raft.client.clientutils;

import com.huawei.raft.client.ArbiterSyncMsgClientHandler;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;

import java.io.Serializable;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Arbiter TCP blocking client
 */
public class ArbiterBlockSocketClient extends AbstractArbiterSocketClient {
    private static final Logger LOGGER = LoggerFactory.getLogger(ArbiterBlockSocketClient.class);

    /**
     * One handler per client, reused by every send on it; sendMessage waits on this same instance.
     */
    private final ArbiterSyncMsgClientHandler drSyncMsgClientHandler = new ArbiterSyncMsgClientHandler();

    /**
     * constructor
     *
     * @param host host
     * @param port port
     * @param instanceId instance id
     */
    public ArbiterBlockSocketClient(String host, int port, String instanceId) {
        super(host, port, instanceId);
    }

    /**
     * get channel initializer handler
     *
     * @return ChannelInitializer
     */
    @Override
    protected ChannelInitializer<SocketChannel> handler() {
        // Passes the shared handler so replies on the channel reach the handler that sendMessage
        // waits on.
        return new DRBlockSocketClientInitializer(drSyncMsgClientHandler);
    }

    /**
     * send business message to target address
     *
     * @param cmdMsg cmdMsg
     * @param timeout time out config
     * @param returnMessageType returnMessageType
     * @return return message
     */
    public <T> Optional<T> sendBusinessMsg(Serializable cmdMsg, int timeout,
        Class<? extends T> returnMessageType) {
        // Every call builds a fresh bootstrap and connection and shuts it down in finally, so one
        // connection serves exactly one message.
        try {
            initBootstrap();

            // connect to server
            ChannelFuture future = doConnect();

            // log connection result
            future.addListener(new ClientResultPrintListener(getHost()));

            // Blocks until the connect attempt finishes and ignores interrupts.
            future.awaitUninterruptibly();
            if (!future.isSuccess()) {
                LOGGER.error("connect to server failed [{}] for return type [{}]",
                        cmdMsg.getClass().getSimpleName(), returnMessageType.getSimpleName());
                // An empty result becomes NO_RESPONSE in SenderThread.
                return Optional.empty();
            }

            // send and get returned msg
            return drSyncMsgClientHandler.sendMessage(cmdMsg, timeout, returnMessageType);
        } finally {
            // Runs on connect failure, on success and on exceptions.
            shutdown();
        }
    }
}
