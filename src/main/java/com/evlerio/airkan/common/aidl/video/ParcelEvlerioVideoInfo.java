package com.evlerio.airkan.common.aidl.video;

import android.os.Parcel;
import android.os.Parcelable;

import com.evlerio.airkan.common.a.MediaStatus;

/**
 * The catalogue ids of a video: a media id, b ci (episode id), c source.
 */
public class ParcelEvlerioVideoInfo implements Parcelable {
    public long a = 0;
    public int b = 0;
    public byte c = 0;

    public ParcelEvlerioVideoInfo() {
    }

    public ParcelEvlerioVideoInfo(MediaStatus status) {
        a = status.mediaId;
        b = status.ci;
        c = status.source;
    }

    private ParcelEvlerioVideoInfo(Parcel parcel) {
        a = parcel.readLong();
        b = parcel.readInt();
        c = parcel.readByte();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeLong(a);
        parcel.writeInt(b);
        parcel.writeByte(c);
    }

    public static final Creator<ParcelEvlerioVideoInfo> CREATOR = new Creator<ParcelEvlerioVideoInfo>() {
        @Override
        public ParcelEvlerioVideoInfo createFromParcel(Parcel parcel) {
            return new ParcelEvlerioVideoInfo(parcel);
        }

        @Override
        public ParcelEvlerioVideoInfo[] newArray(int size) {
            return new ParcelEvlerioVideoInfo[size];
        }
    };
}
