package com.evlerio.airkan.common.aidl.video;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A play query and its result. Flags (1 = asked/present): a length, b position, c title, d url,
 * e play status, f resolution, g source, h media id, i ci, j volume.
 * Values: k length, l position, m title, n url, o playing, p pausing, q resolution, r source,
 * s media id, t ci, u volume.
 */
public class ParcelQueryData implements Parcelable {
    public int a, b, c, d, e, f, g, h, i, j;
    public int k, l;
    public String m, n;
    public boolean o, p;
    public byte q, r;
    public long s;
    public int t;
    public byte u;

    public ParcelQueryData() {
    }

    private ParcelQueryData(Parcel parcel) {
        int[] flags = parcel.createIntArray();
        a = flags[0]; b = flags[1]; c = flags[2]; d = flags[3]; e = flags[4];
        f = flags[5]; g = flags[6]; h = flags[7]; i = flags[8]; j = flags[9];
        k = parcel.readInt();
        l = parcel.readInt();
        m = parcel.readString();
        n = parcel.readString();
        o = parcel.readInt() != 0;
        p = parcel.readInt() != 0;
        q = parcel.readByte();
        r = parcel.readByte();
        s = parcel.readLong();
        t = parcel.readInt();
        u = parcel.readByte();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeIntArray(new int[]{a, b, c, d, e, f, g, h, i, j});
        parcel.writeInt(k);
        parcel.writeInt(l);
        parcel.writeString(m);
        parcel.writeString(n);
        parcel.writeInt(o ? 1 : 0);
        parcel.writeInt(p ? 1 : 0);
        parcel.writeByte(q);
        parcel.writeByte(r);
        parcel.writeLong(s);
        parcel.writeInt(t);
        parcel.writeByte(u);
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
