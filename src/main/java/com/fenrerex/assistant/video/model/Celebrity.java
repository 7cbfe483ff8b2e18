/*
 * Holds one person's profile text, portrait image URLs and a list of their videos. parse builds it
 * from a JSON object and hands each entry of the videos array to VideoInfo.parseDetail; the class
 * has no setters, so the getters read only what parse or the constructor stored.
 */
package com.fenrerex.assistant.video.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Celebrity implements Serializable {
	private long id;
	private String name;
	
	// 2013-05-14
	private String birthday;
	// 白羊座
	private String constellation;
	// 美国华盛顿
	private String hometown;
	// B型
	private String blood;
	// 演员、导演、制片人、作家、歌手
	private String career;
	// 奖项简介
	private String awards;
	// 图片url，前景透明
	private String portraitFg;
	// 图片url，有背景
	private String portraitBg;
	
	// 代表作
	private ArrayList<VideoInfo> videos;
	
	public Celebrity() {
	}
	
	public Celebrity(int id, String name) {
		this.id = id;
		this.name = name;
	}
	
	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}
	
	public String getBirthday() {
		return birthday;
	}

	public String getConstellation() {
		return constellation;
	}
	
	public String getHometown() {
		return hometown;
	}
	
	public String getBlood() {
		return blood;
	}
	
	public String getCareer() {
		return career;
	}
	
	public String getPortraitFg() {
		return portraitFg;
	}
	
	public ArrayList<VideoInfo> getVideos() {
		return videos;
	}
	
	/**
	 * Returns null only for null input. Text fields read with plain optString become the empty
	 * string when their key is missing, and id becomes 0.
	 */
	public static Celebrity parse(JSONObject data) {
		Celebrity celebrity = null;
		if (data != null) {
			celebrity = new Celebrity();
			celebrity.id = data.optLong("id");
			celebrity.name = data.optString("name");
			celebrity.birthday = data.optString("birthday");
			celebrity.constellation = data.optString("constellation");
			celebrity.hometown = data.optString("hometown");
			celebrity.blood = data.optString("blood");
			celebrity.career = data.optString("career");
			// Portrait URLs fall back to null rather than the empty string, so a missing image
			// reads as null.
			celebrity.portraitFg = data.optString("portrait_fg", null);
			celebrity.portraitBg = data.optString("portrait_bg", null);
			JSONArray awards = data.optJSONArray("awards");
			// Only the first element of the awards array is kept; a missing or empty array leaves
			// awards null.
			if (awards != null && awards.length() > 0) {
				celebrity.awards = awards.optString(0, null);
			}
			
			// The list is created even without a videos key, so a parsed object never has null
			// videos; entries that are not JSON objects are skipped.
			celebrity.videos = new ArrayList<VideoInfo>();
			JSONArray videos = data.optJSONArray("videos");
			if (videos != null) {
				int N = videos.length();
				for (int i=0; i<N; i++) {
					JSONObject obj = videos.optJSONObject(i);
					if (obj != null) {
						VideoInfo info = VideoInfo.parseDetail(obj);
						celebrity.videos.add(info);
					}
				}
			}
		}
		return celebrity;
	}
}
