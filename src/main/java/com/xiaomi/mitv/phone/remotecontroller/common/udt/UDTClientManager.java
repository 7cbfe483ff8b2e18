/*
 * Sends named remote method calls to a connected peer through the base manager's UDT connections
 * and ties each call to a callback by an id. Every public MethodInvoker call method chooses a
 * method name, arguments, channel, flags and timeout, then hands them to postCall. postCall puts a
 * millisecond timestamp first in the arguments, queues a MethodTask with the callback through
 * addRequest, and returns the task id. When the task runs, assembleCallUDTMessage builds the
 * message, and the message is written to the control or data connection, or the callback fails at
 * once. The outer class also answers connection queries by address and prefixes task ids with a
 * cached version code.
 */
package com.xiaomi.mitv.phone.remotecontroller.common.udt;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.xiaomi.milink.udt.api.AppManager;
import com.xiaomi.milink.udt.api.UdtConnection;
import com.xiaomi.mitv.socialtv.common.thread.PoolTask;
import com.xiaomi.mitv.socialtv.common.util.TypeConverter;
import com.xiaomi.mitv.socialtv.common.udt.channel.BytePayload;
import com.xiaomi.mitv.socialtv.common.udt.channel.RequestIdMessage;
import com.xiaomi.mitv.socialtv.common.udt.channel.RequestMessage;
import com.xiaomi.mitv.socialtv.common.udt.channel.UdtMessage;
import com.xiaomi.mitv.socialtv.common.udt.channel.serial.MethodMessage;
import com.xiaomi.mitv.socialtv.common.udt.channel.datamodel.Filter;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on UDTClientManagerImpl for the connection lists, addRequest, removeCallback, the send
 * methods and getClientListener, all of which the inner MethodInvoker calls directly.
 */
public class UDTClientManager extends UDTClientManagerImpl {
    private static final String TAG = "UDTClientManager";
    private static final String TVASSISTANT_APPID = "YOUR_TVASSISTANT_APP_ID" ;
    private static final String CONTROLLER_APPID = "YOUR_CONTROLLER_APP_ID";
    /**
     * Timeout in milliseconds (15000). postCall also uses it in place of any negative timeout.
     */
    private static final int DEFAULT_TIME_OUT = 15*1000;
    /**
     * mContext must be set before any task is built, because getVersionCode and
     * AppManager.checkApp both read it. MethodInvoker is an inner class, so it reaches this
     * instance's fields and base methods.
     */
    public UDTClientManager(Context context) {
        super(context);
        mContext = context;
        mMethodInvoker = new MethodInvoker();
    }

    /**
     * Builds and posts the remote calls. Each call method returns either a task id or, for
     * rejected arguments, the literal "invalid arguments" with nothing queued.
     */
    public class MethodInvoker {
        public static final String SYSTEM_ONLY="system";
        public static final String NON_SYSTEM_ONLY="nonsystem";

        /**
         * Returns null when signing is requested and the check fails or JSON building throws.
         * Otherwise it returns a UdtMessage whose request id and RequestIdMessage both equal id,
         * so a reply can be matched to the callback registered under that id.
         */
        public UdtMessage assembleCallUDTMessage(String method, Object[] args, long verify, String id, boolean isCTRLCommand, boolean shouldEncrypted, String bullet) {
            MethodMessage.MethodArguments metArgs = new MethodMessage.MethodArguments(args, isCTRLCommand);
            MethodMessage methodMessage = new MethodMessage(method, verify, metArgs);
            // When signing, the JSON passed to checkApp holds the timestamp, bullet and the
            // serialized argument array. Called from postCall, that array already starts with the
            // same timestamp.
            if (shouldEncrypted){
                try {
                    JSONObject toSignObj = new JSONObject();
                    toSignObj.put("Timestamp", verify);
                    toSignObj.put("SecretData", bullet);
                    // The "args" array is read back from MethodArguments' own JSON, so the checked
                    // text matches what is serialized for the call.
                    toSignObj.put("Args", metArgs.toJSONObject().getJSONArray("args"));
                    AppManager.CheckResult cryptReturn = AppManager.checkApp(mContext, toSignObj.toString());
                    // Any code other than 1 aborts the message. postCall then reports "create
                    // vertified code failed" to the callback.
                    if (cryptReturn.code != 1) {
                        return null;
                    } else {
                        // The value returned by checkApp is attached with the fixed app id, so the
                        // receiver gets the checked result along with the call.
                        methodMessage.setInvokerInfo(TVASSISTANT_APPID, cryptReturn.value);
                        Log.i("UDTClientManager", "cryptReturn.mResult:" + cryptReturn.code);
                    }
                } catch (JSONException e) {
                    // A JSON failure is treated like a failed check: null is returned and the
                    // caller reports failure.
                    e.printStackTrace();
                    return null;
                }
            }
            // The call travels with an empty byte payload. Everything is carried in the request
            // and id messages.
            RequestMessage requestMessage = new RequestMessage(0, true, methodMessage);
            requestMessage.setRequestId(id);
            BytePayload payload =  BytePayload.empty();
            RequestIdMessage requestIdMessage = new RequestIdMessage(id);
            UdtMessage udtMessage = new UdtMessage(requestMessage, payload, requestIdMessage);
            return udtMessage;
        }

        /**
         * Unsigned variant: passes shouldSign false and a null bullet.
         */
        private String postCall(String method, Object[] originParameters, boolean isCTRLCommand, UDTCallBack back, boolean isConnectCTRL, int timeout) {
            return postCall(method, originParameters, isCTRLCommand, back,isConnectCTRL, false, null, timeout);
        }

        /**
         * isCTRLCommand is only stored in the method arguments, while isConnectCTRL picks the
         * connection. The two are set independently; screenshot, for example, uses the control
         * connection without the control-command flag.
         */
        private String postCall(String method, Object[] originParameters, boolean isCTRLCommand, UDTCallBack back, boolean isConnectCTRL, boolean shouldSign, String bullet, int timeout) {
            final Object[] parameters;
            final long verify = System.currentTimeMillis();
            // the timestamp is always sent as the first argument
            if (originParameters == null) {
                parameters = new Object[]{verify};
            } else {
                // Example: originParameters {"com.a"} becomes {verify, "com.a"}, length 2. A null
                // input yields the one-element array {verify}.
                parameters = new Object[originParameters.length + 1];
                parameters[0] = verify;
                for (int i = 0; i < originParameters.length; i++) {
                    parameters[i+1] = originParameters[i];
                }
            }
            // Copies into final locals so the anonymous task below can capture them.
            final String FBullet = bullet;
            final boolean FShouldSign = shouldSign;
            final boolean FisCTRLCommand = isCTRLCommand;
            final boolean FisConnectCTRL = isConnectCTRL;
            final String methonName = method;
            // Message building and sending happen in call() when the pool runs the task, not at
            // post time. A connection that drops in between is therefore caught here.
            MethodTask task = new MethodTask(method) {
                @Override
                public String call() throws Exception {
                    // getId() carries the version-code prefix from MethodTask. It is the same id
                    // that postCall returns and that addRequest registers.
                    UdtMessage message = assembleCallUDTMessage(methonName, parameters, verify, getId(), FisCTRLCommand, FShouldSign, FBullet);
                    Log.d(TAG, "message : " + message);
                    // On each failure branch, the entry under this id is removed before onFailed
                    // is called, so the callback is not left registered. A null back skips the
                    // report.
                    if(message == null) {
                        removeCallback(getId());
                        if(back != null) {
                            back.onFailed(null, "create vertified code failed");
                        }
                    }else if(FisConnectCTRL && isUdtCtrlConnect()) {
                        sendCtrlByTCP(message.getData());
                    } else if(!FisConnectCTRL && isUdtDataConnect()) {
                        sendDataByTCP(message.getData());
                    } else {
                        removeCallback(getId());
                        if(back != null) {
                            back.onFailed(null, "udt is not connectting");
                        }
                    }
                    // The returned string is only a label for the pool. Results reach the caller
                    // through the callback.
                    return "call method : " + methonName + " task";
                }
            };

            // Example: timeout -1 becomes 15000. Zero and positive values pass through unchanged.
            if (timeout < 0 )  timeout = DEFAULT_TIME_OUT;

            // The task is registered with its callback and timeout before this method returns its
            // id.
            addRequest(task, back, timeout);
            return task.getId();
        }

        /**
         * Uses the control connection but clears the control-command flag, as getShareAppInfo
         * does.
         */
        public String screenshot(UDTCallBack back) {
            return postCall("getScreenshotBitmap", null, false, back, true, DEFAULT_TIME_OUT);
        }

        /**
         * Like most no-argument queries below, it is a control command on the control connection
         * with the 15 s default, so its argument array holds only the timestamp.
         */
        public String getIdentity(UDTCallBack back) {
            return postCall("getIdentity", null, true, back, true, DEFAULT_TIME_OUT);
        }

        public String getIdentityInfo(UDTCallBack back) {
            return postCall("getIdentityInfo", null, true, back, true, DEFAULT_TIME_OUT);
        }

        public String getAuthInfo(UDTCallBack back) { return postCall("getAuthInfo", null, true, back, true, DEFAULT_TIME_OUT); }

        public String getPlayingMediaInfo(UDTCallBack back) {
            String method = "getPlayingMediaInfo";
            return postCall(method, null, true, back, true, DEFAULT_TIME_OUT);
        }

        public String getShareInfo(UDTCallBack back) {
            return postCall("getShareInfo", null, true, back, true, DEFAULT_TIME_OUT);
        }

        public String getFreeMemory(UDTCallBack back) {
            String method = "getFreeMemory";
            return postCall(method, null, true, back, true, DEFAULT_TIME_OUT);
        }

        public String clearMemory(UDTCallBack back) {
            String method = "clearMemory";
            return postCall(method, null, true, back, true, DEFAULT_TIME_OUT);
        }
        public String getTopExecutingPackageName(UDTCallBack back) {
            String method = "getTopExecutingPackageName";
            return postCall(method, null, true, back, true, DEFAULT_TIME_OUT);
        }

        /**
         * Same flags as screenshot: control connection, but not marked as a control command.
         */
        public String getShareAppInfo(UDTCallBack back) {
            String method = "getShareAppInfo";
            return postCall(method, null, false, back, true, DEFAULT_TIME_OUT);
        }

        public String reboot(UDTCallBack back) {
            String method = "reboot";
            return postCall(method, null, true, back, true, DEFAULT_TIME_OUT);
        }

        public String getDiskInfo(UDTCallBack back) {
            return postCall("getDiskInfo", null, true, back, true, DEFAULT_TIME_OUT);
        }

        /**
         * Copies the strings into a JSONArray in order. A null array makes the for-each throw
         * NullPointerException.
         */
        private JSONArray toJSONArray(String[] array) {
            JSONArray jsonArray = new JSONArray();
            for (String str : array) {
                jsonArray.put(str);
            }
            return jsonArray;
        }

        /**
         * Integer counterpart of the method above, with the same ordering and the same null-array
         * behaviour.
         */
        private JSONArray toJSONArray(Integer[] array) {
            JSONArray jsonArray = new JSONArray();
            for (Integer i : array) {
                jsonArray.put(i);
            }
            return jsonArray;
        }

        /**
         * Fails with an empty JSONObject, not null as postCall's failures do, and only when a
         * callback is given.
         */
        private void onArgumentsIllegal(UDTCallBack back) {
            if (back != null) {
                back.onFailed(new JSONObject(), "invalid arguments");
            }
        }

        public String getTVBrandByHDMICEC(UDTCallBack back) {
            String method = "getTVBrandByHDMICEC";
            return postCall(method, null, true, back, true, DEFAULT_TIME_OUT);
        }

        /**
         * Installed-package queries go over the data connection, not as control commands, with a
         * 2-minute (120000 ms) timeout. A null or empty name list is rejected before anything is
         * queued.
         */
        public String getInstalledPackages(UDTCallBack back, String[] packageNames) {
            if (packageNames == null || packageNames.length <= 0) {
                // ignore the request since the argument is illegal
                onArgumentsIllegal(back);
                return "invalid arguments";
            }
            return postCall("getInstalledPackages", new Object[]{toJSONArray(packageNames)}, false, back, false, 2 * 60 * 1000);
        }

        /**
         * Sends three arguments after the timestamp: the names array, type, and the parameters as
         * a JSONArray. It is rejected when the names are missing or Filter.checkFormat refuses
         * type and parameters.
         */
        public String getInstalledPackages(UDTCallBack back, String[] packageNames, Integer type, Integer[] parameters) {
            if (packageNames == null || packageNames.length <= 0 || !Filter.checkFormat(type, parameters)) {
                // ignore the request since the argument is illegal
                onArgumentsIllegal(back);
                return "invalid arguments";
            }
            return postCall("getInstalledPackages", new Object[]{toJSONArray(packageNames), type, toJSONArray(parameters)}, false, back, false, 2 * 60 * 1000);
        }

        /**
         * Filter-only form: sends {type, parameters} after the timestamp with no names array.
         */
        public String getInstalledPackages(UDTCallBack back, Integer type, Integer[] parameters) {
            if (!Filter.checkFormat(type, parameters)) {
                // ignore the request since the argument is illegal
                onArgumentsIllegal(back);
                return "invalid arguments";
            }
            return postCall("getInstalledPackages", new Object[]{type, toJSONArray(parameters)}, false, back, false, 2 * 60 * 1000);
        }

        /**
         * Only null is rejected; an empty package name is still sent. Unlike getInstalledPackages,
         * this uses the control connection as a control command.
         */
        public String getPackageInfo(UDTCallBack back, String packageName) {
            if (packageName == null) {
                // ignore the request since the argument is illegal
                onArgumentsIllegal(back);
                return "invalid arguments";
            }
            return postCall("getPackageInfo", new Object[]{packageName}, true, back, true, DEFAULT_TIME_OUT);
        }

        /**
         * Appends type and the parameter JSONArray to the package name once Filter.checkFormat
         * accepts them.
         */
        public String getPackageInfo(UDTCallBack back, String packageName, Integer type, Integer[] parameters) {
            if (packageName == null || !Filter.checkFormat(type, parameters)) {
                // ignore the request since the argument is illegal
                onArgumentsIllegal(back);
                return "invalid arguments";
            }
            return postCall("getPackageInfo", new Object[]{packageName, type, toJSONArray(parameters)}, true, back, true, DEFAULT_TIME_OUT);
        }

        public String getSecretData(UDTCallBack back) {
            String method = "getSecretData";
            return postCall(method, null, true, back, true, DEFAULT_TIME_OUT);
        }

        /**
         * No filter arguments at all, so the message carries only the timestamp.
         */
        public String getInstalledPackages(UDTCallBack back) {
            return postCall("getInstalledPackages", null, false, back, false, 2 * 60 * 1000);
        }

        /**
         * The caller's timeout is used as is, except that a negative value becomes the 15 s
         * default.
         */
        public String installAppstoreApp(UDTCallBack back, String appStoreId, int timeout) {
            return postCall("installAppstoreApp", new Object[]{appStoreId}, true, back, true, timeout);
        }

        public String installUrlApp(UDTCallBack back, String url, int timeout) {
            return postCall("installUrlApp", new Object[]{url}, true, back, true, timeout);
        }

        /**
         * The boolean is autoboxed into the argument array as the second argument.
         */
        public String installAppstoreApp(UDTCallBack back, String appStoreId, boolean uninstallBeforeInstall) {
            return postCall("installAppstoreApp", new Object[]{appStoreId, uninstallBeforeInstall}, true, back, true, DEFAULT_TIME_OUT);
        }

        public String uninstallApp(UDTCallBack back, String appStoreId) {
            return postCall("uninstallApp", new Object[]{appStoreId}, true, back, true, DEFAULT_TIME_OUT);
        }

        public String clearAppCache(UDTCallBack back, String appStoreId) {
            return postCall("clearAppCache", new Object[]{appStoreId}, true, back, true, DEFAULT_TIME_OUT);
        }

        public String openApp(UDTCallBack back, String appStoreId) {
            return postCall("openApp", new Object[]{appStoreId}, true, back, true, DEFAULT_TIME_OUT);
        }

        public String sendIntent(UDTCallBack back, String intent) {
            return postCall("sendIntent", new Object[]{intent}, true, back, true, DEFAULT_TIME_OUT);
        }


//-----------------------use verify------------------------------------------------------------
        public String getInstalledPackages(UDTCallBack back, String[] packageNames, boolean shouldSign, String bullet) {
            if (packageNames == null || packageNames.length <= 0) {
                // ignore the request since the argument is illegal
                onArgumentsIllegal(back);
                return "invalid arguments";
            }
            // Argument checks run before queuing. With shouldSign true, a failed check in
            // assembleCallUDTMessage can still fail the call later, when the task runs.
            return postCall("getInstalledPackages", new Object[]{toJSONArray(packageNames)},
                    false, back, false, shouldSign, bullet, 2 * 60 * 1000);
        }

        public String getInstalledPackages(UDTCallBack back, String[] packageNames, boolean shouldSign, String bullet, int timeout) {
            if (packageNames == null || packageNames.length <= 0) {
                // ignore the request since the argument is illegal
                onArgumentsIllegal(back);
                return "invalid arguments";
            }
            // Same as the overload above, but with a caller-chosen timeout instead of 2 minutes.
            return postCall("getInstalledPackages", new Object[]{toJSONArray(packageNames)},
                    false, back, false, shouldSign, bullet, timeout);
        }

        public String getInstalledPackages(UDTCallBack back, String[] packageNames, Integer type, Integer[] parameters, boolean shouldSign, String bullet) {
            if (packageNames == null || packageNames.length <= 0 || !Filter.checkFormat(type, parameters)) {
                // ignore the request since the argument is illegal
                onArgumentsIllegal(back);
                return "invalid arguments";
            }
            // Signed form of the filtered query; it keeps the three-argument layout and the data
            // connection.
            return postCall("getInstalledPackages", new Object[]{toJSONArray(packageNames), type, toJSONArray(parameters)},
                    false, back, false, shouldSign, bullet, 2 * 60 * 1000);
        }

        /**
         * Signed query with no filters, on the data connection with the 2-minute timeout.
         */
        public String getInstalledPackages(UDTCallBack back, boolean shouldSign, String bullet) {
            return postCall("getInstalledPackages", null, false, back, false, shouldSign, bullet, 2 * 60 * 1000);
        }

        /**
         * Same as above, with a caller-chosen timeout.
         */
        public String getInstalledPackages(UDTCallBack back, boolean shouldSign, String bullet, int timeout) {
            return postCall("getInstalledPackages", null, false, back, false, shouldSign, bullet, timeout);
        }

        public String installUrlApp(UDTCallBack back, String appStoreId, boolean shouldSign, String bullet, int timeout) {
            return postCall("installUrlApp", new Object[]{appStoreId}, true, back, true, shouldSign, bullet, timeout);
        }

        /**
         * Delegates to the seven-argument overload with the 15 s default timeout.
         */
        public String installAppstoreApp(UDTCallBack back, String appStoreId, boolean uninstallBeforeInstall ,double pressed,  boolean shouldSign, String bullet) {
            return installAppstoreApp(back, appStoreId, uninstallBeforeInstall, pressed, shouldSign, bullet, DEFAULT_TIME_OUT);
        }
        public String installAppstoreApp(UDTCallBack back, String appStoreId, boolean shouldSign, String bullet, int timeout) {
            return postCall("installAppstoreApp", new Object[]{appStoreId}, true, back, true, shouldSign, bullet, timeout);
        }
        
        /**
         * Sends {appStoreId, uninstallBeforeInstall, pressed} after the timestamp. The double is
         * autoboxed.
         */
        public String installAppstoreApp(UDTCallBack back, String appStoreId, boolean uninstallBeforeInstall ,double pressed,  boolean shouldSign, String bullet, int timeout) {
            return postCall("installAppstoreApp", new Object[]{appStoreId, uninstallBeforeInstall, pressed}, true, back, true, shouldSign, bullet, timeout);
        }

        /**
         * Two-argument signed install with a caller-chosen timeout.
         */
        public String installAppstoreApp(UDTCallBack back, String appStoreId, boolean uninstallBeforeInstall, boolean shouldSign, String bullet, int timeout) {
            return postCall("installAppstoreApp", new Object[]{appStoreId, uninstallBeforeInstall}, true, back, true, shouldSign, bullet, timeout);
        }

        public String uninstallApp(UDTCallBack back, String appStoreId, boolean shouldSign, String bullet) {
            return postCall("uninstallApp", new Object[]{appStoreId}, true, back, true, shouldSign, bullet, DEFAULT_TIME_OUT);
        }

        public String clearAppCache(UDTCallBack back, String appStoreId, boolean shouldSign, String bullet) {
            return postCall("clearAppCache", new Object[]{appStoreId}, true, back, true, shouldSign, bullet, DEFAULT_TIME_OUT);
        }

        public String openApp(UDTCallBack back, String appStoreId, boolean shouldSign, String bullet) {
            return postCall("openApp", new Object[]{appStoreId}, true, back, true, shouldSign, bullet, DEFAULT_TIME_OUT);
        }

        /**
         * Still calls the remote method "openApp", but with three arguments: appStoreId, params
         * and flag.
         */
        public String openAppWithParams(UDTCallBack back, String appStoreId, String params,int flag, boolean shouldSign, String bullet) {
            return postCall("openApp", new Object[]{appStoreId, params,flag}, true, back, true, shouldSign, bullet, DEFAULT_TIME_OUT);
        }
        /**
         * The argument order differs from the parameter order: intent, attribute, then userId.
         */
        public String sendIntent(UDTCallBack back, String intent, int userId, String attribute, boolean shouldSign, String bullet) {
            return postCall("sendIntent", new Object[]{intent, attribute, userId}, true ,
                    back, true, shouldSign, bullet, DEFAULT_TIME_OUT);
        }
        public String getAppStatus(UDTCallBack back, String packageName) {
            return postCall("getAppStatus", new Object[]{packageName}, true, back, true, DEFAULT_TIME_OUT);
        }
        /**
         * Sends three strings, with arg1 and arg2 placed as given after the package name.
         */
        public String getAppStatus(UDTCallBack back, String packageName, String arg1, String arg2) {
            return postCall("getAppStatus", new Object[]{packageName, arg1, arg2}, true, back, true, DEFAULT_TIME_OUT);
        }
        public String longPressHome(UDTCallBack back) {
            return postCall("longPressHome", null, true, back, true, DEFAULT_TIME_OUT);
        }
        /**
         * bullet is sent here as an ordinary argument, not through the signing path.
         */
        public String updateBullet(UDTCallBack back,String bullet, String secret, String codeNotify ) {
            return postCall("updateBullet", new Object[]{bullet, secret, codeNotify}, true,  back, true, DEFAULT_TIME_OUT);
        }
        /**
         * Both status calls take a caller timeout; a negative value becomes the default.
         */
        public String getBulletMedia(UDTCallBack back, int timeout) {
            return postCall("getBulletMedia", null, true, back, true, timeout);
        }
        public String getBulletStatus(UDTCallBack back, int timeout) {
            return postCall("getBulletStatus", null, true, back, true, timeout);
        }
        public String getMitvAccount(UDTCallBack back) {
            return postCall("getMitvAccount", null,true, back, true, DEFAULT_TIME_OUT);
        }
        public String removeAppInstallProgress(UDTCallBack back, String packageName) {
            return postCall("removeAppInstallProgress", new Object[]{packageName},true, back, true, DEFAULT_TIME_OUT);
        }
        /**
         * The listener methods send no message. They only update the base manager's client
         * listener.
         */
        public void registerBulletChangeListener(UDTClientListener.OnBulletStatusChangeListener listener) {
            getClientListener().registerBulletChangerListener(listener);
        }
        public void unRegisterBulletChangeListener(UDTClientListener.OnBulletStatusChangeListener listener) {
            getClientListener().unRegisterBulletChangerListener(listener);
        }
        public void registerPosterChangeListener(UDTClientListener.OnPosterChangeListener listener) {
            getClientListener().registerPosterChangeListener(listener);
        }
        public void unRegisterPosterChangeListener(UDTClientListener.OnPosterChangeListener listener) {
            getClientListener().unRegisterPosterChangeListener(listener);
        }

        /**
         * Seven arguments in fixed order. Null Integers are placed into the array as given.
         */
        public String playMedia(UDTCallBack back, String url, String name, Integer type, Integer seek, Integer volume, String from, String lang) {
            return postCall("playMedia", new Object[]{url, name, type, seek, volume, from, lang}, true, back, true, DEFAULT_TIME_OUT);
        }
    }

    /**
     * True only for a non-null, non-empty control connection list. The getter is called twice.
     */
    public boolean isUdtCtrlConnect() {
        return getConnectCtrlUdtClients() != null && getConnectCtrlUdtClients().size() > 0;
    }

    public boolean isUdtDataConnect() {
        return getConnectDataUdtClients() != null && getConnectDataUdtClients().size() > 0;
    }

    /**
     * Scans the control connections for one whose channel id equals the integer address, skipping
     * null entries. An empty or null list gives false.
     */
    public boolean isUdtCtrlConnect(int ip) {
        List<UdtConnection> list = getConnectCtrlUdtClients();
        if(list != null && list.size() > 0) {
            for(int i = 0; i < list.size(); i++) {
                UdtConnection connection = list.get(i);
                if(connection == null) {
                    continue;
                }
                if(connection.getChannelId() == ip) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same scan as the control version, but over the data connections.
     */
    public boolean isUdtDataConnect(int ip) {
        List<UdtConnection> list = getConnectDataUdtClients();
        if(list != null && list.size() > 0) {
            for(int i = 0; i < list.size(); i++) {
                UdtConnection connection = list.get(i);
                if(connection == null) {
                    continue;
                }
                if(connection.getChannelId() == ip) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True if either channel has a connection with this channel id.
     */
    public boolean isUdtConnect(int ip) {
        return isUdtCtrlConnect(ip) || isUdtDataConnect(ip);
    }
    /**
     * Converts the text address with TypeConverter.ipToInt, then uses the integer check.
     */
    public boolean isUdtDataConnect(String ip) {
        int ip4Int = TypeConverter.ipToInt(ip);
        return isUdtDataConnect(ip4Int);
    }

    public boolean isUdtCtrlConnect(String ip) {
        int ip4Int = TypeConverter.ipToInt(ip);
        return isUdtCtrlConnect(ip4Int);
    }

    /**
     * The boolean passed to createConnections selects the channel: false for data, true for
     * control.
     */
    public void createDataConnections(int ip) {
        createConnections(ip, false);
    }

    public void createCtrlConnections(int ip) {
        createConnections(ip, true);
    }

    public void createDataConnections(String ip) {
        int ipInt = TypeConverter.ipToInt(ip);
        createDataConnections(ipInt);
    }

    public void createCtrlConnections(String ip) {
        int ipInt = TypeConverter.ipToInt(ip);
        createCtrlConnections(ipInt);
    }

    /**
     * Converts the address, then calls the base class's createConnections(int).
     */
    public void createConnections(String ip) {
        int ip4Int = TypeConverter.ipToInt(ip);
        createConnections(ip4Int);
    }

    public MethodInvoker getMethodInvoker() {
        return mMethodInvoker;
    }

    /**
     * Pool task whose id gains a version-code prefix, letting replies carry the sender's version.
     */
    private abstract class MethodTask extends PoolTask {
        public MethodTask(String name) {
            super(name);
            // Example: with version code 120 and a pooled id of x, the id becomes "120:x".
            id = getVersionCode() + ":" + id;
        }
    }

    /**
     * Reads the package version code once and caches it in mVersionCode. Later calls return the
     * cached value without touching PackageManager.
     */
    public int getVersionCode() {
        if (mVersionCode < 0) {
            PackageManager packageManager = mContext.getPackageManager();
            try {
                mVersionCode = packageManager.getPackageInfo(mContext.getPackageName(), 0).versionCode;
                // Example: version 25 is stored as 31, while 120 stays 120. The result is never
                // below 31.
                if (mVersionCode <= 30) mVersionCode = 31;
            } catch (PackageManager.NameNotFoundException e) {
                // If the package cannot be found, 31 is used, so ids still get a prefix.
                mVersionCode = 31;
                Log.i(TAG, "get version failed :" + e.getMessage());
            }
        }
        return mVersionCode;
    }

    private Context mContext;
    private MethodInvoker mMethodInvoker;
    /**
     * -1 means not yet read. It becomes at least 31 after the first getVersionCode call.
     */
    private int mVersionCode = -1; // 填充后的versioncode
}
