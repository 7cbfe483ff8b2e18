/*
 * Keeps the phone's view of the apps installed on the TV, keyed by package name, and announces
 * each change as a local broadcast. Single updates and batches only add or upgrade entries, and
 * removeApp deletes one. requestUpdate fetches the full list from the remote side, and
 * parseAppList diffs it against the previous map. Each change set goes through broadcastChanges as
 * a list of LocalChangeAppInfo objects tagged ADD, UPDATE or DELETE, sent in the "apps" extra of a
 * LOCAL_APP_CHANGED intent. clearApps empties the map without any broadcast.
 */
package com.xiaomi.assistant.app.manager;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.assistant.app.brief.AppBriefInfo;
import com.xiaomi.mitv.phone.tvassistant.service.AssistantDelegate;
import com.xiaomi.mitv.phone.tvassistant.udt.SocialRequestManager;
import com.xiaomi.mitv.rpc.Callback2;
import com.xiaomi.mitv.socialtv.common.net.app.model.AppInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 本地app manager
 */
class AppLocalManager {
    /**
     * Maps each package name to its latest known record; parseAppList replaces the whole map.
     */
    private HashMap<String, AppBriefInfo> apps = new HashMap<>();

    private LocalBroadcastManager broadcastManager;

    public AppLocalManager() {
        // The assistant delegate must already exist when this object is built, since its context
        // is read here.
        broadcastManager = LocalBroadcastManager.getInstance(AssistantDelegate.getExistingInstance().getContext());
    }

    /**
     * app添加
     */
    public void updateApp(AppBriefInfo app) {
        // Records without a package name are ignored, because the package name is the map key.
        if (app == null || app.getPackageName() == null) {
            return;
        }
        ArrayList<AppOperationManager.LocalChangeApp> changes = new ArrayList<AppOperationManager.LocalChangeApp>();
        //不能添加老的app
        if (apps.containsKey(app.getPackageName())) {
            // Only a strictly higher appCode replaces an existing record: with 5 stored, an
            // incoming 5 returns here with no broadcast, while an incoming 6 is stored and
            // reported as UPDATE.
            if (apps.get(app.getPackageName()).getAppCode() >= app.getAppCode()) {
                return;
            }

            changes.add(new LocalChangeAppInfo(app, AppOperationManager.LocalChangeApp.ChangeType.UPDATE));
        } else {
            changes.add(new LocalChangeAppInfo(app, AppOperationManager.LocalChangeApp.ChangeType.ADD));
        }

        apps.put(app.getPackageName(), app);
        broadcastChanges(changes);
    }

    /**
     * Applies the same version rule to each item but sends one broadcast for the whole batch; null
     * items and items without a package name are skipped, and a batch with no accepted item sends
     * nothing.
     */
    public void updateApps(List<AppBriefInfo> newApps) {
        if (newApps == null || newApps.size() <= 0) {
            return;
        }

        ArrayList<AppOperationManager.LocalChangeApp> changes = new ArrayList<AppOperationManager.LocalChangeApp>();
        for (AppBriefInfo app : newApps) {
            if (app == null || app.getPackageName() == null) {
                continue;
            }

            //不能添加老的app
            if (apps.containsKey(app.getPackageName())) {
                if (apps.get(app.getPackageName()).getAppCode() >= app.getAppCode()) {
                    continue;
                }

                changes.add(new LocalChangeAppInfo(app, AppOperationManager.LocalChangeApp.ChangeType.UPDATE));
            } else {
                changes.add(new LocalChangeAppInfo(app, AppOperationManager.LocalChangeApp.ChangeType.ADD));
            }
            apps.put(app.getPackageName(), app);
        }
        broadcastChanges(changes);
    }

    public boolean containsApp(String packageName) {
        if (packageName != null) {
            return apps.containsKey(packageName);
        }

        return false;
    }

    public boolean isOlderThan(String packageName, int appCode) {
        if (packageName != null) {
            AppBriefInfo briefInfo = apps.get(packageName);
            // Returns true only when the package is known and its stored code is below the given
            // one: a stored 3 against 4 gives true, against 3 gives false, and an unknown package
            // gives false.
            return briefInfo != null && briefInfo.getAppCode() < appCode;
        }
        return false;
    }

    public void removeApp(String packageName) {
        if (packageName == null) {
            return;
        }

        // DELETE is broadcast only when the package was actually known.
        AppBriefInfo info = apps.remove(packageName);
        if (info != null) {
            ArrayList<AppOperationManager.LocalChangeApp> changes = new ArrayList<AppOperationManager.LocalChangeApp>();
            changes.add(new LocalChangeAppInfo(info, AppOperationManager.LocalChangeApp.ChangeType.DELETE));
            broadcastChanges(changes);
        }
    }

    public void clearApps() {
        // Sends no broadcast, so receivers keep their last view until the next change.
        apps.clear();
    }

    public void requestUpdate() {
        Log.d("AppLocalManager", "request update");
        SocialRequestManager manager = AssistantDelegate.getExistingInstance().getUdtManager();
        // Asks the remote side for its installed packages; a reply is diffed against the current
        // map, and a failure deletes every known app and reports each deletion.
        manager.getSocialRequest().getInstalledPackages(786959)
                .send(manager.getRemoteTarget(), new Callback2() {
                    @Override
                    public void onSuccess(String result, byte[] bytes) {
                        parseAppList(result);
                    }

                    @Override
                    public void onFailure(int i, String s) {
                        Log.d("AppLocalManager", "get app failed,code:" + i + ",msg:" + s);
                        removeAllAndNotify();
                    }
                });
    }

    private void parseAppList(String result) {
        Log.d("AppLocalManager", "parse app:" + result);
        if (result != null) {
            ArrayList<AppOperationManager.LocalChangeApp> changes = new ArrayList<AppOperationManager.LocalChangeApp>();
            // The new map is swapped in before parsing, so the entries still left in oldApps at
            // the end are exactly the packages that have disappeared.
            final HashMap<String, AppBriefInfo> oldApps = apps;
            apps = new HashMap<String, AppBriefInfo>();
            try {
                JSONArray array = new JSONArray(result);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.optJSONObject(i);
                    if (object != null) {
                        String packageName = object.optString("package");
                        if (TextUtils.isEmpty(packageName)) {
                            continue;
                        }
                        String versionName = object.optString("verName");
                        String label = object.optString("label");
                        String size = object.optString("totalSize");
                        int versionCode = object.optInt("verCode");
                        // Records built from this list have no icon URL; the remote fields
                        // package, verName, label, totalSize and verCode fill the rest.
                        AppRecord record = new AppRecord(versionName, label, packageName, null, size, versionCode);
                        apps.put(packageName, record);

                        // A package that was present before is only dropped from oldApps, so a
                        // version change in this list is stored but not reported as UPDATE.
                        if (oldApps.containsKey(packageName)) {
                            oldApps.remove(packageName);
                        } else {
                            changes.add(new LocalChangeAppInfo(record, AppOperationManager.LocalChangeApp.ChangeType.ADD));
                        }
                    }
                }

                Iterator<Map.Entry<String, AppBriefInfo>> it = oldApps.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, AppBriefInfo> entry = it.next();
                    changes.add(new LocalChangeAppInfo(entry.getValue(), AppOperationManager.LocalChangeApp.ChangeType.DELETE));
                    it.remove();
                }

                // If parsing throws, apps keeps only the entries built before the error and
                // nothing is broadcast; a null result leaves the map untouched.
                broadcastChanges(changes);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    private void removeAllAndNotify() {
        ArrayList<AppOperationManager.LocalChangeApp> changes = new ArrayList<AppOperationManager.LocalChangeApp>();
        Iterator<Map.Entry<String, AppBriefInfo>> it = apps.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, AppBriefInfo> entry = it.next();
            // Every entry is removed, but only entries with both a key and a value are reported as
            // DELETE.
            if (entry.getKey() != null && entry.getValue() != null) {
                changes.add(new LocalChangeAppInfo(entry.getValue(), AppOperationManager.LocalChangeApp.ChangeType.DELETE));
            }
            it.remove();
        }
        broadcastChanges(changes);
    }

    private void broadcastChanges(ArrayList<AppOperationManager.LocalChangeApp> changes) {
        // Null or empty change lists are not sent, so receivers never get an empty "apps" extra.
        if (changes != null && changes.size() > 0) {
            Intent intent = new Intent("com.xiaomi.assistant.LOCAL_APP_CHANGED");
            intent.putParcelableArrayListExtra("apps", changes);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * The broadcast payload: a copy of the app's fields plus the change type, made Parcelable so
     * the list can travel in the intent extra.
     */
    private static class LocalChangeAppInfo extends AppRecord implements AppOperationManager.LocalChangeApp {

        AppOperationManager.LocalChangeApp.ChangeType changeType;

        private LocalChangeAppInfo(AppBriefInfo app, ChangeType changeType) {
            this.changeType = changeType;
            // A null app yields null strings and version code 0.
            this.iconUrl = app != null ? app.getIconUrl() : null;
            this.appName = app != null ? app.getAppName() : null;
            this.packageName = app != null ? app.getPackageName() : null;
            this.totalSize = app != null ? app.getSize() : null;
            this.versionName = app != null ? app.getVersionName() : null;
            this.versionCode = app != null ? app.getAppCode() : 0;
        }

        private LocalChangeAppInfo(Parcel in) {
            // Fields must be read in the order writeToParcel writes them; the change type travels
            // as its enum name and is restored with valueOf.
            this.iconUrl = in.readString();
            this.appName = in.readString();
            this.packageName = in.readString();
            this.totalSize = in.readString();
            this.versionName = in.readString();
            this.versionCode = in.readInt();
            this.changeType = ChangeType.valueOf(in.readString());
        }

        @Override
        public ChangeType getChangeType() {
            return changeType;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("LocalChangeApp{");
            sb.append("changeType=").append(changeType);
            sb.append(", appName=").append(appName);
            sb.append('}');
            return sb.toString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(iconUrl);
            dest.writeString(appName);
            dest.writeString(packageName);
            dest.writeString(totalSize);
            dest.writeString(versionName);
            dest.writeInt(versionCode);
            dest.writeString(changeType.name());
        }

        /**
         * Parcelable needs this static CREATOR to rebuild instances and arrays from a parcel.
         */
        public static final Parcelable.Creator<LocalChangeAppInfo> CREATOR = new Parcelable.Creator<LocalChangeAppInfo>() {
            @Override
            public LocalChangeAppInfo createFromParcel(Parcel in) {
                return new LocalChangeAppInfo(in);
            }

            @Override
            public LocalChangeAppInfo[] newArray(int size) {
                return new LocalChangeAppInfo[size];
            }
        };
    }

    /**
     * A plain AppBriefInfo value object; getAppCode returns versionCode, which drives the version
     * comparisons above.
     */
    static class AppRecord implements AppBriefInfo {

        String versionName;
        String appName;
        String packageName;
        String iconUrl;
        String totalSize;
        int versionCode;

        AppRecord() {
        }

        /**
         * Maps an overview through its getters: packageName comes from getName(), which is why
         * callers check getName() for null. appName comes from getPackageName(), iconUrl from
         * getDescription(), totalSize from getRank() as text, and versionName from
         * getDownloadUrl(). A null overview gives null fields and code 0.
         */
        AppRecord(AppInfo.AppOverview app) {
            this.iconUrl = app != null ? app.getDescription() : null;
            this.appName = app != null ? app.getPackageName() : null;
            this.packageName = app != null ? app.getName() : null;
            this.totalSize = app != null ? String.valueOf(app.getRank()) : null;
            this.versionName = app != null ? app.getDownloadUrl() : null;
            this.versionCode = app != null ? app.getVersionCode() : 0;
        }

        /**
         * The argument order is version name, app name, package name, icon URL, size, version
         * code, and parseAppList relies on it.
         */
        public AppRecord(String versionName, String appName, String packageName, String iconUrl, String totalSize, int versionCode) {
            this.versionName = versionName;
            this.appName = appName;
            this.packageName = packageName;
            this.iconUrl = iconUrl;
            this.totalSize = totalSize;
            this.versionCode = versionCode;
        }

        @Override
        public String getVersionName() {
            return versionName;
        }

        @Override
        public String getAppName() {
            return appName;
        }

        @Override
        public String getIconUrl() {
            return iconUrl;
        }

        @Override
        public String getPackageName() {
            return packageName;
        }

        @Override
        public String getSize() {
            return totalSize;
        }

        @Override
        public int getAppCode() {
            return versionCode;
        }
    }
}
