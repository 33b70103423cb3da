/*
 * Netty handler that turns one request and one string reply on a channel into a blocking call.
 * channelActive stores the context, and sendMessage polls until it appears and writes the request.
 * sendMessage then waits on a one-count latch, released either by channelRead0 after it saves the
 * reply or by channelInactive on disconnect, and parses the saved string into the requested type.
 * The channel is closed after a reply, a wait or an error, so each instance serves a single
 * exchange.
 */
package com.huawei.raft.client;

import com.huawei.raft.utils.SleepUtils;
import com.huawei.raft.utils.StringPureUtils;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.io.Serializable;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArbiterSyncMsgClientHandler extends SimpleChannelInboundHandler<String> {

    private static final Logger LOGGER = LoggerFactory.getLogger(ArbiterSyncMsgClientHandler.class);

    private static final int RETRY_INTERVAL = 50;

    private static final int RETRY_TIMES = 20;
    // wait at most 1s

    private ChannelHandlerContext channelHandlerContext;

    /**
     * Created fresh for each send; the I/O thread counts it down while the sending thread waits on
     * it.
     */
    private CountDownLatch countDownLatch;

    private String message = "";

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        super.channelActive(ctx);
        channelHandlerContext = ctx;
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        // Releasing the latch here wakes a waiting sender at once instead of leaving it blocked
        // until its timeout.
        if (countDownLatch != null) {
            countDownLatch.countDown();
        }
        if (channelHandlerContext != null) {
            channelHandlerContext.close();
        }
        ctx.close();
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        channelHandlerContext.close();
        ctx.close();
        LOGGER.error("{} server exception: {}", this.getClass(), cause.getMessage());
    }

    @Override
    public void channelRead0(ChannelHandlerContext ctx, String msg) {
        message = msg;
        countDownLatch.countDown();
        channelHandlerContext.close();
        ctx.close();
    }

    /**
     * Returns empty when no context appears within the polling window, when no reply arrives
     * within timeout milliseconds, or when the thread is interrupted.
     */
    public <I> Optional<I> sendMessage(Serializable toSendMsg, int timeout, Class<? extends I> inboundMessageType) {
        waitCtxInitComplete();
        if (channelHandlerContext == null) {
            LOGGER.error("channelHandlerContext init failed.");
            return Optional.empty();
        }

        return sendAndGet(toSendMsg, timeout, inboundMessageType);
    }

    private <I> Optional<I> sendAndGet(Serializable toSendMsg, int timeout, Class<? extends I> inboundMessageType) {
        // The latch must exist before the write; otherwise a fast reply could reach channelRead0
        // before there is a latch to count down.
        countDownLatch = new CountDownLatch(1);
        checkWritableAndWrite(channelHandlerContext, toSendMsg);
        I msgObj = null;
        try {
            if (countDownLatch.await(timeout, TimeUnit.MILLISECONDS)) {
                msgObj = StringPureUtils.parseObject(message, inboundMessageType);
            } else {
                LOGGER.error("receive return info timeout for msg:[{}]", inboundMessageType);
                return Optional.empty();
            }
        } catch (InterruptedException e) {
            // On interruption the result stays null, so the caller gets an empty Optional; the
            // thread's interrupt flag is restored for the caller to see.
            LOGGER.info("cause interrupted.");
            Thread.currentThread().interrupt();
        } finally {
            channelHandlerContext.close();
        }
        return Optional.ofNullable(msgObj);
    }

    private void waitCtxInitComplete() {
        int retryTime = 0;
        while ((channelHandlerContext == null) && retryTime < RETRY_TIMES) {
            SleepUtils.sleep(RETRY_INTERVAL, TimeUnit.MILLISECONDS);
            retryTime++;
        }
    }

    private void checkWritableAndWrite(ChannelHandlerContext ctx, Serializable request) {
        // If the channel is inactive or not writable, nothing is sent and the caller waits until
        // its timeout or a disconnect.
        if (ctx.channel().isActive() && ctx.channel().isWritable()) {
            ctx.writeAndFlush(request);
        }
    }
}
