package com.evlerio.airkan.common.aidl.photo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A photo query and its result. Flags (1 = asked/present): a showing photo, b availability of a
 * handle, f slide show types. Values: c checked handle, d showing handle, e status of the checked
 * handle, g number of slide show types.
 */
public class ParcelPhotoQueryData implements Parcelable {
    public int a = 0;
    public int b = 0;
    public short c = 0;
    public short d = 0;
    public byte e = 0;
    public int f = 0;
    public byte g = 0;

    public ParcelPhotoQueryData() {
    }

    private ParcelPhotoQueryData(Parcel parcel) {
        a = parcel.readInt();
        b = parcel.readInt();
        c = (short) parcel.readInt();
        d = (short) parcel.readInt();
        e = parcel.readByte();
        f = parcel.readInt();
        g = parcel.readByte();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(a);
        parcel.writeInt(b);
        parcel.writeInt(c);
        parcel.writeInt(d);
        parcel.writeByte(e);
        parcel.writeInt(f);
        parcel.writeByte(g);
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
