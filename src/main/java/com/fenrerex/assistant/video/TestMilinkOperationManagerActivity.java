/*
 * Drives a MilinkOperationManager messaging client and the phone's Wi-Fi hotspot from a row of
 * test buttons. The prepare button creates and starts the manager. Once the service is ready, a
 * connect listener subscribes to the response topic and sets the connected flag when a control
 * connection comes up. Share, remove and query buttons send JSON requests on the request topic,
 * and incoming messages and command results are shown as toasts through the handler. Two enable
 * buttons start the hotspot through reflective calls on WifiManager, sharing the apConfig field
 * and the ssid and password fields set by the config helpers.
 */
package com.fenrerex.assistant.video;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.Toast;

import com.xiaomi.mitv.phone.remotecontroller.MilinkOperationManager;
import com.xiaomi.mitv.phone.remotecontroller.common.udt.UDTClientManagerImpl;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class TestMilinkOperationManagerActivity extends Activity {

    /**
     * Created at most once, by the prepare button; the other buttons and sendSoftApInfo check it
     * for null so they do nothing before prepare.
     */
    private MilinkOperationManager operationManager = null;
    private String lastTopic = null;
    /**
     * Set to true only by the connect listener, on a control connection that is up; nothing in
     * this class sets it back to false on a later disconnect.
     */
    private boolean connected = false;
    /**
     * Holds this activity so the anonymous listeners can reach getSystemService and
     * getBaseContext.
     */
    private TestMilinkOperationManagerActivity activity = null;
    /**
     * Built in a field initializer, so it posts to the thread that constructs the activity; the
     * message callbacks use it to raise toasts on that thread.
     */
    private Handler handler = new Handler();
    
    /**
     * Filled by loadSoftApConfig from the stored file, then overwritten by saveDefaultConfig with
     * the fixed values.
     */
    private String ssid = null;
    private String security = null;
    private String password = null;
    /**
     * Becomes false once ssid, security and password have all been loaded non-empty; nothing here
     * sets it back to true.
     */
    private boolean needDefaultConfig = true;
    /**
     * Stays null until the enable_softap button reads the current hotspot configuration into it;
     * enable_old_softap passes whatever it holds at that moment.
     */
    private WifiConfiguration apConfig = null;   

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("TestMilinkOperationManagerActivity", "onCreate");
        super.onCreate(savedInstanceState);
        try {
            NetworkInterface.getNetworkInterfaces();
        } catch (SocketException e) {
            e.printStackTrace();
        }

        activity = this;
        setContentView(R.layout.test_milinkoperationmanager);
        Button buttonPrepare = (Button)findViewById(R.id.prepare);
        buttonPrepare.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A second press only logs, so the manager is started at most once per activity
                // instance.
                if (operationManager != null) {
                    Log.i("TestMilinkOperationManagerActivity", "opManager is NOT null");
                } else {
                    operationManager = new MilinkOperationManager();
                    operationManager.start(getBaseContext(), new MilinkOperationManager.ServiceReadyListener() {

                        @Override
                        public void onServiceReady() {
                            Log.i("TestMilinkOperationManagerActivity", "onAirkanReady");
                            // The listener is registered only after the service reports ready, so
                            // it cannot fire before operationManager is set.
                            operationManager.setConnectListener(new UDTClientManagerImpl.UdtConnectListener() {

                                @Override
                                public void onStatusChanged(boolean isctrl, boolean isConnected, int ip) {
                                    Log.i("TestMilinkOperationManagerActivity", "onStatusChanged isctrl = " + isctrl + " isConnected " + isConnected + " ip = " + ip);
                                    // Both flags must be true: the flag is set and the response
                                    // topic subscribed only on a control connection that is up,
                                    // and other status changes are just logged.
                                    if(isctrl == true && isConnected == true) {
                                        connected = true;
                                        operationManager.subscribe("Native/Operation/RESP");
                                    }
                                }
                            });
                            operationManager.pause();
                        }
                    }, new MilinkOperationManager.MilinkMessageListener() {

                        @Override
                        public void onReceiveMessage(String topic, boolean isCtrl, byte[] data) {
                            // Decodes the payload with the platform default charset, the same one
                            // getBytes uses on the sending side.
                            String str = new String(data);
                            Log.e("TestMilinkOperationManagerActivity", "onReceiveMessage, topic = " + topic + " isCtrl = " + isCtrl + " data.length" + data.length
                                    + " data = " + str);
                            // Copies the values into final locals because the anonymous Runnable
                            // can only capture final variables.
                            final String showTooast = new String(str);
                            final String t = topic;
                            final int length = data.length;
                            final boolean isCtrlTmp = isCtrl;
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    Toast.makeText(getBaseContext(),
                                            "onReceiveMessage, topic = " + t + " isCtrl = " + isCtrlTmp + " data.length" + length + " data = " + showTooast, Toast.LENGTH_SHORT)
                                            .show();
                                }

                            });
                        }

                        @Override
                        public void onCommandResult(int operation, int result) {
                            Log.e("TestMilinkOperationManagerActivity", "onCommandResult, result = " + result + " operation = " + operation);
                            final int resultShow = result;
                            final int operationShow = operation;
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    Toast.makeText(getBaseContext(), "onCommandResult, result = " + resultShow + " operation = " + operationShow, Toast.LENGTH_SHORT).show();
                                }

                            });
                        }

                    });
                }
            }

        });
        Button buttonTest = (Button)findViewById(R.id.test);
        buttonTest.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.i("TestMilinkOperationManagerActivity", "test button is pressed");
                // Sends only after a control connection has set connected; otherwise it pauses the
                // manager if prepare has created it.
                if (connected) {
                    Log.i("TestMilinkOperationManagerActivity", "connection is OK, send out data");
                    operationManager.sendRequest("Native/Operation/REQ", "hello world".getBytes());
                } else {
                    Log.i("TestMilinkOperationManagerActivity", "connection is NOT OK, check connection");
                    if (operationManager != null) {
                        operationManager.pause();
                    }
                }

            }

        });
        Button buttonShareSoftAP = (Button)findViewById(R.id.share_softap);
        buttonShareSoftAP.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("TestMilinkOperationManagerActivity", "buttonShareSoftAP is pressed");
                // Operation code 1 is the share request; the remove button sends the same stored
                // fields with code 2.
                sendSoftApInfo(1);
            }
        });

        Button buttonRemoveSoftAP = (Button)findViewById(R.id.remove_softap);
        buttonRemoveSoftAP.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("TestMilinkOperationManagerActivity", "buttonShareSoftAP is pressed");
                sendSoftApInfo(2);
            }
        });

        Button buttonQuerySoftAP = (Button)findViewById(R.id.query_softap);
        buttonQuerySoftAP.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("TestMilinkOperationManagerActivity", "buttonQuerySoftAP is pressed");
                //adjust the json data and map to command.
                JSONObject jobjTv = new JSONObject();
                try {
                    // A query sends only the two operation fields with code 0, without loading or
                    // saving the stored hotspot settings.
                    jobjTv.put("apOperation", 0);
                    jobjTv.put("subOp", 0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String softAPInfo = jobjTv.toString();
                Log.i("TestMilinkOperationManagerActivity", "    softAPInfo" + softAPInfo);
                if (operationManager != null) {
                    operationManager.sendRequest("Native/Operation/REQ", softAPInfo.getBytes());
                }
            }
        });
        
        Button buttonOldEnableSoftAP = (Button)findViewById(R.id.enable_old_softap);
        buttonOldEnableSoftAP.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Log.i("TestMilinkOperationManagerActivity", "buttonShareSoftAP is pressed");
                
                // Reads ssid and password from earlier loadSoftApConfig or saveDefaultConfig
                // calls, so both are null until a share or remove press has run.
                WifiManager mManager = (WifiManager)activity.getSystemService(Context.WIFI_SERVICE);
                if (mManager == null) {
                    Log.e("TestMilinkOperationManagerActivity","Fail to assign wifi manager.");
                } else {
                    try {
                        Log.d("TestMilinkOperationManagerActivity", "mConfig is " + apConfig);
                        
                        WifiConfiguration defaultConfig = new WifiConfiguration();
                        defaultConfig.SSID = ssid;
                        defaultConfig.allowedKeyManagement.set(KeyMgmt.WPA_PSK);
                        defaultConfig.preSharedKey = password;
                        
                        Method method;
                        // setWifiApEnabled is looked up by reflection; if the platform lacks it,
                        // getMethod throws NoSuchMethodException and the catch below logs it.
                        method = mManager.getClass().getMethod("setWifiApEnabled",WifiConfiguration.class, boolean.class);
                        if (method == null) {
                            Log.d("TestMilinkOperationManagerActivity", "method(setWifiApEnabled) is NULL");
                        } else {
                            // Passes apConfig, not the locally built defaultConfig, so the hotspot
                            // gets whatever configuration enable_softap last read, or null if that
                            // button was never pressed.
                            method.invoke(mManager, apConfig, true);
                            Log.d("TestMilinkOperationManagerActivity", "method.invoke(mManager, null, )" + true);
                        }
                    } catch (NoSuchMethodException e) {
                        e.printStackTrace();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        Button buttonEnableSoftAP = (Button)findViewById(R.id.enable_softap);
        buttonEnableSoftAP.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("TestMilinkOperationManagerActivity", "buttonEnableSoftAP is pressed");
                WifiManager mManager = (WifiManager)activity.getSystemService(Context.WIFI_SERVICE);
                if (mManager == null) {
                    Log.e("TestMilinkOperationManagerActivity","Fail to assign wifi manager.");
                } else {
                    // Turns station Wi-Fi off before the hotspot is started.
                    mManager.setWifiEnabled(false);
                    Method method;
                    try {
                        // Reads the current hotspot configuration by reflection and keeps it in
                        // apConfig for the enable_old_softap button.
                        method = mManager.getClass().getMethod("getWifiApConfiguration");
                        if (method == null) {
                            Log.d("TestMilinkOperationManagerActivity", "method(getWifiApConfiguration) is NULL");
                        } else {
                            apConfig = (WifiConfiguration)method.invoke(mManager);
                            Log.d("TestMilinkOperationManagerActivity", "mConfig is " + apConfig);
                            WifiConfiguration defaultConfig = new WifiConfiguration();
                            defaultConfig.SSID = "投屏神器_123";
                            defaultConfig.allowedKeyManagement.set(KeyMgmt.WPA_PSK);
                            defaultConfig.preSharedKey = "12345678";
                            
                            method = mManager.getClass().getMethod("setWifiApEnabled",
                                    WifiConfiguration.class, boolean.class);
                            if (method == null) {
                                Log.d("TestMilinkOperationManagerActivity", "method(setWifiApEnabled) is NULL");
                            } else {
                                // Starts the hotspot with the fixed SSID and WPA-PSK key built
                                // above; the boolean result is only logged.
                                boolean rslt = (Boolean)method.invoke(mManager, defaultConfig, true);
                                Log.d("TestMilinkOperationManagerActivity", "method.invoke(mManager, null, true)" + defaultConfig
                                        + " resutl is " + rslt);
                            }
                        }
                    } catch (NoSuchMethodException e) {
                        e.printStackTrace();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * The op value becomes apOperation in the request; subOp is always 0. With op 1 and a saved
     * file the payload carries ssid, sec, pwd, apOperation 1 and subOp 0.
     */
    private void sendSoftApInfo(int op) {
        Log.i("TestMilinkOperationManagerActivity", "sendSoftAPInfo is pressed");
        // Loading first and saving second means the stored file always holds the fixed defaults
        // when it is read back below, if the write succeeded.
        loadSoftApConfig();
        saveDefaultConfig();

        String softAPInfo = new String();
       
        //load the json stored in the disk.
        JSONObject jobjTv = loadFromStorage(activity.getBaseContext(), "sfapdata");
        //adjust the json data and map to command.
        try {
            // If sfapdata cannot be read, loadFromStorage returns an empty object, so the request
            // carries only apOperation and subOp.
            jobjTv.put("apOperation", op);
            jobjTv.put("subOp", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        softAPInfo = jobjTv.toString();
        Log.i("TestMilinkOperationManagerActivity", "    softAPInfo" + softAPInfo);

        if (operationManager != null) {
            operationManager.sendRequest("Native/Operation/REQ", softAPInfo.getBytes());
        }
    }

    /**
     * Never returns null: a missing file logs a warning, and unparseable content or a read error
     * leaves the empty object created first.
     */
    private JSONObject loadFromStorage(Context context, String fileName) {
        Log.i("TestMilinkOperationManagerActivity", "==>loadFromStorage");
        JSONObject jObj = new JSONObject();
        try {
            // openFileInput reads from the app's private files directory, the same place
            // saveToStorage writes.
            FileInputStream fis = context.openFileInput(fileName);
            String jstr = null;

            jstr = readStream(fis);

            try {
                // An empty file yields an empty string, which the JSONObject constructor rejects,
                // so the empty object is kept.
                jObj = new JSONObject(jstr);
            } catch (final JSONException e) {
                e.printStackTrace();
            }

            fis.close();
        } catch (FileNotFoundException e) {
            Log.w("TestMilinkOperationManagerActivity", "no json data in disk");
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Always true here, since jObj starts as a new object and is only replaced on a successful
        // parse.
        if (jObj != null) {
            Log.i("TestMilinkOperationManagerActivity", "content is " + jObj.toString());
        }

        return jObj;
    }

    /**
     * Joins lines with no separator, since readLine strips the line terminators; the JSON still
     * parses because it is written as one line.
     */
    private String readStream(InputStream fis) throws IOException {
        StringBuilder sb = new StringBuilder();
        // Decodes with the platform default charset, matching getBytes in saveToStorage; the
        // caller closes the stream.
        BufferedReader reader = new BufferedReader(new InputStreamReader((fis)));
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }
        return sb.toString();
    }

    /**
     * On a missing or partial file, getString throws at the first absent key and the fields from
     * there on keep their earlier values.
     */
    private void  loadSoftApConfig(){
       //load the json stored in the disk.
        JSONObject jobjTv = loadFromStorage(activity.getBaseContext(), "sfapdata");

        if (jobjTv != null) {
            Log.i("TestMilinkOperationManagerActivity", "content is " + jobjTv.toString());

            try {
                // With an empty object from a missing file, this first call already throws, so
                // ssid, security and password all stay unchanged.
                ssid = jobjTv.getString("ssid");
                security = jobjTv.getString("sec");
                password = jobjTv.getString("pwd");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // All three values must be non-null and non-empty to clear needDefaultConfig.
            if (ssid != null && !ssid.isEmpty() && security != null && !security.isEmpty() && password != null
                    && !password.isEmpty()) {
                needDefaultConfig = false;
            }
        }
    }

    /**
     * Returns true once the three puts succeed, even if the write fails, because saveToStorage
     * catches its own IO errors.
     */
    private boolean saveDefaultConfig() {
        boolean rslt = false;
        String uuid = UUID.randomUUID().toString();
        Log.i("TestMilinkOperationManagerActivity", "uuid is " + uuid);
        // Drops the four hyphens from the 8-4-4-4-12 UUID form: the five substrings give 8 + 4 + 4
        // + 4 + 12 = 32 hex characters.
        String uuidShort = uuid.substring(0, 8) + uuid.substring(9, 13) + uuid.substring(14, 18)
                + uuid.substring(19, 23) + uuid.substring(24, uuid.length());
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("ssid", "投屏神器_123");
            jObj.put("sec", "{1}");
            jObj.put("pwd", "12345678");
            // The file is written before the fields are set, so a JSONException from the puts
            // leaves both file and fields untouched.
            saveToStorage(activity.getBaseContext(), jObj, "sfapdata");
            ssid = "投屏神器_123";
            security = "{1}";
            password = "12345678";
            rslt = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return rslt;
    }

    /**
     * Writes the object as one compact JSON line; a null object is only logged and no file is
     * touched.
     */
    private void saveToStorage(Context context, JSONObject jObj, String fileName) {
        Log.i("TestMilinkOperationManagerActivity", "==>saveToStorage");
        FileOutputStream fos;
        try {
            if (jObj != null) {
                Log.i("TestMilinkOperationManagerActivity", "content is " + jObj.toString());
                // MODE_PRIVATE replaces any earlier file of the same name, so each save overwrites
                // the previous settings.
                fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                String jstr = jObj.toString();
                // Encodes with the platform default charset, which readStream uses when reading
                // the file back.
                fos.write(jstr.getBytes());
                fos.close();
            } else {
                Log.e("TestMilinkOperationManagerActivity", "Error, jObj is null, fail to saveToStorage");
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    
}
