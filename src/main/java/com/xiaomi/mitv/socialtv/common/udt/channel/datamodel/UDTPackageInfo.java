/*
 * Wraps an Android PackageInfo, its PackageStats and a UDTApplicationInfo, and converts them to
 * and from a JSON object whose keys are chosen by a Filter. Package fields use first-level filter
 * 1 with a second-level bitmask: 1 package name, 2 version code, 4 version name, 8 install time,
 * 16 update time, and 32 to 1024 the six size values. Application fields sit under first-level
 * filter 2. CREATOR rebuilds the mask from whichever keys are present, so toJSONObject on a parsed
 * object writes back only those keys.
 */
package com.xiaomi.mitv.socialtv.common.udt.channel.datamodel;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;

import com.xiaomi.mitv.socialtv.common.udt.channel.serial.JsonConverter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UDTPackageInfo implements JsonConverter {
    public static final String TAG = "UDTPackageInfo";

    private static final String KEY_PACKAGE_NAME = "pkgName";
    private static final String KEY_VERSION_CODE = "verCode";
    private static final String KEY_VERSION_NAME = "verName";
    private static final String KEY_FIRST_INSTALL_TIME = "installTime";
    private static final String KEY_LAST_UPDATE_TIME = "updateTime";
    private static final String KEY_CACHE_SIZE = "cacheBytes";
    private static final String KEY_CODE_SIZE = "codeBytes";
    private static final String KEY_DATA_SIZE = "dataBytes";
    private static final String KEY_EX_CACHE_SIZE = "exCacheBytes";
    private static final String KEY_EX_CODE_SIZE = "exCodeBytes";
    private static final String KEY_EX_DATA_SIZE = "exDataBytes";
    private static final String KEY_APPLICATION_INFO = "appInfo";

    /**
     * Must be non-null, since the constructor reads its packageName at once.
     */
    private final PackageInfo mInfo;
    /**
     * Decides which keys toJSONObject writes; the parser and the private add methods change it
     * after construction.
     */
    private final Filter mFilter;
    /**
     * Never null after construction; it starts with every size at zero until setPackageStats
     * replaces it.
     */
    private PackageStats mStats;
    private UDTApplicationInfo mAppInfo;

    /**
     * Parses one package object; a JSONException from any key, such as a wrong value type,
     * discards the whole object and yields null.
     */
    public static final JsonConverter.JsonStringReader<UDTPackageInfo> CREATOR = new JsonConverter.JsonStringReader<UDTPackageInfo>() {
        @Override
        public UDTPackageInfo fromJSONObject(JSONObject jsonObj) {
            if (jsonObj == null) {
                return null;
            }

            PackageInfo info = new PackageInfo();
            UDTPackageInfo udtPkgInfo = null;
            List<Integer> l = new ArrayList<Integer>();
            // Collects the second-level bits for first-level filter 1, one bit per package field
            // that is present.
            int filter = 0;
            try {
                // isNull is true for a missing key as well as a JSON null, so either case leaves
                // the PackageInfo default and the bit clear.
                if (!jsonObj.isNull(KEY_PACKAGE_NAME)) { // 包名
                    info.packageName = jsonObj.getString(KEY_PACKAGE_NAME);
                    filter |= 1;
                }
                if (!jsonObj.isNull(KEY_VERSION_CODE)) { // 版本值
                    info.versionCode = jsonObj.getInt(KEY_VERSION_CODE);
                    filter |= 2;
                }
                if (!jsonObj.isNull(KEY_VERSION_NAME)) { // 版本名
                    info.versionName = jsonObj.getString(KEY_VERSION_NAME);
                    filter |= 4;
                }
                if (!jsonObj.isNull(KEY_FIRST_INSTALL_TIME)) {// 安装时间
                    info.firstInstallTime = jsonObj.getLong(KEY_FIRST_INSTALL_TIME);
                    filter |= 8;
                }
                if (!jsonObj.isNull(KEY_LAST_UPDATE_TIME)) {// 更新时间
                    info.lastUpdateTime = jsonObj.getLong(KEY_LAST_UPDATE_TIME);
                    filter |= 16;
                }
                // For example, JSON with only pkgName and verName gives filter 1 | 4 = 5, so only
                // those two keys are written back.
                l.add(filter);
                // The object is built before the app-info and size steps because those steps add
                // bits to its Filter.
                udtPkgInfo = new UDTPackageInfo(info, 1, l);
                // 应用信息
                if (!jsonObj.isNull(KEY_APPLICATION_INFO)) {
                    UDTApplicationInfo appInfo = UDTApplicationInfo.CREATOR.fromJSONString(jsonObj
                            .getString(KEY_APPLICATION_INFO));
                    if (appInfo != null) {
                        udtPkgInfo.setUDTApplicationInfo(appInfo);

                        // Sets first-level 2 together with the app's own mask so toJSONObject
                        // emits appInfo; if that parse returns null, neither is set.
                        udtPkgInfo.addFilters(2, appInfo.getAppFilter());
                    }
                }

                boolean hasCacheSize = !jsonObj.isNull(KEY_CACHE_SIZE);
                boolean hasCodeSize = !jsonObj.isNull(KEY_CODE_SIZE);
                boolean hasDataSize = !jsonObj.isNull(KEY_DATA_SIZE);
                boolean hasExCacheSize = !jsonObj.isNull(KEY_EX_CACHE_SIZE);
                boolean hasExCodeSize = !jsonObj.isNull(KEY_EX_CODE_SIZE);
                boolean hasExDataSize = !jsonObj.isNull(KEY_EX_DATA_SIZE);

                // Stats are replaced only when at least one size key is present; otherwise the
                // constructor's zeroed stats remain.
                if (hasCacheSize || hasCodeSize || hasDataSize || hasExCacheSize || hasExCodeSize
                        || hasExDataSize) {
                    // packageName is null here when pkgName was absent.
                    PackageStats stats = new PackageStats(info.packageName);
                    if (hasCacheSize) {// 缓冲数据
                        stats.cacheSize = jsonObj.getLong(KEY_CACHE_SIZE);
                        udtPkgInfo.addPkgFilter(32);
                    }

                    if (hasCodeSize) {// 代码数据
                        stats.codeSize = jsonObj.getLong(KEY_CODE_SIZE);
                        udtPkgInfo.addPkgFilter(64);
                    }

                    if (hasDataSize) {// 应用发布的数据
                        stats.dataSize = jsonObj.getLong(KEY_DATA_SIZE);
                        udtPkgInfo.addPkgFilter(128);
                    }

                    if (hasExCacheSize) { // 外部缓冲数据
                        stats.externalCacheSize = jsonObj.getLong(KEY_EX_CACHE_SIZE);
                        udtPkgInfo.addPkgFilter(256);
                    }

                    if (hasExCodeSize) { // 外部代码
                        stats.externalCodeSize = jsonObj.getLong(KEY_EX_CODE_SIZE);
                        udtPkgInfo.addPkgFilter(512);
                    }

                    if (hasExDataSize) { // 外部数据
                        stats.externalDataSize = jsonObj.getLong(KEY_EX_DATA_SIZE);
                        udtPkgInfo.addPkgFilter(1024);
                    }

                    udtPkgInfo.setPackageStats(stats);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
            return udtPkgInfo;
        }

        @Override
        public UDTPackageInfo fromJSONString(String jsonStr) {
            if (jsonStr == null) {
                return null;
            }

            UDTPackageInfo info = null;
            try {
                // A malformed string makes the JSONObject constructor throw, and the method
                // returns null.
                info = fromJSONObject(new JSONObject(jsonStr));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return info;
        }

    };

    public UDTPackageInfo(PackageInfo info) {
        // 2047 is 2^11 - 1, so every package bit from 1 to 1024 is set; application fields stay
        // off because first-level 2 is not set.
        this(info, new Filter(1, new Integer[] { 2047 }));
    }

    public UDTPackageInfo(PackageInfo info, int f1, Integer[] f2) {
        this(info, new Filter(f1, f2));
    }

    public UDTPackageInfo(PackageInfo info, int f1, List<Integer> f2) {
        this(info, new Filter(f1, f2));
    }

    public UDTPackageInfo(PackageInfo info, Filter filter) {
        super();

        mInfo = info;
        mFilter = filter;

        // Gives the size getters zero values instead of failing when no stats are supplied.
        mStats = new PackageStats(mInfo.packageName);

        // mAppInfo is therefore never null, and it gets the same Filter instance as this object.
        if (mInfo.applicationInfo != null) {
            mAppInfo = new UDTApplicationInfo(mInfo.applicationInfo, mFilter);
        } else {
            mAppInfo = new UDTApplicationInfo(new ApplicationInfo(), mFilter);
        }
    }

    public PackageInfo getPackageInfo() {
        return mInfo;
    }

    public Filter getFilter() {
        return mFilter;
    }

    /*
     * 第二级值
     */
    public String getPackageName() {
        return mInfo.packageName;
    }

    public int getVersionCode() {
        return mInfo.versionCode;
    }

    public String getVersionName() {
        return mInfo.versionName;
    }

    public long getFirstInstallTime() {
        return mInfo.firstInstallTime;
    }

    public long getLastUpdateTime() {
        return mInfo.lastUpdateTime;
    }

    /*
     * 第三级值
     */
    private void setUDTApplicationInfo(UDTApplicationInfo appInfo) {
        mAppInfo = appInfo;
    }

    public UDTApplicationInfo getUDTApplicationInfo() {
        return mAppInfo;
    }

    /*
     * 第四级数据
     */
    public String getClassName() {
        return mAppInfo.getClassName();
    }

    public String getName() {
        return mAppInfo.getName();
    }

    public int getFlags() {
        return mAppInfo.getFlags();
    }

    public boolean isSystem() {
        return mAppInfo.isSystem();
    }

    public String getLabel() {
        return mAppInfo.getLabel();
    }

    public void setLabel(String label) {
        mAppInfo.setLabel(label);
    }

    public byte[] getIconData() {
        return mAppInfo.getIconData();
    }

    public void setIconData(byte[] iconData) {
        mAppInfo.setIconData(iconData);
    }

    public byte[] getLogoData() {
        return mAppInfo.getLogoData();
    }

    public void setLogoData(byte[] logoData) {
        mAppInfo.setLogoData(logoData);
    }

    public void setPackageStats(PackageStats stats) {
        mStats = stats;
    }

    /**
     * Sums internal and external values; for example, a cache of 100 and an external cache of 20
     * give 120.
     */
    public long getTotalCacheSize() {
        return getCacheSize() + getExternalCacheSize();
    }

    public long getCacheSize() {
        return mStats.cacheSize;
    }

    public long getExternalCacheSize() {
        return mStats.externalCacheSize;
    }

    public long getTotalCodeSize() {
        return getCodeSize() + getExternalCodeSize();
    }

    public long getCodeSize() {
        return mStats.codeSize;
    }

    public long getExternalCodeSize() {
        return mStats.externalCodeSize;
    }

    public long getTotalDataSize() {
        return getDataSize() + getExternalDataSize();
    }

    public long getDataSize() {
        return mStats.dataSize;
    }

    public long getExternalDataSize() {
        return mStats.externalDataSize;
    }

    public void setLaunchCount(int launchCount) {
        mAppInfo.setLaunchCount(launchCount);
    }

    public int getLaunchCount() {
        return mAppInfo.getLaunchCount();
    }

    public void setUageTime(long TotalTimeInForeground) {
        mAppInfo.setUageTime(TotalTimeInForeground);
    }

    public long getUsageTime() {
        return mAppInfo.getUsageTime();
    }

    private void addPkgFilter(int f2) {
        // Package-level bits always go under first-level filter 1.
        mFilter.addSecondLevelFilter(1, f2);
    }

    private boolean hasPkgFilter(int f2) {
        return mFilter.hasSecondLevelFilter(1, f2);
    }

    /**
     * Marks group f1 as enabled and then adds the mask f2 inside it.
     */
    private void addFilters(int f1, int f2) {
        mFilter.addFirstLevelFilter(f1);
        mFilter.addSecondLevelFilter(f1, f2);
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject jsonObj = new JSONObject();

        try {
            Filter filter = getFilter();
            // The application object is written only when first-level 2 is set, which the default
            // constructor does not do.
            if (filter.hasFirstLevelFilter(2)) {

                UDTApplicationInfo appInfo = getUDTApplicationInfo();
                if (appInfo != null) {
                    jsonObj.put(KEY_APPLICATION_INFO, appInfo.toJSONObject());
                }
            }

            if (filter.hasFirstLevelFilter(1)) {
                // Null name fields are skipped, so the key is left out rather than written as
                // null.
                if (hasPkgFilter(1) && getPackageName() != null) {
                    jsonObj.put(KEY_PACKAGE_NAME, getPackageName());
                }

                if (hasPkgFilter(2)) {
                    jsonObj.put(KEY_VERSION_CODE, getVersionCode());
                }

                if (hasPkgFilter(4) && getVersionName() != null) {
                    jsonObj.put(KEY_VERSION_NAME, getVersionName());
                }

                if (hasPkgFilter(8)) {
                    jsonObj.put(KEY_FIRST_INSTALL_TIME, getFirstInstallTime());
                }

                if (hasPkgFilter(16)) {
                    jsonObj.put(KEY_LAST_UPDATE_TIME, getLastUpdateTime());
                }

                // cacheBytes, codeBytes and dataBytes carry the internal-plus-external totals,
                // while the ex* keys carry only the external part.
                if (hasPkgFilter(32)) {
                    jsonObj.put(KEY_CACHE_SIZE, getTotalCacheSize());
                }

                if (this.hasPkgFilter(64)) {
                    jsonObj.put(KEY_CODE_SIZE, getTotalCodeSize());
                }

                if (this.hasPkgFilter(128)) {
                    jsonObj.put(KEY_DATA_SIZE, getTotalDataSize());
                }

                if (this.hasPkgFilter(256)) {
                    jsonObj.put(KEY_EX_CACHE_SIZE, getExternalCacheSize());
                }

                if (this.hasPkgFilter(512)) {
                    jsonObj.put(KEY_EX_CODE_SIZE, getExternalCodeSize());
                }

                if (this.hasPkgFilter(1024)) {
                    jsonObj.put(KEY_EX_DATA_SIZE, getExternalDataSize());
                }
            }
        } catch (JSONException e) {
            // If any put fails, the keys already added are still returned.
            e.printStackTrace();
        }

        return jsonObj;
    }

}
