package com.evlerio.airkan.common.aidl.video;

import android.os.Parcel;
import android.os.Parcelable;

import com.evlerio.airkan.common.a.MediaInfo;

/**
 * Basic play data: length, start position, title, url, extra metadata, device name.
 */
public class ParcelVideoBasicInfo implements Parcelable {
    public int length = -1;
    public int position = 0;
    public String title = null;
    public String url = null;
    public String metadata = null;
    public String deviceName = null;

    public ParcelVideoBasicInfo() {
    }

    public ParcelVideoBasicInfo(MediaInfo info) {
        length = info.length;
        position = info.startPosition;
        title = info.title;
        url = info.url;
        metadata = info.extra;
        deviceName = info.deviceName;
    }

    private ParcelVideoBasicInfo(Parcel parcel) {
        length = parcel.readInt();
        position = parcel.readInt();
        title = parcel.readString();
        url = parcel.readString();
        metadata = parcel.readString();
        deviceName = parcel.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(length);
        parcel.writeInt(position);
        parcel.writeString(title);
        parcel.writeString(url);
        parcel.writeString(metadata);
        parcel.writeString(deviceName);
    }

    public static final Creator<ParcelVideoBasicInfo> CREATOR = new Creator<ParcelVideoBasicInfo>() {
        @Override
        public ParcelVideoBasicInfo createFromParcel(Parcel parcel) {
            return new ParcelVideoBasicInfo(parcel);
        }

        @Override
        public ParcelVideoBasicInfo[] newArray(int size) {
            return new ParcelVideoBasicInfo[size];
        }
    };
}
