/*
 * Parcelable description of a service: a name, id, port, type, a list of urls and an extra string.
 * writeToParcel writes the url count before the array. readFromParcel reads that count to allocate
 * the array that readStringArray then fills, so both sides must keep the same order.
 */
package com.evlerio.airkan.common.aidl;

import android.os.Parcel;
import android.os.Parcelable;

public class ParcelService implements Parcelable {
    public String name;
    public String id;
    public int port;
    public String[] urls = null;
    public String type = null;
    public String extra = null;

    public ParcelService() {
    }

    private ParcelService(Parcel parcel) {
        readFromParcel(parcel);
    }

    private void readFromParcel(Parcel parcel) {
        name = parcel.readString();
        id = parcel.readString();
        port = parcel.readInt();
        type = parcel.readString();

        // readStringArray fills an existing array, so the array has to be allocated with the
        // written length first.
        int count = parcel.readInt();
        urls = new String[count];
        parcel.readStringArray(urls);

        extra = parcel.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(name);
        parcel.writeString(id);
        parcel.writeInt(port);
        parcel.writeString(type);

        // urls must be non-null here, because its length is written first.
        parcel.writeInt(urls.length);
        parcel.writeStringArray(urls);

        parcel.writeString(extra);
    }

    public static final Creator<ParcelService> CREATOR = new Creator<ParcelService>() {
        @Override
        public ParcelService createFromParcel(Parcel parcel) {
            return new ParcelService(parcel);
        }

        @Override
        public ParcelService[] newArray(int i) {
            return new ParcelService[i];
        }
    };

    /**
     * Returns the last url in the array, or null when the array is empty. For urls {a, b} it gives
     * b.
     */
    public String getLastUrl() {
        return urls.length > 0 ? urls[urls.length - 1] : null;
    }
}
