/*
 * Builds RemoteProxy instances for a requested interface that talk to remote peers over a
 * UdtConnector channel. Each call to request makes a fresh ChannelAdapter and proxy and wires them
 * both ways. The proxy sends through the adapter, and messages that the channel receives are
 * handed to the proxy's receive. The transport, target provider and config fields are passed along
 * as they stand, while the timeout and retry count come from the constructor.
 */
package com.xiaomi.mitv.net;

import com.xiaomi.mitv.rpc.Config;
import com.xiaomi.mitv.rpc.ManagedProxy;
import com.xiaomi.mitv.rpc.TargetProvider;
import com.xiaomi.mitv.rpc.proxy.RemoteProxy;
import com.xiaomi.mitv.net.udt.UdtClient;
import com.xiaomi.mitv.net.udt.UdtConnListener;
import com.xiaomi.mitv.net.udt.UdtMessageListener;
import com.xiaomi.mitv.net.udt.bridge.UdtConnector;
import com.xiaomi.mitv.log.SocialLogger;

public class RemoteClient {
    private UdtConnListener transport;//远程连接
    private TargetProvider responseHandler;
    private Config requestBuilder;
    private long timeout;
    private int retryCount;//重试次数

    public RemoteClient(long timeout, int retryCount) {
        this.timeout = timeout;
        this.retryCount = retryCount;
    }

    public <T> ManagedProxy<T> request(Class<T> tClass) {
        // A new adapter, and so a new channel, is created for every proxy; none is shared between
        // proxies.
        ChannelAdapter adapter = new ChannelAdapter(transport, retryCount);//通道适配器
        RemoteProxy proxy = new RemoteProxy.Builder(timeout, adapter).setTargetProvider(responseHandler).setConfig(requestBuilder).build(tClass);//创建远程请求代理
        //请求代理作为监听器传给通道适配器，通道收到数据后交给请求代理
        adapter.setListener(proxy);
        // The adapter's listener is set before the proxy is returned, so callers only get a proxy
        // that is already wired to receive replies.
        return proxy;
    }

    //通道适配器
    private static final class ChannelAdapter implements RemoteProxy.TransmitListener {
        private RemoteProxy listener;
        private UdtConnector channel;

        public ChannelAdapter(UdtConnListener transport, int retryCount) {
            //当收到消息之后，将消息交给请求代理
            UdtMessageListener messageListener = new UdtMessageListener() {
                @Override
                public void onMessage(UdtClient client, byte[] data, int localAppId) {
                    SocialLogger.debug(" on data receive from remote( %s ) => localApp( %s )", client.appId, localAppId);
                    // listener is filled in by setListener after the channel is built, so incoming
                    // data reaches the proxy only once request has wired it.
                    listener.receive(client, data);
                }
            };
            channel = new UdtConnector(messageListener, transport, retryCount);
        }

        @Override
        public boolean transmit(Object target, byte[] message) {
            SocialLogger.debug("send message to %s", target);
            // Only UdtClient targets can be sent; any other target returns false without sending
            // anything.
            if (target instanceof UdtClient) {
                return channel.send((UdtClient) target, message);
            } else
                return false;
        }

        @Override
        public void onOpen() {
            //ignore.
        }

        @Override
        public void onClose() {
            // When onClose is called, the adapter closes its UdtConnector, which ends both sending
            // and receiving for this proxy.
            channel.close();//关闭通道
        }

        public void setListener(RemoteProxy listener) {
            this.listener = listener;
        }
    }
}
