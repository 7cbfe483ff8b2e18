package com.evlerio.remotecontroller.phone.binder;

import com.evlerio.airkan.common.aidl.ParcelDeviceData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One bound TV as BinderManager keeps it: the TV's identity and address, how it is bound
 * (bindType 1 = on this phone only, 2 = also in the cloud under the account), its sync state
 * ("new", "modified", "normal", "removed"), the alias the user gave it and where it was last seen.
 * It is stored as JSON in the private file "binders"; the cloud holds the TV part ("tv_data")
 * and the alias part ("cell_data") apart.
 */
public class BinderDevice {

    private String binderMac = "";
    private String binderIp = "";
    private String binderName = "";
    private String deviceType = "_rc._tcp.local.";
    private int platformId = 0;
    private String rid = "-1";
    private String tvApMac = "";
    private int operator = 0;
    private int wol = 0;
    private String miVersion = "";
    private String activeMac = "";
    private String milinkVer = "0";
    private int vc = 0;
    private String ssid = "";
    private String bssid = "";
    private String wifiKeySet = "";

    private String alias = "";
    private boolean aliasDone = false;
    private int bindType = 1;
    private String state = "normal";
    private int local = 0;
    private int status = 0;
    private long timestamp = 0;
    private boolean macKey = false;
    private String phoneKey = "";

    public BinderDevice() {
    }

    public BinderDevice(ParcelDeviceData device) {
        binderMac = str(device.mac);
        binderIp = str(device.address);
        binderName = str(device.name);
        if (device.deviceType != null) {
            deviceType = device.deviceType;
        }
        platformId = device.platformId;
        rid = device.rid == null ? "-1" : device.rid;
        tvApMac = str(device.apMac);
        operator = device.operator;
        wol = device.wol;
        miVersion = str(device.miVersion);
        activeMac = str(device.amac);
        milinkVer = device.protVerText == null ? "0" : device.protVerText;
        vc = device.versionCode;
        ssid = str(device.ssid);
        bssid = str(device.bssid);
        wifiKeySet = str(device.keyset);
        alias = str(device.alias);
        local = device.local;
        status = device.status;
        timestamp = System.currentTimeMillis();
    }

    public BinderDevice(JSONObject json) {
        fromCloudJson(json);
        alias = json.optString("alias", "");
        aliasDone = json.optBoolean("aliasDone", false);
        bindType = json.optInt("bindType", 1);
        state = json.optString("state", "normal");
        local = json.optInt("local", 0);
        status = json.optInt("status", 0);
        timestamp = json.optLong("timestamp", 0);
        macKey = json.optBoolean("macKey", false);
        phoneKey = json.optString("phoneKey", "");
        ssid = json.optString("ssid", "");
        bssid = json.optString("bssid", "");
        wifiKeySet = json.optString("keyset", "");
    }

    private static String str(String s) {
        return s == null ? "" : s;
    }

    /** Reads the TV part, as the cloud keeps it in "tv_data". */
    public void fromCloudJson(JSONObject json) {
        binderMac = json.optString("mac", "");
        binderIp = json.optString("ip", "");
        binderName = json.optString("name", "");
        deviceType = json.optString("type", "_rc._tcp.local.");
        platformId = json.optInt("platformId", 0);
        rid = json.optString("rid", "-1");
        tvApMac = json.optString("apMac", "");
        operator = json.optInt("operator", 0);
        wol = json.optInt("wol", 0);
        miVersion = json.optString("miVersion", "");
        activeMac = json.optString("amac", "");
        milinkVer = json.optString("milinkVer", "0");
        vc = json.optInt("vc", 0);
    }

    /** The TV part, as the cloud keeps it in "tv_data". */
    public JSONObject toCloudJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("mac", binderMac);
            json.put("ip", binderIp);
            json.put("name", binderName);
            json.put("type", deviceType);
            json.put("platformId", platformId);
            json.put("rid", rid);
            json.put("apMac", tvApMac);
            json.put("operator", operator);
            json.put("wol", wol);
            json.put("miVersion", miVersion);
            json.put("amac", activeMac);
            json.put("milinkVer", milinkVer);
            json.put("vc", vc);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /** Reads the alias part ("cell_data"); a missing or unreadable part leaves the alias as it is. */
    public void restoreFromAliasJson(String text) {
        try {
            JSONObject json = new JSONObject(text);
            if (json.has("alias")) {
                alias = json.getString("alias");
                aliasDone = json.optBoolean("aliasDone", true);
            }
        } catch (Exception e) {
            // no alias stored
        }
    }

    public String toAliasJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("alias", alias);
            json.put("aliasDone", aliasDone);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /** All of it, as the file "binders" keeps it. */
    public JSONObject toJson() {
        JSONObject json = toCloudJson();
        try {
            json.put("alias", alias);
            json.put("aliasDone", aliasDone);
            json.put("bindType", bindType);
            json.put("state", state);
            json.put("local", local);
            json.put("status", status);
            json.put("timestamp", timestamp);
            json.put("macKey", macKey);
            json.put("phoneKey", phoneKey);
            json.put("ssid", ssid);
            json.put("bssid", bssid);
            json.put("keyset", wifiKeySet);
        } catch (JSONException e) {
            return null;
        }
        return json;
    }

    public ParcelDeviceData toParcelDeviceData() {
        ParcelDeviceData d = new ParcelDeviceData(binderName, deviceType, binderIp, "", platformId,
                binderMac, rid, wol);
        d.apMac = tvApMac;
        d.operator = operator;
        d.miVersion = miVersion;
        d.amac = activeMac;
        d.protVerText = milinkVer;
        d.versionCode = vc;
        d.alias = aliasDone ? alias : binderName;
        d.ssid = ssid;
        d.bssid = bssid;
        d.keyset = wifiKeySet;
        d.bindType = bindType;
        d.binderFlag = 1;
        d.local = local;
        d.status = status;
        d.online = status;
        d.state = status;
        return d;
    }

    /** The key of the phone's owner this binder was made under (a MAC or an account). */
    public void applyPhoneKey(boolean isMacKey, String key) {
        macKey = isMacKey;
        phoneKey = key == null ? "" : key;
    }

    public boolean isOnLocalNetwork() {
        return local == 1;
    }

    public String getBinderMac() {
        return binderMac;
    }

    public String getBinderIp() {
        return binderIp;
    }

    public String getBinderName() {
        return binderName;
    }

    public void setBinderName(String name) {
        binderName = name;
    }

    public String getRid() {
        return rid;
    }

    public void setRid(String rid) {
        this.rid = rid;
    }

    public String getTvApMac() {
        return tvApMac;
    }

    public int getOperator() {
        return operator;
    }

    public int getWol() {
        return wol;
    }

    public String getMiVersion() {
        return miVersion;
    }

    public String getActiveMac() {
        return activeMac;
    }

    public String getMilinkVer() {
        return milinkVer;
    }

    public int getVc() {
        return vc;
    }

    public String getSsid() {
        return ssid;
    }

    public String getWifiKeySet() {
        return wifiKeySet;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public boolean isAliasDone() {
        return aliasDone;
    }

    public void setAliasDone(boolean done) {
        aliasDone = done;
    }

    public int getBindType() {
        return bindType;
    }

    public void setBindType(int type) {
        bindType = type;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setLocal(int local) {
        this.local = local;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
