/*
 * Sets up the front of each new channel's Netty pipeline. If a shared SSL context can be loaded,
 * it adds an SslHandler, then SSLCheckHandler, then whatever the subclass adds in
 * initChannelHandler. It also gives subclasses the encoder, frame size and class resolver they
 * pass to ObjectDecoder.
 */
package com.huawei.raft.handler;

import com.huawei.aamonitor.server.config.LocalConfigs;
import com.huawei.controller.dr.core.raft.bean.DataOperation;
import com.huawei.controller.dr.core.raft.bean.message.RaftRequest;
import com.huawei.raft.bean.etcdbean.EtcdNode;
import com.huawei.raft.bean.message.BaseMsg;
import com.huawei.raft.bean.message.LeaderInfo;
import com.huawei.raft.bean.message.request.DataLog;
import com.huawei.raft.bean.message.request.HeartbeatRequest;
import com.huawei.raft.bean.message.request.VoteRequest;
import com.huawei.raft.server.core.dao.impl.TreeContent;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.serialization.ClassResolver;
import io.netty.handler.codec.serialization.ObjectEncoder;
import io.netty.handler.ssl.SslHandler;

import java.util.ArrayList;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

public abstract class AbstractSSLSocketInitializer extends ChannelInitializer<SocketChannel> {

    /**
     * One instance goes into every pipeline; Netty marks ObjectEncoder as sharable because it
     * keeps no per-channel state.
     */
    protected static final ObjectEncoder OBJECT_ENCODER = new ObjectEncoder();

    // ObjectDecoder 的帧上限（Netty 的默认值），足以承载本项目的消息
    protected static final int MAX_OBJECT_SIZE = 1048576;

    // ObjectDecoder 只解出本项目的消息类及其字段的类
    private static final Map<String, Class<?>> MESSAGE_CLASSES = Stream.<Class<?>>of(BaseMsg.class,
            HeartbeatRequest.class, DataLog.class, VoteRequest.class, RaftRequest.class, LeaderInfo.class,
            TreeContent.class, DataOperation.class, Enum.class, EtcdNode.class, ArrayList.class, Integer.class,
            Number.class).collect(Collectors.toMap(Class::getName, Function.identity()));

    // 其他类抛 SecurityException 而非 ClassNotFoundException：后者会让 ObjectDecoder 退回到不受限的类加载
    protected static final ClassResolver MESSAGE_CLASS_RESOLVER = className -> Optional.ofNullable(
            MESSAGE_CLASSES.get(className)).orElseThrow(
                () -> new SecurityException("class not allowed: " + className));

    // 引擎是否以客户端模式工作
    private final boolean useClientMode;

    /**
     * Defaults to client mode; both server initializers call the boolean constructor with false
     * instead.
     */
    public AbstractSSLSocketInitializer() {
        this(true);
    }

    public AbstractSSLSocketInitializer(boolean useClientMode) {
        this.useClientMode = useClientMode;
    }

    @Override
    protected void initChannel(SocketChannel socketChannel) {
        // Runs first, so TLS sits nearest the socket and every later handler sees decrypted bytes;
        // with no context loaded, the channel gets no SslHandler at all.
        loadSSLEngine().ifPresent(engine -> socketChannel.pipeline().addLast(new SslHandler(engine)));
        socketChannel.pipeline().addLast(new SSLCheckHandler());
        initChannelHandler(socketChannel);
    }

    /**
     * Runs after the TLS and check handlers are in place, so handlers added here come after them
     * in the pipeline.
     */
    protected abstract void initChannelHandler(SocketChannel socketChannel);

    /**
     * Builds a fresh engine for each channel from the one shared context, because an SSLEngine
     * holds the state of a single connection.
     */
    private Optional<SSLEngine> loadSSLEngine() {
        loadSSLContext();
        if (sslContext != null) {
            SSLEngine engine = sslContext.createSSLEngine();
            // Protocols and ciphers come from comma-separated config; a value "a,b" gives two
            // entries, and split does not trim spaces.
            engine.setEnabledProtocols(LocalConfigs.getEtcdProtocols().split(","));
            engine.setEnabledCipherSuites(LocalConfigs.getSslCiphers().split(","));

            // 设置为需要客户端认证
            engine.setNeedClientAuth(true);
            // In JSSE, the need-client-auth flag only has effect when the engine runs in server
            // mode.
            engine.setUseClientMode(useClientMode);
            return Optional.of(engine);
        }
        return Optional.empty();
    }

    /**
     * Static, so all initializer instances and subclasses share it; once set, nothing here resets
     * it.
     */
    private static SSLContext sslContext;

    /**
     * Synchronized so that channels set up at the same time never load the context twice. It makes
     * up to three attempts in a row with no delay; if all return null, the field stays null and
     * the next channel tries again.
     */
    private static synchronized void loadSSLContext() {
        if (sslContext == null) {
            for (int i = 0; i < 3; i++) {
                sslContext = LocalConfigs.etcdSSLContext();
                if (sslContext != null) {
                    return;
                }
            }
        }
    }
}
