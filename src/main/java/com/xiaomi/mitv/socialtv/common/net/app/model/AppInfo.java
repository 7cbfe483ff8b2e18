/*
 * Defines the app data model: AppInfo holds a title, keywords, tags, category tabs and overviews,
 * while the nested AppCategory, AppTag and AppOverview types carry the individual parts.
 * AppOverview is the record for one app and can cross an Android Parcel. writeToParcel and
 * CREATOR.createFromParcel handle the same seventeen fields in the same order, so the two must
 * change together. The fields installed and enabled and the icon Drawable are not parcelled, so
 * after a round trip they return at their defaults.
 */
package com.xiaomi.mitv.socialtv.common.net.app.model;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

public class AppInfo {
    /**
     * Starts as an empty overview, so getOverview is non-null unless setOverview is given null.
     */
    private AppOverview overview = new AppOverview();
    private String title;
    /**
     * The arrays below are stored exactly as passed, not copied, and stay null until set.
     */
    private AppOverview[] overviews;
    private AppCategory[] tabs;
    private String[] keywords;
    private String[] tags;

    public AppInfo() {

    }

    public AppOverview[] getOverviews() {
        return overviews;
    }

    public void setOverviews(AppOverview[] overviews) {
        this.overviews = overviews;
    }

    public String[] getTags() {
        return tags;
    }

    public void setKeywords(String[] keywords) {
        this.keywords = keywords;
    }

    public void setTags(String[] tags) {
        this.tags = tags;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTabs(AppCategory[] tabs) {
        this.tabs = tabs;
    }

    public AppOverview getOverview() {
        return overview;
    }

    public void setOverview(AppOverview overview) {
        this.overview = overview;
    }

    /**
     * A category with a title and an integer priority; nothing here orders categories by priority.
     */
    static public class AppCategory {

        private String title;
        private int priority;

        public int getPriority() {
            return priority;
        }

        public void setPriority(int priority) {
            this.priority = priority;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }
    }

    /**
     * Label-value pair; of the two, only the label can be read back here.
     */
    static public class AppTag {
        private String label;
        private String value;

        public void setLabel(String label) {
            this.label = label;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public String getLabel() {
            return label;
        }
    }

    static public class AppOverview implements Parcelable {

        /**
         * Rebuilds an overview by reading seven strings, then versionCode, rating, four longs and
         * four ints, which is exactly the order writeToParcel writes them. Reordering either side
         * shifts every later field into the wrong slot. A null parcel yields null.
         */
        public static final Parcelable.Creator<AppOverview> CREATOR =
                new Creator<AppOverview>() {
            @Override
            public AppOverview createFromParcel(Parcel parcel) {
                AppOverview overiew = null;
                if (parcel != null) {
                    overiew = new AppOverview();
                    overiew.packageName = parcel.readString();
                    overiew.description = parcel.readString();
                    overiew.version = parcel.readString();
                    overiew.iconUrl = parcel.readString();
                    overiew.downloadUrl = parcel.readString();
                    overiew.name = parcel.readString();
                    overiew.signature = parcel.readString();
                    overiew.versionCode = parcel.readInt();
                    overiew.rating = parcel.readFloat();
                    overiew.size = parcel.readLong();
                    overiew.updatedAt = parcel.readLong();
                    overiew.createdAt = parcel.readLong();
                    overiew.lastModified = parcel.readLong();
                    overiew.installs = parcel.readInt();
                    overiew.rank = parcel.readInt();
                    overiew.position = parcel.readInt();
                    overiew.sdkVersion = parcel.readInt();
                }
                return overiew;
            }

            @Override
            public AppOverview[] newArray(int i) {
                return new AppOverview[i];
            }
        };

        private String packageName;
        private String description;
        private String version;
        private String iconUrl;
        private String downloadUrl;
        private String name;
        private String signature;
        /**
         * Defaults: versionCode and updatedAt start at -1, sdkVersion at 9, and the others at
         * zero, false or null. A parcelled copy keeps these defaults only for the fields the
         * parcel does not carry.
         */
        private int versionCode = -1;
        private float rating = 0.0f;
        private long size = 0;
        private long updatedAt = -1;
        private long createdAt;
        private long lastModified;
        private int installs = 0;
        private int rank;
        private int position;
        private int sdkVersion = 9;
        /**
         * Not parcelled, so an overview recreated from a Parcel always has installed and enabled
         * set to false.
         */
        private boolean installed = false;
        private boolean enabled = false;

        /**
         * Public and not parcelled, so an icon set here is lost when the overview crosses a Parcel
         * and has to be set again.
         */
        public Drawable icon;

        public void setInstalls(int installs) {
            this.installs = installs;
        }

        public int getSdkVersion() {
            return sdkVersion;
        }

        public void setSdkVersion(int sdkVersion) {
            this.sdkVersion = sdkVersion;
        }

        public int getInstalls() {
            return installs;
        }

        public void setInstalled(boolean installed) {
            this.installed = installed;
        }

        public boolean isInstalled() {
            return installed;
        }

        public float getRating() {
            return rating;
        }

        public void setRating(float rating) {
            this.rating = rating;
        }

        public int getRank() {
            return rank;
        }

        public void setRank(int rank) {
            this.rank = rank;
        }

        public int getPosition() {
            return position;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getVersionCode() {
            return versionCode;
        }

        public void setVersionCode(int versionCode) {
            this.versionCode = versionCode;
        }

        public String getPackageName() {
            return packageName;
        }

        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }

        public long getUpdatedAt() {
            return updatedAt;
        }

        public void setUpdatedAt(long updatedAt) {
            this.updatedAt = updatedAt;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getIconUrl() {
            return iconUrl;
        }

        public void setIconUrl(String iconUrl) {
            this.iconUrl = iconUrl;
        }

        public String getVersion() {
            return version;
        }

        public void setVersion(String version) {
            this.version = version;
        }

        public String getDownloadUrl() {
            return downloadUrl;
        }

        public void setDownloadUrl(String downloadUrl) {
            this.downloadUrl = downloadUrl;
        }

        public long getSize() {
            return size;
        }

        public void setSize(long size) {
            this.size = size;
        }

        public void setCreatedAt(long createdAt) {
            this.createdAt = createdAt;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public boolean isEnabled() {
            return this.enabled;
        }

        /**
         * Yields a short form padded with a space at each end. For example, package
         * "com.example.tv" and name "Player" give " app(com.example.tv,Player) ", and unset values
         * print as null.
         */
        public String toString() {
            return " app(" + getPackageName() + ","+getName()+") ";
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeString(packageName);
            parcel.writeString(description);
            parcel.writeString(version);
            parcel.writeString(iconUrl);
            parcel.writeString(downloadUrl);
            parcel.writeString(name);
            parcel.writeString(signature);
            parcel.writeInt(versionCode);
            parcel.writeFloat(rating);
            parcel.writeLong(size);
            parcel.writeLong(updatedAt);
            parcel.writeLong(createdAt);
            parcel.writeLong(lastModified);
            parcel.writeInt(installs);
            parcel.writeInt(rank);
            parcel.writeInt(position);
            parcel.writeInt(sdkVersion);
        }
    }

}
