/*
 * Turns JSON app records into entries that sort by usage count, highest first. parseAppList reads
 * the "AppInfo" array and lets the caller's statistics map either override each count or be seeded
 * with it. It lifts aliased packages by 100000, fills the caller's list and returns a package-name
 * map.
 */
package com.xiaomi.mitv.phone.tvassistant.ui;

import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.mitv.phone.tvassistant.util.AppIcons;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppEntry implements Comparable {
    public String appName;
    public String iconUrl;
    public String packageName;
    public int usedCount;

    public AppEntry() {

    }

    public AppEntry(String packageName, String appName) {
        this.appName = appName;
        this.packageName = packageName;
    }

    public static AppEntry fromJson(JSONObject json) {
        AppEntry app = new AppEntry();
        app.appName = json.optString("AppName");
        app.iconUrl = json.optString("IconURL");
        app.packageName = json.optString("PackageName");
        app.usedCount = json.optInt("UsedCount", 0);
        if (AppIcons.hasIcon(app.packageName))
            app.usedCount = -1;
        return app;
    }

    @Override
    public int compareTo(Object another) {
        // Other minus this gives descending order: with this=5 and other=10 the result is 5, so
        // this entry sorts after the other.
        return (((AppEntry) another).usedCount - usedCount);
    }

	public static Map<String, AppEntry> parseAppList(JSONObject json,
			List<AppEntry> resultList, Map<String, Integer> mapStaticsticalData) throws JSONException {
		Map<String, AppEntry> map = new HashMap<>();
		JSONArray jsonArr = json.getJSONArray("AppInfo");
		 int len = jsonArr.length();
	        Log.i("nan", "load " + len);
	        for (int i = 0; i < len; i++) {
	            JSONObject j = jsonArr.getJSONObject(i);
	            AppEntry app = fromJson(j);
	            map.put(app.packageName, app);
	            // A stored count overrides the JSON one, even the -1 set in fromJson. Otherwise
	            // the map is seeded before the alias bump below, so this method never stores a
	            // bumped value.
	            Integer use = mapStaticsticalData.get(app.packageName);
	            if (use != null) {
	                app.usedCount = use.intValue();
	            }
	            else {
	                mapStaticsticalData.put(app.packageName, app.usedCount);
	            }
	            String app2 = AppIcons.getPackageAlias(app.packageName);
	            if (!TextUtils.isEmpty(app2)) {
	                // For example, 7 becomes 100007 and -1 becomes 99999, which ranks aliased
	                // packages above unaliased counts under 100000.
	                app.usedCount = (app.usedCount < 100000) ? (app.usedCount + 100000): app.usedCount;
	            }
	            Log.i("nan", app.packageName + " :" + use);
	            resultList.add(app);
	        }
	return map;
		
	}
};
