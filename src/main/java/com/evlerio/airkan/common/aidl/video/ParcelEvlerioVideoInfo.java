package com.evlerio.airkan.common.aidl.video;

import android.os.Parcel;
import android.os.Parcelable;

import com.evlerio.airkan.common.a.MediaStatus;

/**
 * The catalogue ids of a video: media id, ci (episode id), source.
 */
public class ParcelEvlerioVideoInfo implements Parcelable {
    public long mediaId = 0;
    public int ci = 0;
    public byte source = 0;

    public ParcelEvlerioVideoInfo() {
    }

    public ParcelEvlerioVideoInfo(MediaStatus status) {
        mediaId = status.mediaId;
        ci = status.ci;
        source = status.source;
    }

    private ParcelEvlerioVideoInfo(Parcel parcel) {
        mediaId = parcel.readLong();
        ci = parcel.readInt();
        source = parcel.readByte();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeLong(mediaId);
        parcel.writeInt(ci);
        parcel.writeByte(source);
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
