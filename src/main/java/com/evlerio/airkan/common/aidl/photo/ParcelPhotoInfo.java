package com.evlerio.airkan.common.aidl.photo;

import android.os.Parcel;
import android.os.Parcelable;

/** One photo offered to the TV: its handle and title. */
public class ParcelPhotoInfo implements Parcelable {
    public short handle = 0;
    public String title = null;

    public ParcelPhotoInfo() {
    }

    private ParcelPhotoInfo(Parcel parcel) {
        handle = (short) parcel.readInt();
        title = parcel.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(handle);
        parcel.writeString(title);
    }

    public static final Creator<ParcelPhotoInfo> CREATOR = new Creator<ParcelPhotoInfo>() {
        @Override
        public ParcelPhotoInfo createFromParcel(Parcel parcel) {
            return new ParcelPhotoInfo(parcel);
        }

        @Override
        public ParcelPhotoInfo[] newArray(int size) {
            return new ParcelPhotoInfo[size];
        }
    };
}
