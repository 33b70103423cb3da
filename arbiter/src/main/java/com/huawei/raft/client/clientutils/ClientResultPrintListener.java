/*
 * Netty listener that reports the outcome of a connect future for one host: debug on success, warn
 * with the cause on failure. It only logs and never closes or retries.
 */
package com.huawei.raft.client.clientutils;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * logs the result of a connect
 */
public class ClientResultPrintListener implements ChannelFutureListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(ClientResultPrintListener.class);

    private final String host;

    public ClientResultPrintListener(String host) {
        this.host = host;
    }

    @Override
    public void operationComplete(ChannelFuture future) {
        if (future.isSuccess()) {
            LOGGER.debug("connect to [{}] succeeded.", host);
        } else {
            // String.valueOf prints a missing cause as "null" instead of throwing.
            LOGGER.warn("connect to [{}] failed: [{}]", host, String.valueOf(future.cause()));
        }
    }
}
