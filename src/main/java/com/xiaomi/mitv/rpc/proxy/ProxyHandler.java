/*
 * Makes calls on a generated interface proxy travel to a remote end, and serves calls that arrive
 * from it. A call on the proxy returns a Responder; only when respond or send runs are the method
 * name and arguments encoded with a fresh request id and handed to the TransmitListener on the
 * transport executor. The callback is kept in the pending map under that id with a timer on the
 * TimeoutScheduler. Bytes given to receive are parsed, and each message either completes the
 * matching pending callback or, as a request, is served by calling a public method on the Config
 * with a Replier appended. Timers are only set after start, and stop drops all pending calls.
 */
package com.xiaomi.mitv.rpc.proxy;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.xiaomi.mitv.log.SocialLogger;
import com.xiaomi.mitv.protocol.message.MessageParser;
import com.xiaomi.mitv.protocol.message.RequestBuilder;
import com.xiaomi.mitv.protocol.payload.ArgsPayload;
import com.xiaomi.mitv.protocol.payload.BinaryPayload;
import com.xiaomi.mitv.protocol.payload.PayloadBase;
import com.xiaomi.mitv.rpc.Callback2;
import com.xiaomi.mitv.rpc.Config;
import com.xiaomi.mitv.rpc.ReplyHandle;
import com.xiaomi.mitv.rpc.Responder;
import com.xiaomi.mitv.rpc.Result;
import com.xiaomi.mitv.rpc.TargetProvider;
import com.xiaomi.mitv.task.SocialTask;
import com.xiaomi.mitv.task.TaskManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

final class ProxyHandler<T> extends RemoteProxy<T> {

    // Transmit delegate
    private TransmitListener listener;

    // timeout Scheduler
    private TimeoutScheduler scheduler;

    // record the sent request
    private ConcurrentHashMap<String, CallbackWrapper> pending;

    // config
    private Config config;

    // target provider
    private TargetProvider targetProvider;

    // default reply timeout in seconds
    private int timeout = DEFAULT_TIMEOUT;

    // transport executor
    private TaskManager transport;

    // proxy target
    private T target;

    /**
     * Construct a proxy handler that handle a subject.
     */
    ProxyHandler(long timeout, Class<T> subject, TransmitListener listener) {
        // Proxy.newProxyInstance accepts only interfaces, so these checks fail at construction
        // rather than at the first call.
        if (subject == null) {
            throw new IllegalArgumentException(" subject should be not null");
        }

        if (!subject.isInterface()) {
            throw new IllegalArgumentException(subject + " is not an interface");
        }
        // Every call on the returned proxy is answered with a MethodCall, so the interface's
        // methods must declare a return type that a Responder can be cast to, such as Responder
        // itself.
        this.target = (T) newProxy(subject, new MethodInterceptor());
        this.listener = listener;
        // The constructor's timeout goes only to the static TimeoutConfig, which all proxies
        // share; per-call timers use the timeout field, 60 seconds unless a caller passes its own.
        TimeoutConfig.setTimeout(timeout);
        this.scheduler = new TimeoutScheduler();
        this.pending = new ConcurrentHashMap<String, CallbackWrapper>();
        // All sends, dispatches, replies and open or close notices run as tasks on this executor.
        this.transport = TaskManager.createDefault();
    }

    void setConfig(Config config) {
        this.config = config;
    }

    void setTargetProvider(TargetProvider targetProvider) {
        this.targetProvider = targetProvider;
    }

    /**
     * onClose is queued before the executor shuts down; pending callbacks are dropped without
     * being notified, and scheduler.stop has already removed their timers.
     */
    @Override
    public void stop() {
        if (listener != null) {
            transport.submit(new SocialTask() {
                @Override
                public void execute() {
                    listener.onClose();
                }
            });
        }
        scheduler.stop();
        transport.shutdown();
        pending.clear();
    }

    /**
     * The scheduler starts first, so any call made after start gets its timer; calls made before
     * start are sent with no timeout.
     */
    @Override
    public void start() {
        scheduler.start();
        if (listener != null) {
            transport.submit(new SocialTask() {
                @Override
                public void execute() {
                    listener.onOpen();
                }
            });
        }
    }

    /**
     * Parsing and dispatch run on the transport executor, so receive returns at once.
     */
    @Override
    public void receive(final Object target, final byte[] data) {
        transport.submit(new SocialTask() {
            @Override
            public void execute() {
                dispatch(target, data);
            }
        });
    }

    @Override
    public T getProxy() {
        return target;
    }

    /**
     * The payload's type field serves as the request id, both for incoming requests and for
     * replies to our own calls.
     */
    private void dispatch(Object target, byte[] data) {
        Result<? extends PayloadBase> result = MessageParser.parse(data);
        PayloadBase message = result.getData();

        if (message == null) {
            SocialLogger.debug("message is null,error % ", result.getMessage());
            return;
        }

        String requestId = message.getType();
        SocialLogger.debug("parse request id is : %s", requestId);

        if (requestId == null) {
            return;
        }

        // prevent timeout.
        cancelTimeout(getPending(requestId));

        // Whatever the message type, a matching pending callback has already lost its timer, so
        // after the first part of a multi-part reply no timeout remains for the later parts.
        if (message instanceof ArgsPayload) {

            // A request that failed to parse is dropped and no reply is sent back.
            int code = result.getCode();
            if (code != 0) {
                SocialLogger.debug("parse req failed : %s", result.getMessage());
                return;
            }

            // Without a Config this side serves no requests and answers nothing.
            if (config == null) {
                SocialLogger.debug("request not enabled");
                return;
            }

            invokeMethod(target, (ArgsPayload) message);

        } else if (message instanceof BinaryPayload) {

            // on failure or on the final part the pending entry is removed
            if (result.getCode() != 0) {
                // error
                CallbackWrapper callback = removePending(requestId);
                // removePending returns null for an unknown or timed-out id; notifyFailure then
                // only logs.
                notifyFailure(callback, result.getCode(), result.getMessage());
            } else {
                // finish or continue
                BinaryPayload payload = ((BinaryPayload) message);
                SocialLogger.debug("response finish %s", payload.isFinished());
                // Only the finished part removes the entry, so the callback's onSuccess may fire
                // several times for one call, and parts arriving after it find no callback. The
                // content type is passed as onSuccess's first argument.
                if (payload.isFinished()) {
                    CallbackWrapper callback = removePending(requestId);
                    notifySuccess(callback, payload.getContentType(), payload.getData());
                } else {
                    CallbackWrapper callback = getPending(requestId);
                    notifySuccess(callback, payload.getContentType(), payload.getData());
                }
            }
        } else {
            SocialLogger.warn("not support result");
        }
    }

    /**
     * The Config method is looked up by the exact runtime classes of the arguments plus
     * ReplyHandle. For example, args ("a", 5) give types (String, Integer, ReplyHandle), so a
     * method declaring int instead of Integer is not found and the caller gets "not support".
     */
    private void invokeMethod(Object target, ArgsPayload message) {
        final Replier replier = new Replier(message, message.getMethodName(), target);

        // The Replier exists before this check so that even a request without a method name gets
        // an error reply.
        if (message.getMethodName() == null) {
            replier.fail(21104, " invalid request");
            return;
        }

        int oldSize = 0;
        if (message.getArgs() != null) {
            oldSize = message.getArgs().length;
        }
        int size = oldSize + 1;
        Object[] args = new Object[size];
        Class<?>[] types = new Class<?>[size];

        for (int i = 0; i < oldSize; i++) {
            args[i] = (message.getArgs()[i]);
            // A null argument is looked up as Object, so the served method must declare Object at
            // that position.
            types[i] = message.getArgs()[i] != null
                    ? message.getArgs()[i].getClass() : Object.class;
        }
        args[args.length - 1] = replier;
        types[types.length - 1] = ReplyHandle.class;

        try {
            // getMethod finds only public methods, inherited ones included, and matches parameter
            // types exactly with no widening or unboxing.
            Method method = config.getClass().getMethod(message.getMethodName(), types);
            method.setAccessible(true);
            // The served method's return value is discarded.
            method.invoke(config, args);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            replier.fail(21104, "not support");
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            replier.fail(21104, "illegal args");
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            replier.fail(21104, "access failed");
        } catch (InvocationTargetException e) {
            // An exception thrown inside the served method arrives wrapped here and is reported to
            // the caller only as "execute failed".
            e.printStackTrace();
            replier.fail(21104, "execute failed");
        }

    }


    /**
     * The whole send runs later on the transport executor, so respond returns before the request
     * is even encoded.
     */
    private void invokeAsync(final Object target,
                             final String methodName,
                             final Object[] args,
                             final int timeout,
                             Callback2 callback) {

        // A wrapper is made even for a null callback; it is pending and timed like any other, but
        // its notifications do nothing.
        final CallbackWrapper wrapper = new CallbackWrapper(callback);
        transport.submit(new SocialTask() {
            @Override
            public void execute() {
                invokeInternal(target, methodName, args, wrapper, true, timeout);
            }
        });
    }

    /**
     * Send a method call to remote through transmit delegate,and wait the response or timeout if need register.
     *
     * @param target  target
     * @param methodName method name
     * @param args args
     * @param wrapper callback wrapper
     * @param registerTimeout whether to schedule the timeout
     * @param timeout timeout in seconds
     */
    private void invokeInternal(Object target,
                                String methodName,
                                Object[] args,
                                CallbackWrapper wrapper,
                                boolean registerTimeout,
                                int timeout) {
        // Failures found before a request id exists go straight to the wrapper and leave no
        // pending entry or timer.
        if (TextUtils.isEmpty(methodName)) {
            notifyFailure(wrapper, 21103, "method error");
            return;
        }

        // A target passed by the caller takes precedence; the provider is asked only when it is
        // null.
        if (target == null && targetProvider != null) {
            target = targetProvider.get();
        }

        if (target == null) {
            notifyFailure(wrapper, 21103, "no target");
            return;
        }

        // The id is the current time in milliseconds, a colon and a random double in [0,1), so two
        // ids made in the same millisecond differ only by the random part.
        String requestId = RequestIds.newRequestId();
        // registered before sending: the reply may arrive before deliver() returns
        if (wrapper != null) {
            putPending(requestId, wrapper);
            // invokeAsync, the only caller, passes true, so every call with a wrapper gets a
            // timer.
            if (registerTimeout) {
                scheduleTimeout(wrapper, timeout);
            }
        }
        // deliver returns false when no listener is set, which leads to the "send failed" path
        // below.
        boolean sent = deliver(target, RequestBuilder.encodeCallParams(requestId, methodName, args));

        if (wrapper == null) {
            SocialLogger.debug("no callback");
            return;
        }

        if (!sent) {
            // The entry and its timer are both cleared before the failure is reported, so the
            // timeout cannot fail the same wrapper a second time.
            cancelTimeout(removePending(requestId));
            notifyFailure(wrapper, 21103, "send failed");
            return;
        }

        SocialLogger.debug("create request (%s,%s,%s)", requestId, methodName, Arrays.toString(args));

    }

    private boolean deliver(Object target, byte[] data) {
        if (listener == null) {
            SocialLogger.debug("no transmit delegate ");
            return false;
        }
        return listener.transmit(target, data);
    }

    private void putPending(String requestId, CallbackWrapper callback) {
        pending.put(requestId, callback);
    }

    private CallbackWrapper getPending(String requestId) {
        return pending.get(requestId);
    }

    private CallbackWrapper removePending(String requestId) {
        return pending.remove(requestId);
    }

    /**
     * The int product is in milliseconds; for example 60 becomes 60000. It is exact only for
     * timeouts up to 2147483 seconds.
     */
    private void scheduleTimeout(CallbackWrapper callback, int timeout) {
        scheduler.schedule(callback, timeout * 1000);
    }

    /**
     * Null is tolerated because getPending and removePending return null for unknown ids.
     */
    private void cancelTimeout(CallbackWrapper callback) {
        if (callback != null) {
            scheduler.cancel(callback);
        }
    }


    private void notifyFailure(final CallbackWrapper callback, final int code, final String errMessage) {
        SocialLogger.debug("on failed ,callback(%s : %s)", callback != null, callback != null && callback.callback != null);
        if (callback != null) {
            callback.onFailure(code, errMessage);
        }
    }

    private void notifySuccess(final CallbackWrapper callback, final String message, final byte[] data) {
        SocialLogger.debug("on success ,callback(%s : %s)", callback != null, callback != null && callback.callback != null);
        if (callback != null) {
            callback.onSuccess(message, data);
        }
    }

    /**
     * Holds one proxy invocation; each respond or respondDelayed sends a new request with a new
     * id, so one Responder can be sent more than once.
     */
    private class MethodCall implements Responder {

        Method method;
        Object[] args;

        MethodCall(Method method, Object[] args) {
            this.method = method;
            this.args = args;
        }

        @Override
        public void respond(Object target, Callback2 callback) {
            // A null method gives a null name, which invokeInternal reports as "method error".
            String mtd = null;
            if (method != null) {
                mtd = method.getName();
            }

            invokeAsync(target, mtd, args, timeout, callback);
        }

        @Override
        public void respondDelayed(Object target, Callback2 callback, int timeout) {
            String mtd = null;
            if (method != null) {
                mtd = method.getName();
            }

            invokeAsync(target, mtd, args, timeout, callback);
        }

    }

    private class MethodInterceptor implements InvocationHandler {

        /**
         * hashCode, equals and toString on the proxy also reach this handler and become
         * MethodCalls.
         */
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            return createCall(proxy, method, args);
        }

        public Responder createCall(Object proxy, Method method, Object[] args) throws Throwable {
            return new MethodCall(method, args);
        }
    }


    /**
     * Serves both as the value in the pending map and as the scheduler's timeout token; the
     * scheduler cancels by object identity, so the same wrapper must be passed to schedule and
     * cancel.
     */
    private class CallbackWrapper implements TimeoutScheduler.TimeoutTask {

        private Callback2 callback;

        public CallbackWrapper(Callback2 callback) {
            this.callback = callback;
        }

        @Override
        public void onTimeout() {
            // The wrapper does not know its request id, so it removes itself by value; a reply
            // arriving later finds no callback.
            pending.values().remove(this);
            onFailure(21102, "time out");
        }

        public void onSuccess(final String requestId, final byte[] data) {
            if (this.callback == null) {
                return;
            }

            // The user callback runs on the main thread on both branches: it is posted to
            // mainHandler from other threads and called directly on the main thread.
            if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(requestId, data);
                    }
                });
            } else {
                callback.onSuccess(requestId, data);
            }
        }

        public void onFailure(final int code, final String errMessage) {
            if (this.callback == null) {
                return;
            }

            if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(code, errMessage);
                    }
                });
            } else {
                callback.onFailure(code, errMessage);
            }
        }
    }

    /**
     * Generates request ids.
     */
    private static class RequestIds {

        static Random random = new Random();

        static String newRequestId() {
            return System.currentTimeMillis() + ":" + random.nextDouble();
        }
    }

    private static Object newProxy(Class<?> subject, InvocationHandler mInterceptor) {
        // The proxy implements only the given interface and is defined in that interface's class
        // loader.
        return Proxy.newProxyInstance(subject.getClassLoader(), new Class[]{subject}, mInterceptor);
    }

    private class Replier implements ReplyHandle {

        ArgsPayload message;
        String methodName;
        Object target;

        public Replier(ArgsPayload message, String methodName, Object target) {
            this.message = message;
            this.methodName = methodName;
            this.target = target;
        }

        /**
         * When the request's code is 1 or more, the error goes out through encodeCallBody with
         * code and message; otherwise encodeError is used and the message text is not passed.
         */
        public void fail(int code, String message) {
            if (this.supportsErrorCode()) {
                // The request's type, which is its id, is echoed so the caller can match the reply
                // to its pending entry.
                sendReply(target, RequestBuilder.encodeCallBody(methodName, code, message, this.message.getType()));
            } else {
                sendReply(target, RequestBuilder.encodeError(code, methodName, this.message.getType()));
            }
        }

        private boolean supportsErrorCode() {
            return this.message.getCode() >= 1;
        }

        /**
         * Replies are queued on the transport, and whether they were sent is not checked.
         */
        private void sendReply(final Object target, final byte[] data) {
            transport.submit(new SocialTask() {
                @Override
                public void execute() {
                    deliver(target, data);
                }
            });
        }
    }

    /**
     * One handler shared by all instances, created when the class loads; it posts callbacks to the
     * main looper.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    private static final int DEFAULT_TIMEOUT = 60;

}
