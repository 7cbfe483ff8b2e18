package com.evlerio.airkan.common.aidl.video;

import android.os.Parcel;
import android.os.Parcelable;

import com.evlerio.airkan.common.a.MediaInfo;

/**
 * Basic play data: a length, b start position, c title, d url, e extra (metadata), f device name.
 */
public class ParcelVideoBasicInfo implements Parcelable {
    public int a = -1;
    public int b = 0;
    public String c = null;
    public String d = null;
    public String e = null;
    public String f = null;

    public ParcelVideoBasicInfo() {
    }

    public ParcelVideoBasicInfo(MediaInfo info) {
        a = info.length;
        b = info.startPosition;
        c = info.title;
        d = info.url;
        e = info.extra;
        f = info.deviceName;
    }

    private ParcelVideoBasicInfo(Parcel parcel) {
        a = parcel.readInt();
        b = parcel.readInt();
        c = parcel.readString();
        d = parcel.readString();
        e = parcel.readString();
        f = parcel.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(a);
        parcel.writeInt(b);
        parcel.writeString(c);
        parcel.writeString(d);
        parcel.writeString(e);
        parcel.writeString(f);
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
