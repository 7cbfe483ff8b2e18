/*
 * Describes one recommended entry and fills it from JSON, using the numeric type to choose whether
 * the nested info object goes to VideoInfo.parseDetail or to Topic.parse.
 */
package com.fenrerex.assistant.video.model;

import android.util.Log;

import org.json.JSONObject;

public class TodayRecommend {
	public int type;
	public int id;
	public String poster;
	public String desc;
	public String name;
	public VideoInfo videoInfo;
	public Topic topicInfo;
	
	public static TodayRecommend parse(JSONObject obj){
		if(obj == null){
			Log.w("VideoTodayRecommend", "ValueOf json is null");
			return null;
		}
		TodayRecommend todayRecommend = new TodayRecommend();
		
		todayRecommend.type = obj.optInt("type");
		todayRecommend.id = obj.optInt("id");
		// Missing text keys become empty strings, not null.
		todayRecommend.poster = obj.optString("poster", "");
		todayRecommend.desc = obj.optString("desc", "");
		todayRecommend.name = obj.optString("name", "");
		
		// Type 1 fills videoInfo, type 2 fills topicInfo and then replaces the topic's own id with
		// this entry's id, and any other type leaves both null.
		if (!obj.isNull("info")) {
			if (todayRecommend.type == 1) {
				todayRecommend.videoInfo = VideoInfo.parseDetail(obj.optJSONObject("info"));
			} else if (todayRecommend.type == 2) {
				todayRecommend.topicInfo = Topic.parse(obj.optJSONObject("info"));
				todayRecommend.topicInfo.setId(todayRecommend.id);
			}
		} else {
			// a missing info is logged but does not drop the entry
			Log.w("VideoTodayRecommend", "info is null");
		}
		
		return todayRecommend;
	}
}
