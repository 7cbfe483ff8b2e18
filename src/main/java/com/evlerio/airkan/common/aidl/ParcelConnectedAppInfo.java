/*
 * Carries a connected app's name and version code through a Parcel. writeToParcel and
 * readFromParcel use the same order, string then int. CREATOR rebuilds instances through the
 * private Parcel constructor.
 */
package com.evlerio.airkan.common.aidl;

import android.os.Parcel;
import android.os.Parcelable;

public class ParcelConnectedAppInfo implements Parcelable {
    public String name;
    public int versionCode;

    public ParcelConnectedAppInfo() {
    }

    private ParcelConnectedAppInfo(Parcel parcel) {
        readFromParcel(parcel);
    }

    /**
     * Must read fields in exactly the order writeToParcel writes them, because a Parcel holds no
     * field names. Reordering one side breaks the other.
     */
    public void readFromParcel(Parcel parcel) {
        name = parcel.readString();
        versionCode = parcel.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flag) {
        parcel.writeString(name);
        parcel.writeInt(versionCode);
    }

    public static final Creator<ParcelConnectedAppInfo> CREATOR
            = new Creator<ParcelConnectedAppInfo>() {
        @Override
        public ParcelConnectedAppInfo createFromParcel(Parcel parcel) {
            return new ParcelConnectedAppInfo(parcel);
        }

        @Override
        public ParcelConnectedAppInfo[] newArray(int i) {
            return new ParcelConnectedAppInfo[i];
        }
    };
}
