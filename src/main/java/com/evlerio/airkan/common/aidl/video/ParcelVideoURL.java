package com.evlerio.airkan.common.aidl.video;

import android.os.Parcel;
import android.os.Parcelable;

import com.evlerio.airkan.common.a.StreamEntry;

/**
 * One stream of a video: a resolution, b url, c codec, d label, e width, f height.
 */
public class ParcelVideoURL implements Parcelable {
    public byte a = 0;
    public String b = null;
    public String c = null;
    public String d = null;
    public int e = 0;
    public int f = 0;

    public ParcelVideoURL() {
    }

    public ParcelVideoURL(StreamEntry entry) {
        a = entry.resolution;
        b = entry.url;
        c = entry.codec;
        d = entry.label;
        e = entry.width;
        f = entry.height;
    }

    private ParcelVideoURL(Parcel parcel) {
        a = parcel.readByte();
        b = parcel.readString();
        c = parcel.readString();
        d = parcel.readString();
        e = parcel.readInt();
        f = parcel.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeByte(a);
        parcel.writeString(b);
        parcel.writeString(c);
        parcel.writeString(d);
        parcel.writeInt(e);
        parcel.writeInt(f);
    }

    public static final Creator<ParcelVideoURL> CREATOR = new Creator<ParcelVideoURL>() {
        @Override
        public ParcelVideoURL createFromParcel(Parcel parcel) {
            return new ParcelVideoURL(parcel);
        }

        @Override
        public ParcelVideoURL[] newArray(int size) {
            return new ParcelVideoURL[size];
        }
    };
}
