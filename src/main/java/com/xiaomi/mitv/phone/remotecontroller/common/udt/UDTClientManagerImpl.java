/*
 * Keeps track of UDT control and data connections made through a TransmitManager, sends bytes over
 * them, and runs a request and reply exchange on top of them. onActivityCreate has to run first:
 * it creates the thread pool that nearly every other method queues work on, and it queues the
 * creation of mTransmitManager on that pool. Pending requests added by addRequest are TimeCallBack
 * records in mRequestCallBackMap. Each one is ended by exactly one of a control reply, a
 * reassembled data-channel message, cancelInvoker, removeCallback, or a CHECK_TIME_OUT message on
 * mTimeoutHandler. Incoming control requests are instead dispatched by reflection to
 * UDTClientListener methods. Results and progress reach callers through mCallBackHandler.
 */
package com.xiaomi.mitv.phone.remotecontroller.common.udt;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.evlerio.airkan.common.aidl.ParcelDeviceData;
import com.xiaomi.milink.udt.api.DiscoverManager;
import com.xiaomi.milink.udt.api.TransmitManager;
import com.xiaomi.milink.udt.api.UdtConnection;
import com.xiaomi.mitv.socialtv.common.thread.PoolTask;
import com.xiaomi.mitv.socialtv.common.thread.ThreadPoolManager;
import com.xiaomi.mitv.socialtv.common.udt.channel.BytePayload;
import com.xiaomi.mitv.socialtv.common.udt.channel.RequestMessage;
import com.xiaomi.mitv.socialtv.common.udt.channel.UdtMessage;
import com.xiaomi.mitv.socialtv.common.udt.channel.serial.ControlMessage;
import com.xiaomi.mitv.socialtv.common.udt.channel.serial.MethodMessage;
import com.xiaomi.mitv.socialtv.common.udt.channel.serial.ProgressMessage;
import com.xiaomi.mitv.socialtv.common.util.TypeConverter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the TransmitManager listener. Connection reports update the two lists, and received
 * bytes are parsed into UdtMessage objects and routed to pending callbacks.
 */
public class UDTClientManagerImpl implements TransmitManager.TransmitListener {
    private static final String TAG = "UDTClientManagerImpl";
    private Context mContext;
    private TransmitManager mTransmitManager;
    private DiscoverManager mDiscoverManager;

    /**
     * Holds connections reported by onConnectionCreated. Each list is also the lock guarding its
     * own changes.
     */
    private List<UdtConnection> mCtrlUDTClientLists;
    private List<UdtConnection> mDataUDTClientLists;

    /**
     * Made during construction, so it is bound to the Looper of the thread that constructs this
     * object. It is the fallback callback handler.
     */
    private Handler mMainThreadHandler = new Handler();
    /**
     * Every onSuccess, onProgressUpdate and reply onFailed is posted here. The timeout failure is
     * the one exception.
     */
    private Handler mCallBackHandler = null;
    /**
     * Keyed by the pool task id. Replies are looked up by the request id they carry, so the two
     * ids must be equal for a reply to find its record. The map is concurrent because pool
     * threads, the timeout handler and caller threads all change it.
     */
    private ConcurrentHashMap<String, TimeCallBack> mRequestCallBackMap = new ConcurrentHashMap<String, TimeCallBack>();
    private ThreadPoolManager mThreadPoolManager;
    private UDTClientListener mUdtClientListener;
    private UdtConnectListener mUdtConnectListener;
    /**
     * Holds the pages of one data-channel message while it is assembled, stored at index pageNo -
     * 1. Only one assembly exists at a time, because each page 1 replaces the array.
     */
    private UdtMessage[] mReceviedDataUDTMessages;

    public UDTClientManagerImpl(Context context) {
        // A null handler makes callbacks run on mMainThreadHandler.
        this(context, null);
    }

    public UDTClientManagerImpl(Context context, Handler handler) {
        mContext = context;

        mUdtClientListener = new UDTClientListener();
        mCtrlUDTClientLists = new ArrayList<UdtConnection>();
        mDataUDTClientLists = new ArrayList<UdtConnection>();

        if (handler == null) {
            mCallBackHandler = mMainThreadHandler;
        } else {
            mCallBackHandler = handler;
        }

    }

    /**
     * Queues a single connect of one channel kind on the pool. The connection only enters a list
     * later, when TransmitManager reports it through onConnectionCreated. Needs mThreadPoolManager
     * from onActivityCreate.
     */
    public void createConnections(final int mi, boolean ctrl) {
        final boolean isCtrl = ctrl;
        final int ip = mi;
        mThreadPoolManager.addTask(new PoolTask(
                "createConnections for single") {

            @Override
            public String call() throws Exception {
                // Uses the same fixed numbers as the other createConnections overload, so both
                // reach the same endpoint on the peer.
                UdtConnection dstClient = new UdtConnection(ip,
                        6093, 1025);
                mTransmitManager.connect(dstClient, isCtrl);
                return "create connecttion(" + isCtrl + "," + ip + ") task is over";
            }
        });
    }

    /**
     * Connects the control channel and then the data channel to the same peer, inside one pool
     * task.
     */
    public void createConnections(final int mi) {
        final int ip = mi;
        mThreadPoolManager.addTask(new PoolTask(
                "createConnections for all") {

            @Override
            public String call() throws Exception {
                UdtConnection dstClient = new UdtConnection(ip,
                        6093, 1025);
                mTransmitManager.connect(dstClient, true);
                mTransmitManager.connect(dstClient, false);
                return "create connecttion for all task is over";
            }
        });
    }

    /**
     * Runs removeAllConnecttion on the pool, so the lists still hold their entries when this call
     * returns.
     */
    public void removeCurrentConnections() {
        mThreadPoolManager.addTask(new PoolTask(
                "removeCurrentConnections") {

            @Override
            public String call() throws Exception {
                removeAllConnecttion();
                return "remove current connecttion task is over";
            }
        });
    }


    /**
     * Each list is locked only while it is handled, control first and then data. TransmitManager
     * is told to disconnect every non-null entry before the list is emptied.
     */
    private void removeAllConnecttion() {
        synchronized (mCtrlUDTClientLists) {
            Log.i(TAG, "removeCurrentConnections called ,remove ctrl list size: " + mCtrlUDTClientLists.size() +
                    ",data list size: " + mDataUDTClientLists.size());
            for (UdtConnection client : mCtrlUDTClientLists) {
                if (client != null) {
                    mTransmitManager.disconnect(client, true);
                }
            }
            // The list is cleared here, without waiting for onConnectionRemoved. Later removal
            // reports then find no match and only log.
            mCtrlUDTClientLists.clear();
        }
        synchronized (mDataUDTClientLists) {
            for (UdtConnection client : mDataUDTClientLists) {
                if (client != null) {
                    mTransmitManager.disconnect(client, false);
                }
            }
            mDataUDTClientLists.clear();
        }
    }

    /**
     * Disconnects just the given connection and leaves both lists alone. Its entry is removed only
     * when onConnectionRemoved reports it.
     */
    public void removeConnections(final UdtConnection client, final boolean isctrl) {
        mThreadPoolManager.addTask(new PoolTask(
                "removeConnections") {

            @Override
            public String call() throws Exception {

                synchronized (mDataUDTClientLists) {
                    mTransmitManager.disconnect(client, isctrl);
                }

                return "remove removeCurrentDataConnections task is over";
            }
        });
    }

    /**
     * Same as the data half of removeAllConnecttion, but run asynchronously on the pool.
     */
    public void removeCurrentDataConnections() {
        mThreadPoolManager.addTask(new PoolTask(
                "removeCurrentDataConnections") {

            @Override
            public String call() throws Exception {

                synchronized (mDataUDTClientLists) {
                    Log.i(TAG, "removeCurrentDataConnections called ,remove data list size: " + mDataUDTClientLists.size());
                    for (UdtConnection client : mDataUDTClientLists) {
                        if (client != null) {
                            mTransmitManager.disconnect(client, false);
                        }
                    }
                    mDataUDTClientLists.clear();
                }
                return "remove removeCurrentDataConnections task is over";
            }
        });
    }


    /**
     * Same as the control half of removeAllConnecttion, run on the pool.
     */
    public void removeCurrentCtrlConnections() {
        mThreadPoolManager.addTask(new PoolTask(
                "removeCurrentCtrlConnections") {

            @Override
            public String call() throws Exception {
                synchronized (mCtrlUDTClientLists) {
                    Log.i(TAG, "removeCurrentCtrlConnections called ,remove ctrl list size: " + mCtrlUDTClientLists.size());
                    for (UdtConnection client : mCtrlUDTClientLists) {
                        if (client != null) {
                            mTransmitManager.disconnect(client, true);
                        }
                    }
                    mCtrlUDTClientLists.clear();
                }
                return "remove removeCurrentCtrlConnections task is over";
            }
        });

    }


    /**
     * The pool is started before the TransmitManager task is queued, so the task has a thread to
     * run on. mTransmitManager stays null until that task has run, and connection and receive
     * callbacks can only start after its start().
     */
    public void onActivityCreate() {
        mThreadPoolManager = new ThreadPoolManager();
        mThreadPoolManager.start();

        mThreadPoolManager.addTask(new PoolTask(
                "open TransmitManager") {

            @Override
            public String call() throws Exception {
                mTransmitManager = new TransmitManager(new UdtConnection(1025), mContext, UDTClientManagerImpl.this);
                mTransmitManager.start();
                return "open transmitmanage task";
            }
        });
    }

    /**
     * Drops pending callbacks and both lists without disconnecting anything, then stops the
     * transmit manager and the pool. Timeout messages still queued find no map entry when they
     * fire, so they only log.
     */
    public void onActivityDestroy() {
        Log.e(TAG, "onActivityDestroy");
        mRequestCallBackMap.clear();
        synchronized (mDataUDTClientLists) {
            mDataUDTClientLists.clear();
        }
        synchronized (mCtrlUDTClientLists) {
            mCtrlUDTClientLists.clear();
        }
        if (mTransmitManager != null) {
            mTransmitManager.stop();
        }
        if (mThreadPoolManager != null) {
            mThreadPoolManager.stop();
        }
    }

    /**
     * Takes the record out of the map so a late reply finds nothing. callBack is nulled for code
     * that already holds the record, such as the progress runnable from onRecvDataByTCP, which
     * checks it. removeMessages matches the queued timeout by the identity of the record object,
     * and the pool task with the same id is then cancelled.
     */
    public void cancelInvoker(final String taskId) {
        if (taskId != null) {
            Log.i(TAG, "cancelInvoker success,taskid :" + taskId);
            TimeCallBack timeCallBack = mRequestCallBackMap.remove(taskId);
            if (timeCallBack != null) {
                timeCallBack.result = UDTResult.CANCEL;
                timeCallBack.callBack = null;
                mTimeoutHandler.removeMessages(CHECK_TIME_OUT, timeCallBack);
            }

            mThreadPoolManager.cancelTask(taskId);
        } else {
            Log.i(TAG, "cancel invoker failed,taskid is null");
        }
    }

    /**
     * Works like cancelInvoker but leaves the pool task running. Its reply, if any, finds no
     * record and is dropped.
     */
    public void removeCallback(final String taskId) {
        if (taskId != null) {
            Log.i(TAG, "removeCallback success taskid:" + taskId);

            TimeCallBack timeCallBack = mRequestCallBackMap.remove(taskId);
            if (timeCallBack != null) {
                timeCallBack.result = UDTResult.REMOVE;
                timeCallBack.callBack = null;
                mTimeoutHandler.removeMessages(CHECK_TIME_OUT, timeCallBack);
            }

        } else {
            Log.i(TAG, "removeCallback failed,taskid is null");
        }

    }

    /**
     * Returns the live list that this class changes under its own lock, not a snapshot.
     */
    public List<UdtConnection> getConnectCtrlUdtClients() {
        return mCtrlUDTClientLists;
    }

    public List<UdtConnection> getConnectDataUdtClients() {
        return mDataUDTClientLists;
    }

    public void setUdtConnectLister(UdtConnectListener listener) {
        mUdtConnectListener = listener;
    }

    /**
     * Sends the same bytes to every connected control peer on the caller's thread. With no
     * connections it only logs.
     */
    public void sendCtrlByTCP(final byte[] data) {

        if (mCtrlUDTClientLists.size() == 0) {
            Log.i(TAG, "no connected ctrl UDTClient");
        } else {
            Log.i(TAG, "send ctrl data for " + mCtrlUDTClientLists.size() + " clients");
            for (UdtConnection client : mCtrlUDTClientLists) {
                if (client != null) {
                    mTransmitManager.sendControl(client, data);
                }
            }
        }
    }

    /**
     * The data-channel counterpart of sendCtrlByTCP, with the same empty-list behaviour.
     */
    public void sendDataByTCP(final byte[] data) {

        if (mDataUDTClientLists.size() == 0) {
            Log.i(TAG, "no connected data UDTClient");
        } else {
            Log.i(TAG, "send data data for " + mDataUDTClientLists.size() + " clients");
            for (UdtConnection client : mDataUDTClientLists) {
                if (client != null) {
                    mTransmitManager.sendData(client, data);
                }
            }
        }

    }

    /**
     * The record is stored before the task is queued, so a reply that comes back quickly already
     * finds it. With timeout 5000, a CHECK_TIME_OUT message fires 5000 ms later unless a reply,
     * cancel or removal deletes it first. A timeout of zero or less never times out.
     */
    protected void addRequest(final PoolTask task, final UDTCallBack callBack, final int timeout) {
        if (task == null) {
            Log.i(TAG, "add request task failed,task is null");
            return;
        }

        TimeCallBack timeCallBack = new TimeCallBack(timeout, callBack, task.getId());
        mRequestCallBackMap.put(task.getId(), timeCallBack);
        mThreadPoolManager.addTask(task);
        Log.d(TAG, "add request(" + task.getId() + ") with timeout,time:" + timeout);

        //timeout 处理
        if (timeout > 0) {
            // Message.obj carries the record so that removeMessages(CHECK_TIME_OUT, record) can
            // drop this request's timer without touching any other.
            Message msg = Message.obtain();
            msg.obj = timeCallBack;
            msg.what = CHECK_TIME_OUT;
            mTimeoutHandler.sendMessageDelayed(msg, timeout);
        }

    }

    /**
     * This object receives incoming control requests through reflective calls in onRecvCtrlByTCP.
     */
    protected UDTClientListener getClientListener() {
        return mUdtClientListener;
    }


    /**
     * Two connections match only when both are non-null and their session, channel and peer ids
     * are all equal. Object identity plays no part.
     */
    private boolean isMatch(UdtConnection client, UdtConnection item) {
        boolean isMatch = (item != null && client != null) && (client.getSessionId() == item.getSessionId());

        isMatch = isMatch && (client.getChannelId() == item.getChannelId())
                && (client.getPeerId() == item.getPeerId());

        return isMatch;
    }


    /**
     * Called with the list's lock held. A connection is skipped when an equal one by isMatch is
     * already present, so a repeated creation report does not duplicate an entry.
     */
    private void addUDTClient(List<UdtConnection> clientList, UdtConnection client) {
        if (client == null) {
            Log.i(TAG, "udtclien is null ,not add");
            return;
        }

        if (clientList.size() == 0) {//当list为空直接添加
            clientList.add(client);
            Log.i(TAG, "add udtclien(id: " + client.getSessionId() + ",ip:" + client.getChannelId() + ",port :" + client.getPeerId() + ")");
            return;
        }

        boolean isContain = false;
        for (UdtConnection item : clientList) {
            boolean isMatch = isMatch(item, client);
            if (isMatch) {
                isContain = true;
                break;
            }
        }

        if (!isContain) {
            Log.i(TAG, "add udtclien(id: " + client.getSessionId() + ",ip:" + client.getChannelId() + ",port :" + client.getPeerId() + ")");
            clientList.add(client);
        } else {
            Log.i(TAG, "udtclien has contain ,not add");
        }

    }

    /**
     * Walks the list by index, removes only the first match, and stops right away. This avoids
     * changing the list while iterating over it.
     */
    private void removeUDTClient(List<UdtConnection> clientList, UdtConnection client) {
        if (client == null) {
            Log.i(TAG, "udtclien is null ,not remove");
            return;
        }

        if (clientList.size() == 0) {
            Log.i(TAG, "ctrl udt client is null ,need not remove");
            return;
        }

        boolean isFind = false;
        for (int i = 0; i < clientList.size(); i++) {
            UdtConnection item = clientList.get(i);
            boolean isMatch = (item != null) && isMatch(item, client);
            if (isMatch) {
                isFind = true;
                clientList.remove(i);
                break;
            }
        }

        if (isFind) {
            Log.i(TAG, "find udt in list and remove it");
        } else {
            Log.i(TAG, "not find udt in list and need not remove in list");
        }

    }

    /**
     * The listener is told after the lock is released. It is called with connected set to true
     * even when addUDTClient skipped a duplicate.
     */
    private void addUdtClient(UdtConnection client, boolean isctrl) {

        if (isctrl) {
            synchronized (mCtrlUDTClientLists) {
                addUDTClient(mCtrlUDTClientLists, client);
            }
        } else {
            synchronized (mDataUDTClientLists) {
                addUDTClient(mDataUDTClientLists, client);
            }
        }
        if (mUdtConnectListener != null) {
            mUdtConnectListener.onStatusChanged(isctrl, true, client.getChannelId());
        }


    }

    /**
     * The listener is notified with connected set to false even if no matching entry was found.
     */
    private void removeUdtClient(UdtConnection client, boolean isctrl) {
        if (isctrl) {
            synchronized (mCtrlUDTClientLists) {
                removeUDTClient(mCtrlUDTClientLists, client);
            }
        } else {
            synchronized (mDataUDTClientLists) {
                removeUDTClient(mDataUDTClientLists, client);
            }
        }

        if (mUdtConnectListener != null) {
            mUdtConnectListener.onStatusChanged(isctrl, false, client.getChannelId());
        }
    }

    /**
     * Only logs the device.
     */
    public void onDeviceAdded(ParcelDeviceData deviceData) {
        Log.i(TAG, "onDeviceAdded, ParcelDeviceData: " + deviceData);
    }

    public void onDeviceRemoved(ParcelDeviceData deviceData) {
        Log.i(TAG, "onDeviceRemoved, ParcelDeviceData: " + deviceData);
    }

    /**
     * Called by TransmitManager once a connection requested through connect, or opened by a peer,
     * is up.
     */
    @Override
    public void onConnectionCreated(UdtConnection inDstClient,
                                    boolean isCtrlConnection) {

        Log.i(TAG, "onConnectionCreated, inDstClient: " + inDstClient + " isCtrlConnection: " + isCtrlConnection);

        addUdtClient(inDstClient, isCtrlConnection);

    }

    /**
     * One pending request. The same object is both the map value and the timeout Message.obj, so
     * removeMessages can find its timer by identity. timeout is kept so that progress messages can
     * restart the timer.
     */
    private static class TimeCallBack {
        int timeout;
        UDTCallBack callBack;

        public TimeCallBack(int time, UDTCallBack callBack, String id) {
            this.timeout = time;
            this.callBack = callBack;
            this.requestId = id;
        }

        /**
         * Moves from INIT to RESPONSE, REMOVE, CANCEL or TIMEOUT when the request ends. The
         * timeout handler reads it for logging.
         */
        UDTResult result = UDTResult.INIT;//用于收不到response时做进行检测

        String requestId;
    }

    private enum UDTResult {
        RESPONSE, REMOVE, CANCEL, TIMEOUT, INIT;

    }

    /**
     * The only what value that mTimeoutHandler handles.
     */
    private static final int CHECK_TIME_OUT = 0;
    /**
     * Bound to the constructing thread's Looper. A request counts as timed out only if its record
     * is still in the map. This covers a message that was already being delivered when a reply
     * removed the record.
     */
    private Handler mTimeoutHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CHECK_TIME_OUT:

                    TimeCallBack timeCallBack = (TimeCallBack) msg.obj;
                    // No record in the map means the request already ended some other way, so
                    // nothing is called.
                    if (timeCallBack == null || timeCallBack.requestId == null || !mRequestCallBackMap.containsKey(timeCallBack.requestId)) {
                        if (timeCallBack == null) {
                            Log.i(TAG, "timecallback invalid,callback is null");
                        } else {
                            Log.i(TAG, "timecallback invalid,no match callback for key:" + timeCallBack.requestId + ",resulttype:" + timeCallBack.result.name());
                            // A record still in INIT but missing from the map can happen after
                            // onActivityDestroy clears the map. The remaining keys are logged for
                            // that case.
                            if (timeCallBack.result == UDTResult.INIT) {
                                Set<String> keys = mRequestCallBackMap.keySet();
                                for (String key : keys) {
                                    Log.d(TAG, "has key:" + key);
                                }
                            }
                        }
                    } else {
                        // Cancels the pool task, removes the record and marks it TIMEOUT. onFailed
                        // then runs directly on this handler's thread, not on mCallBackHandler,
                        // with a null error object.
                        mThreadPoolManager.cancelTask(timeCallBack.requestId);

                        final UDTCallBack callBack = timeCallBack.callBack;

                        mRequestCallBackMap.remove(timeCallBack.requestId);
                        timeCallBack.result = UDTResult.TIMEOUT;
                        Log.d(TAG, "remove callback (" + timeCallBack.requestId + ") for request time out");
                        if (callBack != null) {
                            callBack.onFailed(null, "time out");
                        }

                    }
                    break;
            }
        }
    };


    /**
     * Called by TransmitManager when a connection closes. The matching entry is removed from its
     * list.
     */
    @Override
    public void onConnectionRemoved(UdtConnection inDstClient,
                                    boolean isCtrlConnection) {

        Log.i(TAG, "onConnectionRemoved, inDstClient: " + inDstClient + " isCtrlConnection: " + isCtrlConnection);

        removeUdtClient(inDstClient, isCtrlConnection);
    }

    /**
     * Parsing and dispatch run on the pool, not in this callback. A message flagged as a request
     * is a call from the peer. Anything else is a reply or progress report for one of our own
     * pending requests.
     */
    @Override
    public void onRecvCtrlByTCP(final UdtConnection inDstClient, final byte[] inData, final int inTotalSize) {
        mThreadPoolManager.addTask(new PoolTask(
                "onRecvCtrlByTCP") {

            @Override
            public String call() throws Exception {
                String dataString = TypeConverter.bytesToString(inData);
                Log.i(TAG, "onRecvCtrlByTCP, UDTClient: " + inDstClient + " inData: " + dataString + " inTotal size: " + inTotalSize);

                UdtMessage message = new UdtMessage(inData);
                RequestMessage request = message.getRequest();
                // A message without a request region is ignored.
                if (request == null) {
                    return "ctrl region is null";
                }

                final ControlMessage ctrlMessage = request.getControl();

                if (request.isRequest()) {
                    if (ctrlMessage instanceof MethodMessage) {
                        MethodMessage methodMessage = (MethodMessage) ctrlMessage;

                        String methodName = methodMessage.getMethodName();

                        MethodMessage.MethodArguments methodCall = methodMessage.getMethodCall();

                        // Appends the request id as an extra last argument, so the target method
                        // receives it as its final parameter.
                        Object args[] = Arrays.copyOf(methodCall.getArgs(), methodCall.getArgs().length + 1);
                        args[args.length - 1] = request.getRequestId();
                        if (methodCall != null) {
                            // getMethod needs exact parameter classes. If the parsed arguments are
                            // a String and an Integer, the lookup is for (String, Integer,
                            // String), so a method declared with a primitive int would not match.
                            Class<?>[] classes = new Class<?>[args.length];
                            for (int i = 0; i < args.length; i++) {
                                // A JSONArray argument becomes an Object[] and is looked up as an
                                // Object[] parameter. An element that cannot be read stays null.
                                if (args[i] instanceof JSONArray) {
                                    classes[i] = Object[].class;
                                    Object[] argsArr = new Object[((JSONArray) args[i]).length()];
                                    for (int j = 0; j < argsArr.length; j++) {
                                        try {
                                            argsArr[j] = ((JSONArray) args[i]).get(j);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    args[i] = (Object) argsArr;
                                } else {
                                    classes[i] = args[i].getClass();
                                }
                            }

                            Log.i(TAG, "method name: " + methodName + " classes: " + classes);

                            Method method;
                            try {
                                // getMethod finds only public methods of UDTClientListener,
                                // inherited ones included. Every reflection failure is logged and
                                // swallowed, so nothing is sent back to the peer from here.
                                method = UDTClientListener.class.getMethod(methodName, classes);
                                Log.e(TAG, "method: " + method);
                                method.invoke(mUdtClientListener, args);
                            } catch (NoSuchMethodException e) {
                                Log.e(TAG, "NoSuchMethodException");
                                e.printStackTrace();
                            } catch (IllegalArgumentException e) {
                                Log.e(TAG, "IllegalArgumentException");
                                e.printStackTrace();
                            } catch (IllegalAccessException e) {
                                Log.e(TAG, "IllegalAccessException");
                                e.printStackTrace();
                            } catch (InvocationTargetException e) {
                                Log.e(TAG, "InvocationTargetException");
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    // Reply path: the request id echoed by the peer selects the pending record.
                    final String requestId = request.getRequestId();
                    final TimeCallBack timeCallBack = mRequestCallBackMap.get(requestId);

                    // No record means the request already finished, timed out, was cancelled, or
                    // was removed.
                    if (timeCallBack == null) {
                        Log.e(TAG, "timeCallback is null,for requestid:" + requestId);
                        return "callback invalid ";
                    }


                    if (timeCallBack.callBack == null) {
                        Log.e(TAG, "callback is null,for requestid:" + requestId + ",callresult is :" + timeCallBack.result.name());
                        return "callback is null ";
                    }

                    final UDTCallBack callBack = timeCallBack.callBack;

                    // A MethodMessage is the final reply. The record is removed, marked RESPONSE,
                    // and its callBack nulled before posting. Removing the timeout here keeps a
                    // later CHECK_TIME_OUT from also reporting failure.
                    if (ctrlMessage instanceof MethodMessage) {
                        Log.d(TAG, "remove callback (" + requestId + ") for requset over");
                        mRequestCallBackMap.remove(requestId);

                        timeCallBack.result = UDTResult.RESPONSE;
                        timeCallBack.callBack = null;

                        MethodMessage.MethodResult methodReturn = ((MethodMessage) ctrlMessage).getMethodReturn();

                        mTimeoutHandler.removeMessages(CHECK_TIME_OUT, timeCallBack);
                        final MethodMessage.MethodResult methodResult = methodReturn;
                        mCallBackHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Status 0 leads to onSuccess with the payload bytes, or with an
                                // empty array when there is no payload. Any other status leads to
                                // onFailed with the result and the error message.
                                if (methodResult != null) {
                                    Log.i(TAG, "method return getStatus: " + methodResult.getStatus());
                                    if (methodResult.getStatus() == 0) {//成功
                                        BytePayload dataRegion = message.getPayload();
                                        if (dataRegion == null) {
                                            callBack.onSuccess(methodResult.getResult(),
                                                    new byte[]{});

                                        } else {
                                            callBack.onSuccess(methodResult.getResult(),
                                                    dataRegion.getBytes());
                                        }

                                    } else {//返回错误信息
                                        callBack.onFailed(methodResult.getResult(), methodResult.getErrorMsg());
                                    }
                                }
                            }
                        });
                    } else if (ctrlMessage instanceof ProgressMessage) {
                        // A progress report keeps the request pending. getTotal is passed as the
                        // second argument of onProgressUpdate, after the progress value.
                        ProgressMessage progressMessage = (ProgressMessage) ctrlMessage;
                        final int pageNo = progressMessage.getTotal();
                        final int progress = progressMessage.getProgress();

                        TimeCallBack callBackInCtrlMessage = mRequestCallBackMap.get(requestId);
                        if (callBackInCtrlMessage != null && callBackInCtrlMessage.callBack != null) {
                            final UDTCallBack progressCallBack = callBackInCtrlMessage.callBack;
                            mCallBackHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    progressCallBack.onProgressUpdate(progress, pageNo);
                                }
                            });
                            // Restarts the timer with the original timeout, so the timeout
                            // measures silence between messages rather than total time. With
                            // timeout 5000, progress at 4000 ms moves the deadline to 9000 ms.
                            mTimeoutHandler.removeMessages(CHECK_TIME_OUT, callBackInCtrlMessage);
                            if (callBackInCtrlMessage.timeout > 0) {
                                Message msg = Message.obtain();
                                msg.obj = callBackInCtrlMessage;
                                msg.what = CHECK_TIME_OUT;
                                mTimeoutHandler.sendMessageDelayed(msg, callBackInCtrlMessage.timeout);
                            }
                        }
                    }
                }

                return "onRecvCtrlByTCP over";
            }
        });


    }

    /**
     * Runs directly in the callback, not on the pool. A message without page info is delivered
     * whole. Paged messages are collected in mReceviedDataUDTMessages. With total 3, page 1
     * creates three slots and fills slot 0, page 2 is checked against slot 0 and fills slot 1, and
     * page 3 fills slot 2 and triggers reassembly.
     */
    @Override
    public void onRecvDataByTCP(final UdtConnection inDstClient, final byte[] inData, final int inTotalSize) {

        String dataString = TypeConverter.bytesToString(inData);
        Log.i(TAG, "onRecvDataByTCP, UDTClient: " + inDstClient + " inTotal size: " + inTotalSize + " inData: " + dataString);

        UdtMessage message = new UdtMessage(inData);
        RequestMessage request = message.getRequest();
        final String requestId = request.getRequestId();

        final ControlMessage ctrlMessage = request.getControl();
        if (!(request.getControl() instanceof MethodMessage)) {
            Log.d(TAG, "not UDTMethodController,message ctrl region: " + message.getRequest().toJson().toString());
            return;
        }

        MethodMessage methodMessage = (MethodMessage) ctrlMessage;

        final MethodMessage.PageInfo pagingData = methodMessage.getDataChannel();
        final TimeCallBack timeCallBack = mRequestCallBackMap.get(requestId);

        if (pagingData == null) {
            Log.d(TAG, "page data is null,return directly");
            onReceviedDataDone(message);

            return;
        }

        // Page 1 always starts a fresh array and discards any unfinished assembly.
        if (pagingData.getPageNo() == 1) {
            Log.d(TAG, "start receive data channel first page data..");
            // The array length is the total page count announced by this first page.
            mReceviedDataUDTMessages = new UdtMessage[pagingData.getTotal()];
            mReceviedDataUDTMessages[0] = message;
            if (pagingData.getTotal() == 1) {
                onReceviedDataDone();
                Log.i(TAG, "receive data channel last page data.., receive done!");
            }
        } else {
            // A page that fails the checks drops the whole assembly. Following pages then fail
            // too, because the array is null, until the next page 1 arrives.
            if (isValidUDTMessage(message)) {
                mReceviedDataUDTMessages[pagingData.getPageNo() - 1] = message;
                if (pagingData.getPageNo() == pagingData.getTotal()) {
                    onReceviedDataDone();
                    Log.i(TAG, "receive data channel last page data.., receive done!");
                }
            } else {
                Log.e(TAG, "udt message is not valid, cancel assemble");
                mReceviedDataUDTMessages = null;
            }
        }
        // Progress is posted for every paged message, whether valid or not. The record was read
        // before onReceviedDataDone removed it, so the last page's progress is still reported, and
        // it arrives after the result that onReceviedDataDone posted to the same handler earlier.
        // Data pages do not restart the timeout.
        mCallBackHandler.post(new Runnable() {

            @Override
            public void run() {
                if (timeCallBack != null && timeCallBack.callBack != null) {
                    timeCallBack.callBack.onProgressUpdate(pagingData.getPageNo(), pagingData.getTotal());
                }
            }
        });


    }

    /**
     * Joins the stored pages into one message. If reassembly throws JSONException, the error is
     * logged, nothing is delivered, and the array is left as it is.
     */
    private void onReceviedDataDone() {
        try {
            onReceviedDataDone(UdtMessage.reassemble(mReceviedDataUDTMessages));
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "packing sliced method message failed");
        }
    }

    /**
     * Removes the record by request id and marks it RESPONSE, but does not remove the queued
     * timeout message. When that message fires it finds no entry and only logs. With no record,
     * the posted runnable delivers nothing.
     */
    private void onReceviedDataDone(UdtMessage receiveMessage) {
        if (receiveMessage == null) {
            Log.e(TAG, "receiveMessage is null");
        } else if (receiveMessage != null) {
            final BytePayload dataRegion = receiveMessage.getPayload();

            final TimeCallBack timeCallBack = mRequestCallBackMap.remove(receiveMessage.getRequest().getRequestId());
            if (timeCallBack != null) {
                timeCallBack.result = UDTResult.RESPONSE;

                Log.d(TAG, "remove callback (" + timeCallBack.requestId + ") for request datas over");

            } else {
                Log.d(TAG, "not find callback (" + receiveMessage.getRequest().getRequestId() + ") for request datas over");
            }

            // As with control replies, status 0 leads to onSuccess with the payload bytes and any
            // other status leads to onFailed. Both are delivered on mCallBackHandler.
            if (receiveMessage.getRequest().getControl() instanceof MethodMessage) {
                MethodMessage.MethodResult methodReturn = ((MethodMessage) receiveMessage.getRequest().getControl()).getMethodReturn();
                final MethodMessage.MethodResult methodResult = methodReturn;

                mCallBackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (timeCallBack != null && timeCallBack.callBack != null) {
                            if (methodResult.getStatus() == 0) {//成功
                                timeCallBack.callBack.onSuccess(methodResult.getResult(), dataRegion.getBytes());
                            } else {//返回错误信息
                                timeCallBack.callBack.onFailed(methodResult.getResult(), methodResult.getErrorMsg());
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Accepts a page numbered 2 or higher whose previous slot lies inside the array. The message
     * in that slot must have the same request id and method call id. Its page number must be
     * exactly one lower, and it must announce the same total page count and total size. With three
     * slots, page 2 is compared with slot 0 and page 3 with slot 1.
     */
    private boolean isValidUDTMessage(UdtMessage message) {
        if (mReceviedDataUDTMessages == null) {
            return false;
        }

        RequestMessage request = message.getRequest();
        final String requestId = request.getRequestId();

        Log.e(TAG, "message ctrl region: " + message.getRequest().toJson().toString());
        Log.e(TAG, "message ending region: " + message.getRequestIdMessage().toJson().toString());

        if (!(request.getControl() instanceof MethodMessage)) {
            return false;
        }

        MethodMessage methodMessage = (MethodMessage) request.getControl();
        boolean valid = true;
        MethodMessage.PageInfo pageInfo = methodMessage.getDataChannel();
        // pageNo - 2 is the index of the previous page. Page 1, giving -1, is rejected here
        // because only onRecvDataByTCP's first-page branch may store it.
        if (pageInfo.getPageNo() - 2 < 0 || pageInfo.getPageNo() - 2 > mReceviedDataUDTMessages.length - 1) {
            Log.e(TAG, "pagingData.getPageNo(): " + pageInfo.getPageNo() + " mReceviedDataUDTMessages.length :" + mReceviedDataUDTMessages.length);
            return false;
        }
        UdtMessage preMessage = mReceviedDataUDTMessages[pageInfo.getPageNo() - 2];
        if (!requestId.equals(preMessage.getRequest().getRequestId())) {
            Log.e(TAG, "request id is not equal");
            return false;
        }

        if (!(preMessage.getRequest().getControl() instanceof MethodMessage)) {
            return false;
        }
        MethodMessage preMethodMessage = (MethodMessage) preMessage.getRequest().getControl();
        if (preMethodMessage.getMethodCallId() != methodMessage.getMethodCallId()) {
            Log.e(TAG, "call id is not equal");
            return false;
        }

        MethodMessage.PageInfo pre = preMethodMessage.getDataChannel();
        if (pre.getPageNo() + 1 != pageInfo.getPageNo()) {// 检查是否校验废页顺序
            valid = false;
        } else if (pre.getTotal() != pageInfo.getTotal()) {// 检查page的长度是否相等
            valid = false;
        } else if (pre.getTotalSize() != pageInfo.getTotalSize()) {//检查整体的长度是否相等
            valid = false;
        }

        return valid;
    }

    /**
     * Nothing happens when a send completes.
     */
    @Override
    public void onSendDone(UdtConnection inDstClient) {

    }

    @Override
    public void onRecvDone(UdtConnection inDstClient) {
        Log.i(TAG, "onRecvDone, inDstClient:  " + inDstClient);

    }

    /**
     * UDP data is only logged and never parsed.
     */
    @Override
    public void onRecvDataByUDP(UdtConnection inDstClient, byte[] inData, int inTotalSize) {
        Log.i(TAG, "onRecvDataByUDP, UDTClient: " + inDstClient + " inData: " + inData + " inTotal size: " + inTotalSize);

    }


    public void onDiscoverManagerReady() {
        Log.i(TAG, "onDiscoverManagerReady");
    }

    @Override
    public void onTransmitManagerReady() {
        Log.i(TAG, "onTransmitManagerReady");
    }

    /**
     * Results and progress arrive on mCallBackHandler, except the timeout failure, which arrives
     * on mTimeoutHandler's thread with a null errorInfo. Control progress passes (progress,
     * total), and data-channel progress passes (page number, total).
     */
    public interface UDTCallBack {
        public void onSuccess(JSONObject buildJSONObject, byte[] data);

        public void onFailed(JSONObject errorInfo, String msg);

        void onProgressUpdate(int pageNo, int total);
    }

    /**
     * Called on whichever thread delivered the TransmitManager connection report. ip receives the
     * connection's channel id.
     */
    public interface UdtConnectListener {

        void onStatusChanged(boolean isCtrl, boolean isConnect, int ip);

    }

}
