/*
 * Sends remote-control commands to a device through an HTTPS relay server, and asks that server
 * which devices the account has. Each RemoteCommands method puts a timestamp and then its
 * arguments into a UDT method-call message, Base64-encodes it and hands it to pushCommand.
 * pushCommand wraps the message in a JSON envelope and POSTs it on a new thread. Every server call
 * goes through requestOpaqueServer, which signs the path with the account's service token through
 * appendOpaqueToken and retries when the token is rejected. httpsRequest then performs the TLS
 * request and parses the reply.
 */
package com.xiaomi.mitv.phone.remotecontroller.common.client;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import com.fenrerex.assistant.util.UserIdEncoder;
import com.evlerio.remotecontroller.phone.util.AccountHelper;
import com.xiaomi.mitv.phone.remotecontroller.common.udt.UDTClientManager;
import com.xiaomi.mitv.socialtv.common.util.CryptoUtil;
import com.xiaomi.mitv.socialtv.common.udt.channel.BytePayload;
import com.xiaomi.mitv.socialtv.common.udt.channel.RequestIdMessage;
import com.xiaomi.mitv.socialtv.common.udt.channel.RequestMessage;
import com.xiaomi.mitv.socialtv.common.udt.channel.UdtMessage;
import com.xiaomi.mitv.socialtv.common.udt.channel.serial.MethodMessage;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteClientManager {
    private static final String TAG = "RemoteClientManager";
	private UDTClientManager udtClientManager;
    private Context context;
    private RemoteCommands remoteCommands;
    /**
     * Logs each hostname it checks, then returns the platform default verifier's answer for it.
     */
    private static HostnameVerifier hostnameVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String arg0, SSLSession arg1) {
            Log.i(TAG, "HostnameVerifier, MyHostnameVerifier::verify, hostname = " + arg0);
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(arg0, arg1);
        }
    };
    /**
     * pushCommand passes -1 and an empty object when no account is signed in. Otherwise it passes
     * the reply's status field, or -1 when the reply has none.
     */
    public static interface ResultCallback {
        public void onResult(int status, JSONObject data);
    }
    /**
     * Handler() binds to the looper of the thread that constructs this manager and throws if that
     * thread has none, so the manager must be built on a looper thread such as the main thread.
     */
    private Handler handler = new Handler();
    
	public RemoteClientManager(Context context) {
        this.context = context;
        udtClientManager = new UDTClientManager(this.context);
        remoteCommands = new RemoteCommands();
	}
	
    public RemoteCommands getCommands() {
        return remoteCommands;
    }
    
	/**
	 * One instance is shared through getCommands, so the target set by withTarget applies to every
	 * later command from any caller, and withTarget must run before the first command. Each
	 * command uses its millis value twice: as the first argument and as the message timestamp.
	 */
	public class RemoteCommands {
        private String deviceId;
        private Activity activity;

        public RemoteCommands withTarget(String deviceId, Activity activity) {
            this.deviceId = deviceId;
            this.activity = activity;
            return this;
        }
        /**
		 * 发送按键
		 * @param code
		 */
		public void sendKeyEventDownAndUp(Integer code,ResultCallback resultListener){
            long millis = System.currentTimeMillis();
            Object[] arguments = new Object[]{ millis, code };
            sendUdtCommand(activity, deviceId, "sendKeyEventDownAndUp", millis, arguments, resultListener);
		}
		/**
		 * 播放视频
		 * @param id  影视id
		 * @param name 影视名字
		 * @param type 影视类型
		 * @param ci  影视集数
		 * @param cc  影视总集数
		 * @param title  CP视频标题
		 * @param url CP视频的播放地址
		 */
		public void playMedia(String id ,String name,Integer type,Integer ci,Integer cc,String title,String url,ResultCallback resultListener){
            long millis = System.currentTimeMillis();
            Object[] arguments = new Object[]{ millis, id, name, type, ci, cc, title, url };
            sendUdtCommand(activity, deviceId, "playMedia", millis, arguments, resultListener);
	    }

        public void playCPMedia(String id, String name, Integer type, Integer ci, Integer cc, String title, String url, String cpTitle, String cpUrl, ResultCallback resultListener) {
            long millis = System.currentTimeMillis();
            Object[] arguments = new Object[]{ millis, id, name, type, ci, cc, title, url, cpTitle, cpUrl };
            sendUdtCommand(activity, deviceId, "playCPMedia", millis, arguments, resultListener);
        }

        public void modifyDeviceName(String deviceName, ResultCallback resultListener) {
            long millis = System.currentTimeMillis();
            Object[] arguments = new Object[]{ millis, deviceName };
            sendUdtCommand(activity, deviceId, "modifyDeviceName", millis, arguments, resultListener);
        }
	}
	
	/**
	 * Runs the GET synchronously on the calling thread. It returns the parsed reply, or an empty
	 * object when no account is signed in, no token is available, the request fails or the status
	 * is non-zero.
	 */
	public JSONObject queryDevice(Context context){
		JSONObject queryDeviceResult;

        Account account = AccountHelper.getAccount(context);

        if (account != null && account.name != null && !account.name.isEmpty()) {
            // The trailing & lets appendOpaqueToken add token= directly, so
            // /remote/querydevice?user=U& becomes /remote/querydevice?user=U&token=T&opaque=H.
            String queryDeviceUrlPath = "/remote/querydevice?user=" + UserIdEncoder.encode(account.name) + "&";
            queryDeviceResult = requestOpaqueServer(context, "https://ws.mqtt.tvremote.example", queryDeviceUrlPath, "GET", "");
            Log.e(TAG, "doOpaqueServerAccess result : " + queryDeviceResult.toString());
		} else {
			queryDeviceResult = new JSONObject();
        }
		return queryDeviceResult;
	}
	
	/**
	 * 合并extToken中的token得到完整的url再对完整的url进行sha1加密
	 */
	public JSONObject requestOpaqueServer(Context context, String serverUrl, String urlPath, String requestMethod, String requestBody){
		JSONObject jsonObject = null;
		int retryCount = 0;
		// Set when a reply's status is 0, 19 or 23. The loop repeats only while it is true, so a
		// first reply without a status field ends the loop.
		boolean tokenValid = false;
        String extTokenStr;

		// At most three signed requests go out. For example, a reply with status 19 invalidates
		// the token and the next pass sends again with a freshly fetched one; if that second reply
		// has status 0, it is returned. Any other status ends the loop with an empty object.
		do {
			extTokenStr = AccountHelper.getServiceToken(this.context, "mitv_assist");
			Log.e("doOpaqueServerAccess", "retry time: " + retryCount);

			// Without a token there is nothing to sign, so nothing is sent.
			if (null == extTokenStr) {
				Log.e("doOpaqueServerAccess", "extTokenStr is null");
				break;
			}
			retryCount ++;

			String opaqueUrl = serverUrl + appendOpaqueToken(urlPath, extTokenStr);

			JSONObject httpsRequestResult = httpsRequest(opaqueUrl, requestMethod, requestBody);

			// httpsRequest returns null for a non-200 reply or an I/O or parse failure, and that
			// returns here at once, with no retry.
			if (httpsRequestResult == null) {
                Log.e(TAG, "server result is null");
				return new JSONObject();
			}

			Log.i("RemoteClientManager", "doOpaqueServerAccess, request url " + serverUrl + urlPath);

			try {
				int status = httpsRequestResult.getInt("status");
				if (0 == status) {
					jsonObject = httpsRequestResult;
					tokenValid = true;
					break;
				}
				// For these two statuses the cached token is invalidated in the account store, so
				// the next pass fetches a new one.
				if (status == 19 || status == 23) {
					tokenValid = true;
					extTokenStr = AccountHelper.getServiceToken(this.context, "mitv_assist");
					AccountHelper.invalidateServiceToken(this.context, AccountHelper.getExtServiceToken(this.context, "mitv_assist").getTokenString());
					Log.e("doOpaqueServerAccess", "status msg : " + status + " invalid token");
				} else {
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} while (retryCount < 3 && tokenValid);

		// Callers always get a non-null object, which is empty when no request succeeded.
		if (jsonObject == null) {
			jsonObject = new JSONObject();
		}
		return jsonObject;
	}

    /**
     * Makes one HTTPS request with 30-second connect and read timeouts and returns the body parsed
     * as JSON. It returns null when the response code is not 200 or when an I/O, TLS setup or JSON
     * error occurs; exceptions are printed, not thrown.
     */
    public static JSONObject httpsRequest(String url, String requestMethod, String requestBody) {
        JSONObject jsonObject = null;
        InputStream is = null;
        // the query part carries the service token and is kept out of the log
        Log.e("RemoteClientManager", "url : " + String.valueOf(url).split("\\?")[0]);
        try {
            URL requestUrl = new URL(url);
            HttpsURLConnection connection = (HttpsURLConnection) requestUrl.openConnection();
            connection.setReadTimeout(30000);
            connection.setConnectTimeout(30000);
            Log.e(TAG, "request method: " + requestMethod);
            connection.setRequestMethod(requestMethod);

            if (requestMethod == "GET") {
                connection.setDoInput(true);
                connection.setDoOutput(false);
            } else if (requestMethod == "POST") {
                connection.setDoOutput(true);
            }
            // Passing null key and trust managers makes the context use the platform defaults. The
            // server certificate is then checked against the system trust store, and no client
            // certificate is sent.
            SSLContext sslContext = SSLContext.getInstance("TLS");
            Log.i("RemoteClientManager", "BaseConnectDKServerTask, key store is null");
            sslContext.init(null, null, new SecureRandom());

            SSLSocketFactory factory = sslContext.getSocketFactory();
            connection.setSSLSocketFactory(factory);
            connection.setHostnameVerifier(hostnameVerifier);

            // A body is written only for POST with a non-empty string. writeBytes keeps only the
            // low eight bits of each char, so only ASCII text arrives unchanged.
            if (requestMethod.equals("POST") && requestBody != null && !requestBody.equals("")) {
                DataOutputStream out = new DataOutputStream(connection.getOutputStream());
                Log.e(TAG, "body :" + requestBody);
                out.writeBytes(requestBody);
            }

            final int responseCode = connection.getResponseCode();
            Log.i("RemoteClientManager", "doHttpsOperation, response code: " + responseCode);
            if(responseCode != HttpURLConnection.HTTP_OK ){
                return null;
            }

            is = connection.getInputStream();
            String inputStream = readStreamToString(is);
            Log.i("RemoteClientManager", "resultString: " + inputStream);
            if (inputStream != null) {
                String resultString = inputStream;
                jsonObject = new JSONObject(resultString);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return jsonObject;
    }

    /**
     * Reads the stream to its end in 1024-byte chunks and decodes all the bytes as UTF-8 at once,
     * so a multibyte character split across two chunks still decodes correctly. Returns null if
     * reading fails.
     */
    public static String readStreamToString(InputStream is) {
        String readString = null;
        try {

            BufferedInputStream buffereInputStream = new BufferedInputStream(is);
            ByteArrayBuffer buffer = new ByteArrayBuffer(1024);
            byte[] readBuffer = new byte[1024];

            int count = 0;
            while ((count = buffereInputStream.read(readBuffer, 0, readBuffer.length)) > 0) {
                buffer.append(readBuffer, 0, count);
            }

            if (buffereInputStream != null) {
                buffereInputStream.close();
            }

            readString = new String(buffer.toByteArray(), "UTF-8");

        } catch (IOException e) {
            e.printStackTrace();
        }

        return readString;
    }
	
	/**
	 * Builds a UDT method-call message for the command and its arguments and sends it to the
	 * single target device. Every command uses the action playmedia, so only the method name
	 * inside the message tells them apart.
	 */
	private void sendUdtCommand(Activity activity, String deviceId, String command, long millis, Object[] arguments, ResultCallback resultListener) {
		
		byte[] content = udtClientManager.getMethodInvoker()
				.assembleCallUDTMessage(command, arguments, millis, "", true, false, "").getData();
		Log.e(TAG, "content: " + content.toString());
		// Base64.DEFAULT inserts line breaks into its output, and the text goes into the JSON
		// content field with those breaks.
		String msg = Base64.encodeToString(content, Base64.DEFAULT);
		Log.e(TAG, "msg: " + msg);

        List<String> devices = new ArrayList<String>();
        devices.add(deviceId);
		pushCommand(activity, "playmedia", msg, devices, resultListener);
	}
	
	/**
	 * Asks for the device's status by pushing a placeholder call, dummyCommand, whose only
	 * argument is the timestamp, under the action querystatus. The request id and the payload are
	 * both empty. The reply reaches resultListener the same way a command reply does.
	 */
	public void queryStatus(Activity activity, String deviceId, ResultCallback resultListener) {
        List<String> devices = new ArrayList<String>();
        devices.add(deviceId);
		long currentTimeMillis = System.currentTimeMillis();
		RequestMessage request = new RequestMessage(0, false, new MethodMessage("dummyCommand", currentTimeMillis, new MethodMessage.MethodArguments(new Object[] { currentTimeMillis }, true)));
		request.setRequestId("");
		byte[] content = new UdtMessage(
                request,
                BytePayload.empty(),
                new RequestIdMessage("")
            ).getData();
        String msg = Base64.encodeToString(content, Base64.DEFAULT);

		Log.e(TAG, "msg: " + msg);

        pushCommand(activity, "querystatus", msg, devices, resultListener);
	}

    /**
     * For one device D the result looks like {data:{action:A, params:{content, intent, title,
     * topic, package, account, timeStamp, device}}, meta:[{id:D}]}. With no signed-in account,
     * account is an empty string. timeStamp is sent as a decimal string and device as the phone's
     * model name.
     */
    private JSONObject buildCommandJson(String commandAction, List<String> devices, String msg) throws JSONException {
        JSONObject result = new JSONObject();
        JSONObject dataJson = new JSONObject();
        JSONArray devicesArray = new JSONArray();
        result.put("data", dataJson);
        result.put("meta", devicesArray);
        dataJson.put("action", commandAction);
        JSONObject paramsJSON = new JSONObject();
        paramsJSON.put("content", msg);
        paramsJSON.put("intent", "com.xiaomi.mitv.remotecontroller.service");
        paramsJSON.put("title", "epg");
        paramsJSON.put("topic", "topic");
        paramsJSON.put("package", context.getApplicationContext().getPackageName());

        Account account = AccountHelper.getAccount(context);

        paramsJSON.put("account", account != null ? account.name : "");
        paramsJSON.put("timeStamp", "" + System.currentTimeMillis());
        paramsJSON.put("device", Build.MODEL);
        dataJson.put("params", paramsJSON);
        for ( String device:devices ) {
            JSONObject deviceJSON = new JSONObject();
            deviceJSON.put("id", device);
            devicesArray.put(deviceJSON);
        }
        return result;
    }

	/**
	 * 下发指令
	 * @param commandAction 指令
	 * @param devices 目标设备
	 * @param msg UDT 数据
	 */
	private void pushCommand(final Activity activity, final String commandAction, final String msg, List<String> devices, final ResultCallback resultCallback){
        // The body is built on the caller's thread. The account check, the signed POST and the
        // callback run on a new background thread, so resultCallback runs off the main thread, at
        // most once per call.
        JSONObject result = null;
        try {
            result = buildCommandJson(commandAction, devices, msg);
            Log.e(TAG, "push commend, result: " + result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
		final String body = result.toString();
		new Thread(new Runnable() {
			@Override
			public void run() {
                Account account = AccountHelper.getAccount(activity);
                // The account is checked again on the worker thread. Without one, the callback
                // gets -1 and nothing is sent.
                if ( account == null || account.name == null || account.name.isEmpty() ) {
                    if ( resultCallback != null ) {
                        resultCallback.onResult(-1, new JSONObject());
                    }
                } else {
                    String cmdUrlPath = "/remote/cmd?user=" + UserIdEncoder.encode(account.name) + "&";
                    final JSONObject response = requestOpaqueServer(activity, "https://ws.mqtt.tvremote.example", cmdUrlPath, "POST", body);

                    Log.e(TAG, "/remote/cmd result: " + response);
                    //返回数据处理--start
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (response != null) {
                            }
                        }
                    });
                    // requestOpaqueServer never returns null, so this branch runs whenever an
                    // account is signed in. After a failure the response is an empty object and
                    // the callback status falls back to -1.
                    if (response != null) {
                        try {
                            if (response.has("status") && response.getInt("status") == 0) {
                                if (response.has("data")) {
                                    // data is read as a string and parsed again as JSON, and only
                                    // its msg value is logged. If data is not valid JSON, the
                                    // exception skips the callback.
                                    String data = response.getString("data");
                                    if (data != null) {
                                        JSONObject json = new JSONObject(data);
                                        if (json.has("msg")) {
                                            String msgString = json.getString("msg");
                                            Log.e(TAG, "msg : " + msgString);
                                        }
                                    }
                                }
                            }
                            if (resultCallback != null) {
                                resultCallback.onResult(response.optInt("status", -1), response);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    //返回数据处理--end
                }
			}
		}).start();
	}
	
	/**合并extToken中的token得到完整的url再对完整的url进行sha1加密*/
	private String appendOpaqueToken(String urlPath, String extTokenStr){
		// Expects two comma-separated parts: the server token, then the signing key. A string
		// without a comma makes pairs[1] throw.
		final String[] pairs = extTokenStr.split(",");	
		String servtoken = pairs[0];
		String key = pairs[1]; // security no

		String url1 = urlPath + "token=" + servtoken;
		Log.e(TAG, "url1: " + urlPath);

		String opaque = null;
        try {
            // HMAC-SHA1 is computed over the path and query with the key part of the token. The
            // host is not part of the signed text.
            opaque = CryptoUtil.hmacSha1(url1.getBytes(), key.getBytes());
        } catch (InvalidKeyException e) {
            Log.e("InvalidKeyException", "InvalidKeyException");
        } catch (NoSuchAlgorithmException e) {
            Log.e("NoSuchAlgorithmException", "NoSuchAlgorithmException");
        }

        return url1 + "&opaque=" + opaque;     
	}
	
}
