package com.xiaomi.mitv.phone.tvassistant.ui.widget;

import android.os.Handler;
import android.os.Looper;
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

import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The popup where the address of a TV is typed, for a TV that discovery does not find: checks the
 * address, that the TV answers on its RC port (else code -1, the network between them is cut), then
 * connects it through the host screen's Airkan client (else code -2, the TV's link does not answer).
 */
public class IpInputPopup extends PopupWindow {
    private static final int RC_PORT = 6091;

    public interface IpInputListener {
        void onSuccess(ParcelDeviceData result);

        void onFailure(int code);
    }

    private final MilinkActivity activity;
    private final IpInputListener listener;
    private final EditText ipEditText;
    private final Handler handler = new Handler(Looper.getMainLooper());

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
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        activity.setDeviceActive(ip, true);
                        waitForDevice(ip, 20);
                    }
                });
            }
        }).start();
    }

    /** Polls the host's selected device every 500 ms until the TV at the address is connected. */
    private void waitForDevice(final String ip, final int tries) {
        ParcelDeviceData device = activity.getSelectedDevice();
        if (activity.isConnected() && device != null && ip.equals(device.address)) {
            listener.onSuccess(device);
        } else if (tries <= 0) {
            listener.onFailure(-2);
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    waitForDevice(ip, tries - 1);
                }
            }, 500);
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
