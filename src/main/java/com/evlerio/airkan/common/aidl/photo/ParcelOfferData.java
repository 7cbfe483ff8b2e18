package com.evlerio.airkan.common.aidl.photo;

import android.os.Parcel;
import android.os.Parcelable;

/** The TV's photo offer: where to send photos to (ip, port), its screen size and photo service version. */
public class ParcelOfferData implements Parcelable {
    public String ip = null;
    public int port = 0;
    public int width = 0;
    public int height = 0;
    public int photoServiceVersion = 0;

    public ParcelOfferData() {
    }

    private ParcelOfferData(Parcel parcel) {
        ip = parcel.readString();
        port = parcel.readInt();
        width = parcel.readInt();
        height = parcel.readInt();
        photoServiceVersion = parcel.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(ip);
        parcel.writeInt(port);
        parcel.writeInt(width);
        parcel.writeInt(height);
        parcel.writeInt(photoServiceVersion);
    }

    public static final Creator<ParcelOfferData> CREATOR = new Creator<ParcelOfferData>() {
        @Override
        public ParcelOfferData createFromParcel(Parcel parcel) {
            return new ParcelOfferData(parcel);
        }

        @Override
        public ParcelOfferData[] newArray(int size) {
            return new ParcelOfferData[size];
        }
    };
}
