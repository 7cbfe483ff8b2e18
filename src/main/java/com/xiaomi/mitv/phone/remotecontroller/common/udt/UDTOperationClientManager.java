/*
 * Checks, creates and uses UDT connections to a device that is identified by its IP address,
 * either as an int or as a string converted with TypeConverter.ipToInt. A device counts as
 * connected when either the control list or the data list from the superclass holds a connection
 * with a matching IP. assembleCallUDTMessage wraps a method name, its arguments and a request id
 * into a UdtMessage, and it can first run an app check through AppManager that may cause it to
 * return null. Control calls and data calls go through postCall with different timeouts. The
 * version code is read once, cached, raised to at least 31, and used to prefix task ids.
 */
package com.xiaomi.mitv.phone.remotecontroller.common.udt;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.xiaomi.milink.udt.api.AppManager;
import com.xiaomi.milink.udt.api.UdtConnection;
import com.xiaomi.mitv.socialtv.common.thread.PoolTask;
import com.xiaomi.mitv.socialtv.common.udt.channel.BytePayload;
import com.xiaomi.mitv.socialtv.common.udt.channel.RequestIdMessage;
import com.xiaomi.mitv.socialtv.common.udt.channel.RequestMessage;
import com.xiaomi.mitv.socialtv.common.udt.channel.UdtMessage;
import com.xiaomi.mitv.socialtv.common.udt.channel.serial.MethodMessage;
import com.xiaomi.mitv.socialtv.common.util.TypeConverter;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UDTOperationClientManager extends UDTOperationClientManagerImpl {
    private static final String TAG = "UDTOperationClientManager";
    private Context mContext;

    /**
     * Timeout in milliseconds (15 s) for control calls; data calls pass 120 s instead.
     */
    private static final int DEFAULT_TIME_OUT = 15 * 1000;

    private static final String TVASSISTANT_APPID = "YOUR_TVASSISTANT_APPID";
    private static final String CONTROLLER_APPID = "YOUR_CONTROLLER_APPID";
    /**
     * -1 means the version has not been read yet; getVersionCode fills it on first use.
     */
    private int mVersionCode = -1;

    /**
     * Prefixes the id left by the PoolTask constructor with the version code and a colon, so
     * version 31 and id "call" give "31:call".
     */
    private abstract class MethodTask extends PoolTask {
        public MethodTask(String methodName) {
            super(methodName);
            id = getVersionCode() + ":" + id;
        }
    }

    public UDTOperationClientManager(Context context, int type) {
        super(context, type);
        mContext = context;
    }

    /**
     * 判断控制通道建立连接
     *
     * @param ip
     * @return true : 建立
     */
    public boolean isUdtCtrlConnect(int ip) {
        List<UdtConnection> ctlUdtClients = getConnectCtrlUdtClients();

        // A null or empty list means no device has a control connection. Otherwise the loop below
        // compares raw int IPs and skips null entries.
        if (ctlUdtClients == null || ctlUdtClients.size() <= 0) {
            return false;
        }
        for (int i = 0; i < ctlUdtClients.size(); i++) {
            UdtConnection udtClient = ctlUdtClients.get(i);
            if (udtClient != null && udtClient.getIp() == ip) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断数据传输通道建立连接
     *
     * @param ip
     * @return true : 建立
     */
    public boolean isUdtDataConnect(int ip) {
        List<UdtConnection> dataUdtClients = getConnectDataUdtClients();

        if (dataUdtClients == null || dataUdtClients.size() <= 0) {
            return false;
        }
        for (int i = 0; i < dataUdtClients.size(); i++) {
            UdtConnection protocol = dataUdtClients.get(i);
            if (protocol != null && protocol.getIp() == ip) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断是否连接成功
     *
     * @param ip
     * @return true : 已经建立连接
     */
    public boolean isUdtConnect(int ip) {
        // Either channel is enough to count the device as connected.
        if (isUdtCtrlConnect(ip) || isUdtDataConnect(ip)) {
            return true;
        }
        return false;
    }


    /**
     * 判断数据传输通道建立连接
     */
    public boolean isUdtDataConnect(String IPAdress) {
        return isUdtDataConnect(TypeConverter.ipToInt(IPAdress));
    }

    /**
     * 判断控制通道建立连接
     */
    public boolean isUdtCtrlConnect(String IPAdress) {
        return isUdtCtrlConnect(TypeConverter.ipToInt(IPAdress));
    }

    /**
     * 创建本地通道
     */
    public void createDataConnections(int ip) {
        // The boolean selects the channel in createConnections: true is control, false is data.
        createConnections(ip, false);
    }

    /**
     * 创建控制通道
     */
    public void createCtrlConnections(int ip) {
        createConnections(ip, true);
    }

    /**
     * 创建本地通道
     */
    public void createDataConnections(String IPAdress) {
        int ip = TypeConverter.ipToInt(IPAdress);
        createDataConnections(ip);
    }

    /**
     * 创建控制通道
     */
    public void createCtrlConnections(String IPAdress) {
        int ip = TypeConverter.ipToInt(IPAdress);
        createCtrlConnections(ip);
    }

    /**
     * 创建所有通道
     */
    public void createConnections(String IPAdress) {
        int ip = TypeConverter.ipToInt(IPAdress);
        // Delegates to the single-argument int overload of createConnections, which takes no
        // channel flag.
        createConnections(ip);
    }


    /**
     * Assemble UDT Message
     */
    public UdtMessage assembleCallUDTMessage(String methodName, Object[] args, long timeStamp,
                                             String requestId, boolean ctrl, boolean verifyApp, String secretData) {
        // The ctrl flag travels inside the arguments object, so it is part of the serialized call.
        MethodMessage.MethodArguments arguments = new MethodMessage.MethodArguments(args, ctrl);
        MethodMessage methodMessage = new MethodMessage(methodName, timeStamp, arguments);

        // With verifyApp set, the timestamp, secret data and arguments are packed as JSON for
        // AppManager.checkApp. Only result code 1 lets the call go on, and its value is stored as
        // invoker info. Any other code, or a JSONException, returns null, so callers must handle a
        // null message.
        if (verifyApp) {
            try {
                JSONObject object = new org.json.JSONObject();
                object.put("Timestamp", timeStamp);
                object.put("SecretData", secretData);
                // The array is taken from the arguments' own JSON under "args", so the checked
                // data matches what is serialized.
                object.put("Args", arguments.toJSONObject().getJSONArray("args"));

                AppManager.CheckResult cryptReturn = AppManager.checkApp(mContext, object.toString());
                if (cryptReturn.code != 1) {
                    return null;
                }
                methodMessage.setInvokerInfo(TVASSISTANT_APPID, cryptReturn.value);
                Log.i(TAG, "cryptReturn.mResult:" + cryptReturn.code);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }

        RequestMessage requestMessage = new RequestMessage(0, true, methodMessage);
        // The same request id is set on the request and wrapped in a RequestIdMessage; the payload
        // is left empty.
        requestMessage.setRequestId(requestId);

        UdtMessage message = new UdtMessage(requestMessage, BytePayload.empty(), new RequestIdMessage(requestId));

        return message;

    }

    public String sendControl(int ip, String methodName, byte[] args) {
        return postCall(ip, methodName, args, true, DEFAULT_TIME_OUT);
    }

    public String sendData(int ip, String methodName, byte[] args) {
        return postCall(ip, methodName, args, false, 120 * 1000);
    }

    /**
     * 获取版本号
     */
    public int getVersionCode() {
        // Reads the version only on the first call and caches it afterwards. A version of 30 or
        // less is raised to 31 (25 becomes 31, 40 stays 40). A failed lookup also yields 31, so
        // the result is never below 31.
        if (mVersionCode < 0) {
            //如果从来不没有获取版本号，就获取一次。
            PackageManager manager = mContext.getPackageManager();
            try {
                mVersionCode = manager.getPackageInfo(mContext.getPackageName(), 0).versionCode;
                //如果版本号不大于30，把它改为31.
                if (mVersionCode <= 30) {
                    mVersionCode = 31;
                }
            } catch (PackageManager.NameNotFoundException e) {
                mVersionCode = 31;
                Log.i(TAG, "get version failed :" + e.getMessage());
            }
        }
        return mVersionCode;
    }

}
