package com.evlerio.airkan.common.aidl.video;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A request of the TV to the phone: its control code (next, previous, ...).
 */
public class ParcelReverseRequest implements Parcelable {
    public byte code = 0;

    public ParcelReverseRequest() {
    }

    private ParcelReverseRequest(Parcel parcel) {
        code = parcel.readByte();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeByte(code);
    }

    public static final Creator<ParcelReverseRequest> CREATOR = new Creator<ParcelReverseRequest>() {
        @Override
        public ParcelReverseRequest createFromParcel(Parcel parcel) {
            return new ParcelReverseRequest(parcel);
        }

        @Override
        public ParcelReverseRequest[] newArray(int size) {
            return new ParcelReverseRequest[size];
        }
    };
}
