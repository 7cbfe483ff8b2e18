package com.xiaomi.mitv.rpc.proxy;

import com.xiaomi.mitv.rpc.Config;
import com.xiaomi.mitv.rpc.ManagedProxy;
import com.xiaomi.mitv.rpc.TargetProvider;

/**
 * Produce the interface proxy.</br>
 * make some remote calls appear to be locally callable.
 *
 */
public abstract class RemoteProxy<T> implements ManagedProxy<T> {

    /**
     * Transmit data to the remote end.
     * <br/>
     * listener should implement the transfer protocol.
     */
    public interface TransmitListener {

        /**
         * Called when open this session.
         */
        void onOpen();

        /**
         * Called when transmit message to remote end.
         *
         * @param target target of the message,may be null
         * @param message message
         * @return true if successful transmit,otherwise false.
         */
        boolean transmit(Object target, byte[] message);


        /**
         * Called when close this session.
         */
        void onClose();
    }

    /**
     * Build a Remote proxy.
     */
    public static final class Builder {

        private Config config;
        private TargetProvider targetProvider;
        /**
         * Zero unless set; it is only copied into the static TimeoutConfig.
         */
        private long timeout;
        private TransmitListener listener;

        /**
         * Build a remote proxy.
         * @param timeout value stored in {@link TimeoutConfig}
         * @param listener a listener that can received and send message to the remote
         */
        public Builder(long timeout, TransmitListener listener) {
            this.timeout = timeout;
            this.listener = listener;
        }

        /**
         * Set a request config for processing a request.
         */
        public Builder setConfig(Config config) {
            // Null means incoming requests are dropped; outgoing calls still work.
            this.config = config;
            return this;
        }

        /**
         * Set a target provider for getting target for a request if not set the target.
         */
        public Builder setTargetProvider(TargetProvider targetProvider) {
            // Asked on each call whose target is null. Without it, such calls fail with 21103.
            this.targetProvider = targetProvider;
            return this;
        }

        /**
         * Create a proxy for the given interface.
         */
        public <T> RemoteProxy<T> build(Class<T> subject) {
            // Throws IllegalArgumentException when subject is null or not an interface. Each build
            // gets its own pending map, scheduler and executor. Timeouts fire only after start().
            ProxyHandler<T> handler = new ProxyHandler<T>(timeout, subject, listener);
            handler.setConfig(config);
            handler.setTargetProvider(targetProvider);
            return handler;
        }
    }

    /**
     * Handle a message received from the remote end.
     */
    public abstract void receive(Object target, byte[] data);
}
