package com.evlerio.airkan.common.aidl.photo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A photo query and its result: the has* flags (1 = asked for, or present in the answer) and the values.
 */
public class ParcelPhotoQueryData implements Parcelable {
    public int hasShowing = 0;
    public int hasAvailability = 0;
    public short checkedHandle = 0;
    public short showingHandle = 0;
    public byte checkedStatus = 0;
    public int hasSliderTypes = 0;
    public byte sliderTypeCount = 0;

    public ParcelPhotoQueryData() {
    }

    private ParcelPhotoQueryData(Parcel parcel) {
        hasShowing = parcel.readInt();
        hasAvailability = parcel.readInt();
        checkedHandle = (short) parcel.readInt();
        showingHandle = (short) parcel.readInt();
        checkedStatus = parcel.readByte();
        hasSliderTypes = parcel.readInt();
        sliderTypeCount = parcel.readByte();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(hasShowing);
        parcel.writeInt(hasAvailability);
        parcel.writeInt(checkedHandle);
        parcel.writeInt(showingHandle);
        parcel.writeByte(checkedStatus);
        parcel.writeInt(hasSliderTypes);
        parcel.writeByte(sliderTypeCount);
    }

    public static final Creator<ParcelPhotoQueryData> CREATOR = new Creator<ParcelPhotoQueryData>() {
        @Override
        public ParcelPhotoQueryData createFromParcel(Parcel parcel) {
            return new ParcelPhotoQueryData(parcel);
        }

        @Override
        public ParcelPhotoQueryData[] newArray(int size) {
            return new ParcelPhotoQueryData[size];
        }
    };
}
