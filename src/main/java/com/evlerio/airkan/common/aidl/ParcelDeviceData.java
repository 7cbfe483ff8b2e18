/*
 * Parcelable record of one discovered device, filled by DeviceRegistry.toParcelDevices and sent
 * through a Parcel. writeToParcel always writes the same twenty fields in a fixed order.
 * readFromParcel reads the first four strings and then only as many further groups as the static
 * parcelVersion allows, so a shorter sequence from a writer with fewer fields can still be read.
 * Fields after protVerText are neither written nor read, and only the copy constructor carries
 * them over.
 */
package com.evlerio.airkan.common.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import com.evlerio.airkan.common.Logger;

public class ParcelDeviceData implements Parcelable {
    public String name;
    public String deviceType;
    public String address = null;
    public String url = null;
    public int platformId = 0;
    public int screenWidth = 0;
    public int screenHeight = 0;
    public String mac = null;
    public String deviceId = null;
    public int wol = 0;
    public String sensor = "";
    public String usingMac = "";
    public int screenOn = 1;
    public String serverAddress = "";
    public String rid = "-1";
    public String apMac = "";
    public int operator = 0;
    public int serverPort = 0;
    public String musicVersion = null;
    public String miVersion = null;
    /**
     * Default text that stays in place when a read stops before the version-5 group.
     */
    public String protVerText = "16777494";
    public int versionCode = 0;
    public String alias = null;
    public String amac = null;
    public String ssid = null;
    public String bssid = null;
    public String keyset = null;
    public String activeMac = null;
    public String binderMac = null;
    public String milinkVer = null;
    public String tvApMac = null;
    public int online = 0;
    public int state = 0;
    public int status = 0;
    public int local = 0;
    public int binderFlag = 0;
    public int bindType = 0;
    public int vc = 0;
    public int deviceCode = 0;
    public int special = 0;

    public ParcelDeviceData() {
    }

    private ParcelDeviceData(Parcel parcel) {
        readFromParcel(parcel);
    }

    /**
     * DeviceRegistry uses this form for types other than _adb._airkan., passing values parsed from
     * MdnsExtraData. Fields not set here keep their declared defaults.
     */
    public ParcelDeviceData(String name, String deviceType, String address, String url,
                            int platformId, String mac, String rid) {
        this.name = name;
        this.deviceType = deviceType;
        this.address = address;
        this.url = url;
        this.platformId = platformId;
        this.mac = mac;
        this.rid = rid;
    }

    public ParcelDeviceData(String name, String deviceType, String address, String url,
                            int platformId, String mac, String rid, int wol) {
        this.name = name;
        this.deviceType = deviceType;
        this.address = address;
        this.url = url;
        this.platformId = platformId;
        this.mac = mac;
        this.rid = rid;
        this.wol = wol;
    }

    public ParcelDeviceData(String name, String deviceType, String address, String url,
                            String mac) {
        this.name = name;
        this.deviceType = deviceType;
        this.address = address;
        this.url = url;
        this.mac = mac;
    }


    /**
     * Sets mac to an empty string. DeviceRegistry then overwrites mac for _adb._airkan. entries.
     */
    public ParcelDeviceData(String name, String deviceType, String address, String url) {
        this.name = name;
        this.deviceType = deviceType;
        this.address = address;
        this.url = url;
        mac = "";
    }

    /**
     * Copies each field straight from data. The strings are shared with it rather than duplicated.
     */
    public ParcelDeviceData(ParcelDeviceData data) {
        name = data.name;
        deviceType = data.deviceType;
        address = data.address;
        url = data.url;
        platformId = data.platformId;
        screenHeight = data.screenHeight;
        screenWidth = data.screenWidth;
        mac = data.mac;
        wol = data.wol;
        sensor = data.sensor;
        usingMac = data.usingMac;
        serverAddress = data.serverAddress;
        rid = data.rid;
        apMac = data.apMac;
        operator = data.operator;
        serverPort = data.serverPort;
        musicVersion = data.musicVersion;
        miVersion = data.miVersion;
        protVerText = data.protVerText;
        versionCode = data.versionCode;
        alias = data.alias;
        amac = data.amac;
        ssid = data.ssid;
        bssid = data.bssid;
        keyset = data.keyset;
        activeMac = data.activeMac;
        binderMac = data.binderMac;
        milinkVer = data.milinkVer;
        tvApMac = data.tvApMac;
        online = data.online;
        state = data.state;
        status = data.status;
        local = data.local;
        binderFlag = data.binderFlag;
        bindType = data.bindType;
        vc = data.vc;
        deviceCode = data.deviceCode;
        special = data.special;
    }

    public void readFromParcel(Parcel parcel) {
        name = parcel.readString();
        deviceType = parcel.readString();
        address = parcel.readString();
        url = parcel.readString();

        // Detection runs only when parcelVersion has been set negative. With the initial value of
        // 5, every group is read. The number of bytes left after the four strings picks the
        // version: for example, exactly 10 bytes left gives version 2, and any unlisted count
        // gives 0, which reads nothing more. The result is stored in the static field and used by
        // every later read.
        if (parcelVersion < 0) {
            if (parcel.dataAvail() == 1) {
                parcelVersion = 1;
            } else if (parcel.dataAvail() == 10) {
                parcelVersion = 2;
            } else if (parcel.dataAvail() == 12) {
                parcelVersion = 3;
            } else if (parcel.dataAvail() == 15) {
                parcelVersion = 4;
            } else if (parcel.dataAvail() == 16) {
                parcelVersion = 5;
            } else {
                parcelVersion = 0;
            }
        }

        Logger.error("parcelDeviceData", "parceldd dataavail: " + parcel.dataAvail());

        // Each group is read only at or above its version, in the same order writeToParcel uses,
        // so a lower version reads a leading part of the full field sequence. Fields that are not
        // read keep their defaults.
        if (parcelVersion >= 1) {
            platformId = parcel.readInt();
        }
        if (parcelVersion >= 2) {
            screenWidth = parcel.readInt();
            screenHeight = parcel.readInt();
            mac = parcel.readString();
            wol = parcel.readInt();
            sensor = parcel.readString();
            usingMac = parcel.readString();
            screenOn = parcel.readInt();
            serverAddress = parcel.readString();
            rid = parcel.readString();
        }
        if (parcelVersion >= 3) {
            apMac = parcel.readString();
            operator = parcel.readInt();
        }
        if (parcelVersion >= 4) {
            serverPort = parcel.readInt();
            musicVersion = parcel.readString();
            miVersion = parcel.readString();
        }
        if (parcelVersion >= 5) {
            protVerText = parcel.readString();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flag) {
        parcel.writeString(name);
        parcel.writeString(deviceType);
        parcel.writeString(address);
        parcel.writeString(url);
        parcel.writeInt(platformId);
        parcel.writeInt(screenWidth);
        parcel.writeInt(screenHeight);
        parcel.writeString(mac);
        parcel.writeInt(wol);
        parcel.writeString(sensor);
        parcel.writeString(usingMac);
        parcel.writeInt(screenOn);
        parcel.writeString(serverAddress);
        parcel.writeString(rid);
        parcel.writeString(apMac);
        parcel.writeInt(operator);
        parcel.writeInt(serverPort);
        parcel.writeString(musicVersion);
        parcel.writeString(miVersion);
        parcel.writeString(protVerText);
    }

    /**
     * Builds instances through the private Parcel constructor, which calls readFromParcel.
     */
    public static final Creator<ParcelDeviceData> CREATOR
            = new Creator<ParcelDeviceData>() {
        @Override
        public ParcelDeviceData createFromParcel(Parcel parcel) {
            return new ParcelDeviceData(parcel);
        }

        @Override
        public ParcelDeviceData[] newArray(int i) {
            return new ParcelDeviceData[i];
        }
    };

    /**
     * Shared by all instances. The initial 5 reads every group, and a negative value makes the
     * next readFromParcel detect the version from dataAvail.
     */
    public static int parcelVersion = 5;
}
