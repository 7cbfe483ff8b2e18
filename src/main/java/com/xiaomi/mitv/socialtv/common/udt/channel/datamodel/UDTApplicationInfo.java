/*
 * Wraps a platform ApplicationInfo with a label, icon and logo bytes, a launch count and a usage
 * time. It serializes the subset of these chosen by bit flags held in mFilter under level 2.
 * toJSONObject checks one bit per field through hasAppFilter. CREATOR rebuilds an instance from
 * that JSON and sets a bit for each key it finds, so serializing the result again writes the same
 * fields. Icon and logo go out only as byte lengths and are never read back.
 */
package com.xiaomi.mitv.socialtv.common.udt.channel.datamodel;

import android.content.pm.ApplicationInfo;

import com.xiaomi.mitv.socialtv.common.udt.channel.serial.JsonConverter;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UDTApplicationInfo implements JsonConverter {

	public static final String TAG = UDTApplicationInfo.class.getSimpleName();

	private final ApplicationInfo mInfo;
	private final Filter mFilter;

	private static final String KEY_ITEM_NAME = "name";
	private static final String KEY_ITEM_PACKAGE_NAME = "pkgName";
	private static final String KEY_CLASS_NAME = "clsName";
	private static final String KEY_FLAGS = "flags";
	private static final String KEY_ITEM_LABEL = "label";
	private static final String KEY_ITEM_ICON = "iconBytes";
	private static final String KEY_ITEM_LOGO = "logoBytes";
	private static final String KEY_LAUNCH_COUNT = "launchCount";
	private static final String KEY_USAGE_TIME = "useTime";
	
	private String mLabel;
	private byte[] mIconData;
	private byte[] mLogoData;
	private int mLaunchCount;
	private long mUsageTime;

	/**
	 * Delegates to the Filter constructor with first level 2 and a second-level array holding 31;
	 * the other constructors let the caller pick both levels.
	 */
	public UDTApplicationInfo(ApplicationInfo info) {
		this(info, new Filter(2,new Integer[]{31}));
	}

	public UDTApplicationInfo(ApplicationInfo info, int firstLevelFilter, Integer[] integers) {
		this(info, new Filter(firstLevelFilter, integers));
	}
	
	public UDTApplicationInfo(ApplicationInfo info, int firstLevelFilter, List<Integer> secondLevelFilterList) {
		this(info, new Filter(firstLevelFilter, secondLevelFilterList));
	}
	
	public UDTApplicationInfo(ApplicationInfo info, Filter filter) {
		mInfo = info;
		mFilter = filter;
	}
	
	public ApplicationInfo getApplicationInfo() {
		return mInfo;
	}
	
	public Filter getFilter() {
		return mFilter;
	}
	
	public String getClassName() {
		return mInfo.className;
	}
	
	public String getName() {
		return mInfo.name;
	}
	
	public String getPackageName() {
		return mInfo.packageName;
	}
	
	public int getFlags() {
		return mInfo.flags;
	}
	
	/**
	 * Tests the platform's FLAG_SYSTEM bit in the wrapped flags; the static overload does the same
	 * for a raw flags value.
	 */
	public boolean isSystem() {
		return (mInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM;
	}
	
	public static boolean isSystem(int flag) {
		return (flag & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM;
	}
	
	public String getLabel() {
		return mLabel;
	}
	
	public void setLabel(String label) {
		mLabel = label;
	}
	
	public byte[] getIconData() {
		return mIconData;
	}
	
	public void setIconData(byte[] iconData) {
		mIconData = iconData;
	}
	
	public byte[] getLogoData() {
		return mLogoData;
	}
	
	public void setLogoData(byte[] logoData) {
		mLogoData = logoData;
	}
	
	public void setLaunchCount(int launchCount) {
		mLaunchCount = launchCount;
	}
	
	public int getLaunchCount() {
		return mLaunchCount;
	}

	public void setUageTime(long usageTime) {
		mUsageTime = usageTime;
	}
	
	public long getUsageTime() {
		return mUsageTime;
	}
	
	/**
	 * Private, so only CREATOR adds bits after construction; every filter helper uses level 2, the
	 * same level the parse path and the default constructor set.
	 */
	private void addAppFilter(int filter) {
		mFilter.addSecondLevelFilter(2 , filter);
	}
	
	public boolean hasAppFilter(int filter) {
		return mFilter.hasSecondLevelFilter(2, filter);
	}
	
	public int getAppFilter() {
		return mFilter.getSecondLevel(2);
	}
	
	@Override
	public JSONObject toJSONObject() {
		JSONObject object = new JSONObject();
		// Each field is written only when its bit is set and, for objects, when it is non-null.
		// Flags, launch count and usage time are primitives and go out whenever their bit is set.
		// The icon and logo bits (0x20, 0x40) write the array length, not the bytes.
		try {
			// class name
			if (hasAppFilter(0x00000001) && getClassName() != null)
				object.put(KEY_CLASS_NAME, getClassName());
			// application name
			if (hasAppFilter(0x00000004) && getName() != null)
				object.put(KEY_ITEM_NAME, getName());
			// package name
			if (hasAppFilter(0x00000008) && getPackageName() != null)
				object.put(KEY_ITEM_PACKAGE_NAME, getPackageName());
			// application flags
			if (hasAppFilter(0x00000002))
				object.put(KEY_FLAGS, getFlags());
			// application label
			if (hasAppFilter(0x00000010) && getLabel() != null)
				object.put(KEY_ITEM_LABEL, getLabel());
			// icon data length
			if (hasAppFilter(0x00000020) && getIconData() != null)
				object.put(KEY_ITEM_ICON, getIconData().length);
			// logo data length
			if (hasAppFilter(0x00000040) && getLogoData() != null)
				object.put(KEY_ITEM_LOGO, getLogoData().length);
			// launch count
			if (hasAppFilter(0x00000080))
				object.put(KEY_LAUNCH_COUNT, getLaunchCount());
			// usage time
			if (hasAppFilter(0x00000100))
				object.put(KEY_USAGE_TIME, getUsageTime());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}

	public static final JsonConverter.JsonStringReader<UDTApplicationInfo>
		CREATOR = new JsonConverter.JsonStringReader<UDTApplicationInfo>() {
		@Override
		public UDTApplicationInfo fromJSONObject(JSONObject object) {
			UDTApplicationInfo info = null;
			// Starts with the class-name bit, clears the whole value when clsName is absent, then
			// ORs in a bit for each present field; for example, JSON with only clsName and pkgName
			// gives 0x1 | 0x8 = 0x9.
			int filter = 0x00000001;
			if (object != null) {
				ApplicationInfo appInfo = new ApplicationInfo();
				try {
					// class name
					if (!object.isNull(KEY_CLASS_NAME))
						appInfo.className = object.getString(KEY_CLASS_NAME);
					else 
						filter = 0x00000000;
					// application name
					if (!object.isNull(KEY_ITEM_NAME)) {
						appInfo.name = object.getString(KEY_ITEM_NAME);
						filter |= 0x00000004;
					}
					// package name
					if (!object.isNull(KEY_ITEM_PACKAGE_NAME)) {
						appInfo.packageName = object.getString(KEY_ITEM_PACKAGE_NAME);
						filter |= 0x00000008;
					}
					// application flags
					if (!object.isNull(KEY_FLAGS)) {
						appInfo.flags = (object.getInt(KEY_FLAGS));
						filter |= 0x00000002;
					}

					// Label, launch count and usage time live on this object rather than on
					// ApplicationInfo, so their bits are added after it is built; iconBytes and
					// logoBytes are not read at all.
					UDTApplicationInfo parsed = new UDTApplicationInfo(appInfo, 2, new Integer[]{filter});
					
					// application label
					if (!object.isNull(KEY_ITEM_LABEL)) {
						parsed.setLabel(object.getString(KEY_ITEM_LABEL));
						parsed.addAppFilter(0x00000010);
					}
					// launch count
					if (!object.isNull(KEY_LAUNCH_COUNT)) {
						parsed.setLaunchCount(object.getInt(KEY_LAUNCH_COUNT));
						parsed.addAppFilter(0x00000080);
					}
					// usage time
					if (!object.isNull(KEY_USAGE_TIME)) {
						parsed.setUageTime(object.getLong(KEY_USAGE_TIME));
						parsed.addAppFilter(0x00000100);
					}
					// info is assigned only after every read succeeds, so a JSONException from any
					// getter leaves the result null rather than partly filled.
					info = parsed;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return info;
		}
		@Override
		public UDTApplicationInfo fromJSONString(String content) {
			UDTApplicationInfo info = null;
			if (content != null) {
				try {
					info = fromJSONObject(new JSONObject(content));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return info;
		}
	};
}
