package com.evlerio.mdnssd.listener;

import android.content.Context;

import com.evlerio.airkan.common.Logger;
import com.evlerio.airkan.common.aidl.ParcelService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds a TV without mDNS: the SDP version exchange with the TV at SdpClientThread.serverAddress
 * (port 6088) answers with the TV's service list, which goes to the listeners like an mDNS find.
 */
public class SDPFindDevice {

    private static final String TAG = "SDPFindDevice";

    private static SdpClientThread client = null;
    private static final List<ParcelService> found = new ArrayList<ParcelService>();

    static synchronized void start(Context context) {
        if (client == null) {
            client = new SdpClientThread(context);
            client.start();
        }
    }

    static synchronized void stop() {
        if (client != null) {
            client.stopClient();
            client = null;
        }
    }

    /** Asks the TV for its services again. */
    static synchronized void findDevices() {
        if (client != null) {
            Logger.debug(TAG, "find devices at " + SdpClientThread.serverAddress);
            client.connect(SdpClientThread.serverAddress, SdpClientThread.serverPort);
        }
    }

    /** The SDP link to the TV failed: the services it had reported are gone. */
    public static void refreshDevices() {
        synchronized (found) {
            for (ParcelService ps : found) {
                MdnsPollingThread.notifyWebServiceRemoved(ps);
            }
            found.clear();
        }
    }

    /** The TV's answer, its whole service list: [{"name","type","port","extraText","ip"}]. */
    public static void onServicesReceived(String json) {
        Logger.info(TAG, "services: " + json);
        if (json == null || json.length() == 0) {
            return;
        }
        try {
            JSONArray array = new JSONArray(json);
            synchronized (found) {
                found.clear();
            }
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                ParcelService ps = new ParcelService();
                ps.name = item.getString("name");
                ps.id = item.getString("type");
                ps.port = item.getInt("port");
                ps.type = item.getString("extraText");
                ps.urls = new String[] { item.getString("ip") };
                synchronized (found) {
                    found.add(ps);
                }
                MdnsPollingThread.notifyWebServiceAdded(ps);
            }
        } catch (JSONException e) {
            Logger.error(TAG, "bad service list: " + e.toString());
        }
    }
}
