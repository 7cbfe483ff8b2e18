package com.xiaomi.mitv.phone.tvassistant.ui.widget;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.evlerio.airkan.common.aidl.ParcelDeviceData;
import com.xiaomi.mitv.phone.remotecontroller.MilinkActivity;
import com.xiaomi.mitv.phone.tvassistant.R;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

/**
 * The popup where the address of a TV is typed, for a TV that discovery does not find: checks the
 * address, that the TV answers on its RC port (else code -1, the network between them is cut), and
 * asks the TV who it is on its HTTP API (/request?action=isAlive: name, platform, MAC; else code -2,
 * the TV's service does not answer). Success hands that device to the host screen, which adds it
 * to the known TVs and connects it (addDevice). The listener is called on a worker thread.
 */
public class IpInputPopup extends PopupWindow {
    private static final int RC_PORT = 6091;
    private static final int HTTP_PORT = 6095;

    public interface IpInputListener {
        void onSuccess(ParcelDeviceData result);

        void onFailure(int code);
    }

    private final MilinkActivity activity;
    private final IpInputListener listener;
    private final EditText ipEditText;

    public IpInputPopup(MilinkActivity activity, IpInputListener listener) {
        super(LayoutInflater.from(activity).inflate(R.layout.popup_ip_input, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        this.activity = activity;
        this.listener = listener;
        ipEditText = (EditText) getContentView().findViewById(R.id.popup_ip_input_edittext);
        getContentView().findViewById(R.id.popup_ip_input_ok_textview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String ip = ipEditText.getText().toString().trim();
                if (!isIpAddress(ip)) {
                    Toast.makeText(IpInputPopup.this.activity, R.string.ip_input_invalid, Toast.LENGTH_SHORT).show();
                    return;
                }
                dismiss();
                connect(ip);
            }
        });
    }

    public void show(View anchor) {
        showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
        ipEditText.requestFocus();
    }

    static boolean isIpAddress(String ip) {
        String[] parts = ip.split("\\.", -1);
        if (parts.length != 4) {
            return false;
        }
        for (String part : parts) {
            if (part.isEmpty() || part.length() > 3 || !part.matches("[0-9]+") || Integer.parseInt(part) > 255) {
                return false;
            }
        }
        return true;
    }

    private void connect(final String ip) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!reach(ip)) {
                    listener.onFailure(-1);
                    return;
                }
                ParcelDeviceData device = queryDevice(ip);
                if (device == null) {
                    listener.onFailure(-2);
                } else {
                    listener.onSuccess(device);
                }
            }
        }).start();
    }

    /** The TV's own account of itself on its HTTP API, as a device of the RC service; null when it does not answer. */
    private static ParcelDeviceData queryDevice(String ip) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL("http://" + ip + ":" + HTTP_PORT + "/request?action=isAlive").openConnection();
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            JSONObject json = new JSONObject(body.toString("UTF-8"));
            JSONObject data = json.optJSONObject("data");
            if (json.optInt("status", -1) != 0 || data == null || data.optString("mac").isEmpty()) {
                return null;
            }
            ParcelDeviceData device = new ParcelDeviceData(data.optString("devicename", ip), "_rc._tcp.local.", ip, "",
                    data.optInt("platform"), data.optString("mac").toLowerCase(), "-1");
            device.alias = device.name;
            // it answered just now at an address of this network: a local TV that is on
            device.local = 1;
            device.online = 1;
            device.state = 1;
            return device;
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static boolean reach(String ip) {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(ip, RC_PORT), 2000);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                socket.close();
            } catch (Exception e) {
                // closed
            }
        }
    }
}
