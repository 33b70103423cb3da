package com.huawei.raft.handler;

import com.huawei.aamonitor.server.config.LocalConfigs;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.serialization.ObjectEncoder;
import io.netty.handler.ssl.SslHandler;

import java.util.Optional;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

public abstract class AbstractSSLSocketInitializer extends ChannelInitializer<SocketChannel> {

    protected static final ObjectEncoder OBJECT_ENCODER = new ObjectEncoder();

    // 引擎是否以客户端模式工作
    private final boolean useClientMode;

    public AbstractSSLSocketInitializer() {
        this(true);
    }

    public AbstractSSLSocketInitializer(boolean useClientMode) {
        this.useClientMode = useClientMode;
    }

    @Override
    protected void initChannel(SocketChannel socketChannel) {
        loadSSLEngine().ifPresent(engine -> socketChannel.pipeline().addLast(new SslHandler(engine)));
        socketChannel.pipeline().addLast(new SSLCheckHandler());
        initChannelHandler(socketChannel);
    }

    protected abstract void initChannelHandler(SocketChannel socketChannel);

    private Optional<SSLEngine> loadSSLEngine() {
        loadSSLContext();
        if (sslContext != null) {
            SSLEngine engine = sslContext.createSSLEngine();
            engine.setEnabledProtocols(LocalConfigs.getEtcdProtocols().split(","));
            engine.setEnabledCipherSuites(LocalConfigs.getSslCiphers().split(","));

            // 设置为需要客户端认证
            engine.setNeedClientAuth(true);
            engine.setUseClientMode(useClientMode);
            return Optional.of(engine);
        }
        return Optional.empty();
    }

    private static SSLContext sslContext;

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
