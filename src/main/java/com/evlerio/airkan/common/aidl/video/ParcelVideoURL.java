package com.evlerio.airkan.common.aidl.video;

import android.os.Parcel;
import android.os.Parcelable;

import com.evlerio.airkan.common.a.StreamEntry;

/**
 * One stream of a video: resolution, url, codec, label, width, height.
 */
public class ParcelVideoURL implements Parcelable {
    public byte resolution = 0;
    public String url = null;
    public String codec = null;
    public String label = null;
    public int width = 0;
    public int height = 0;

    public ParcelVideoURL() {
    }

    public ParcelVideoURL(StreamEntry entry) {
        resolution = entry.resolution;
        url = entry.url;
        codec = entry.codec;
        label = entry.label;
        width = entry.width;
        height = entry.height;
    }

    private ParcelVideoURL(Parcel parcel) {
        resolution = parcel.readByte();
        url = parcel.readString();
        codec = parcel.readString();
        label = parcel.readString();
        width = parcel.readInt();
        height = parcel.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeByte(resolution);
        parcel.writeString(url);
        parcel.writeString(codec);
        parcel.writeString(label);
        parcel.writeInt(width);
        parcel.writeInt(height);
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
