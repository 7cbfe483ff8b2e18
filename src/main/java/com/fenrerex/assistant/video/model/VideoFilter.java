/*
 * A selectable filter option (name, numeric type, display label and checked state) that can be
 * passed between Android components through a Parcel.
 */
package com.fenrerex.assistant.video.model;

import android.os.Parcel;
import android.os.Parcelable;

public class VideoFilter implements Parcelable {
    String name = null;
    int type = 0;
    String label = "";
    boolean checked = false;

    public static final Creator<VideoFilter> CREATOR = new Creator<VideoFilter>() {

        @Override
        public VideoFilter createFromParcel(Parcel source) {
            return new VideoFilter(source);
        }

        @Override
        public VideoFilter[] newArray(int size) {
            return new VideoFilter[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them: name, type, checked, label.
     * Changing one order without the other corrupts every field after the change.
     */
    public VideoFilter(Parcel in) {
        name = in.readString();
        type = in.readInt();
        // checked is written with writeValue, so it comes back boxed and is unboxed here.
        checked = (Boolean) in.readValue(null);
        label = in.readString();
    }

    /**
     * With this constructor, label stays "" and checked stays false.
     */
    public VideoFilter(String name, int type) {
        this.name = name;
        this.type = type;
    }

    public VideoFilter(String name, int type, String label) {
        this.name = name;
        this.type = type;
        this.label = label;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public String getLabel() {
        return label;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeInt(type);
        dest.writeValue(checked);
        dest.writeString(label);
    }
}
