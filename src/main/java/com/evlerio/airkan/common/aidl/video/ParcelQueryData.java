package com.evlerio.airkan.common.aidl.video;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A play query and its result: the has* flags (1 = asked for, or present in the answer) and the values.
 */
public class ParcelQueryData implements Parcelable {
    public int hasLength, hasPosition, hasTitle, hasUrl, hasPlayStatus, hasResolution, hasSource, hasMediaId, hasCi, hasVolume;
    public int length, position;
    public String title, url;
    public boolean playing, pausing;
    public byte resolution, source;
    public long mediaId;
    public int ci;
    public byte volume;

    public ParcelQueryData() {
    }

    private ParcelQueryData(Parcel parcel) {
        int[] flags = parcel.createIntArray();
        hasLength = flags[0]; hasPosition = flags[1]; hasTitle = flags[2]; hasUrl = flags[3]; hasPlayStatus = flags[4];
        hasResolution = flags[5]; hasSource = flags[6]; hasMediaId = flags[7]; hasCi = flags[8]; hasVolume = flags[9];
        length = parcel.readInt();
        position = parcel.readInt();
        title = parcel.readString();
        url = parcel.readString();
        playing = parcel.readInt() != 0;
        pausing = parcel.readInt() != 0;
        resolution = parcel.readByte();
        source = parcel.readByte();
        mediaId = parcel.readLong();
        ci = parcel.readInt();
        volume = parcel.readByte();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeIntArray(new int[]{hasLength, hasPosition, hasTitle, hasUrl, hasPlayStatus, hasResolution, hasSource, hasMediaId, hasCi, hasVolume});
        parcel.writeInt(length);
        parcel.writeInt(position);
        parcel.writeString(title);
        parcel.writeString(url);
        parcel.writeInt(playing ? 1 : 0);
        parcel.writeInt(pausing ? 1 : 0);
        parcel.writeByte(resolution);
        parcel.writeByte(source);
        parcel.writeLong(mediaId);
        parcel.writeInt(ci);
        parcel.writeByte(volume);
    }

    public static final Creator<ParcelQueryData> CREATOR = new Creator<ParcelQueryData>() {
        @Override
        public ParcelQueryData createFromParcel(Parcel parcel) {
            return new ParcelQueryData(parcel);
        }

        @Override
        public ParcelQueryData[] newArray(int size) {
            return new ParcelQueryData[size];
        }
    };
}
