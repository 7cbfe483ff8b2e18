package com.evlerio.airkan.common.aidl.photo;

import android.os.Parcel;
import android.os.Parcelable;

/** A slide show style the TV offers: its type code and title. */
public class ParcelSliderType implements Parcelable {
    public byte type = 0;
    public String title = null;

    public ParcelSliderType() {
    }

    private ParcelSliderType(Parcel parcel) {
        type = parcel.readByte();
        title = parcel.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeByte(type);
        parcel.writeString(title);
    }

    public static final Creator<ParcelSliderType> CREATOR = new Creator<ParcelSliderType>() {
        @Override
        public ParcelSliderType createFromParcel(Parcel parcel) {
            return new ParcelSliderType(parcel);
        }

        @Override
        public ParcelSliderType[] newArray(int size) {
            return new ParcelSliderType[size];
        }
    };
}
