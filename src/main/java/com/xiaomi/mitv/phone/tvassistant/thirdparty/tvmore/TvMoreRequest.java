/*
 * Fetches video lists as JSON from a remote service and caches each response as a file under the
 * app's cache directory. Both public getters follow the same path: build the request URL, try
 * loadCache with that URL as the key, parse it, and fall back to CloudCrypto.fetchJson when the
 * cached copy is absent, expired or yields no videos. A fresh response is saved with saveCache
 * only when it parses to at least one video. Cache files share one directory from
 * getCacheDirectory and are named by CloudCrypto.toCacheKey applied to the request URL.
 */
package com.xiaomi.mitv.phone.tvassistant.thirdparty.tvmore;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.evlerio.util.CloudCrypto;
import com.fenrerex.assistant.video.model.VideoShortcut;

public class TvMoreRequest {

	/**
	 * 获取专题列表
	 * @return 专题列表
	 */
	public static ArrayList<VideoShortcut> getSubjectVideos(Context c, String category){
		// The full request URL also serves as the cache key, so each category code gets its own
		// cache file.
		String path = String.format("http://vod.tvmore.com.cn/Service/V2/Subject?code=%s", category);
		JSONObject object = loadCache(c, path);
		ArrayList<VideoShortcut> result = null;
		// A cache hit counts only if it parses to a non-empty list; an empty or unreadable cache
		// falls through to the network fetch below.
		if(object != null){
			result = parseSubjectVideos(object);
			
		}
		if(result == null || result.size() == 0){
			Log.d("TVMoreRequest", "do http get");
			object = CloudCrypto.fetchJson(path);
			result = parseSubjectVideos(object);
			// Only non-empty results are written back, so a failed or empty response never
			// replaces a usable cache file.
			if(result != null && result.size() > 0){
				saveCache(c, object, path);
			}
		}
		return result;
	}
	
	/**
	 * 解析专题列表json
	 * @param jsonObject 从服务器获取的json
	 * @return 视频列表
	 */
	public static ArrayList<VideoShortcut> parseSubjectVideos(JSONObject jsonObject){
		// Null input gives null, while a JSON object lacking the expected structure gives an empty
		// list; callers treat both as no data.
		if(jsonObject == null)
			return null;
		
		ArrayList<VideoShortcut> result = new ArrayList<VideoShortcut>();
		
		try {
			JSONObject subjectEntity = jsonObject.getJSONObject("subject");
			JSONArray array = subjectEntity.getJSONArray("subjectItems");
			
			// Only the first element of subjectItems is read; any further groups are ignored.
			JSONObject entity = (JSONObject) array.get(0);
			JSONArray items = entity.getJSONArray("items");		
			for (int i = 0; i < items.length(); i++) {
				VideoShortcut video = VideoShortcut.fromJsonWithType(items.getJSONObject(i));
				result.add(video);
			}
		} catch (Exception e) {
			// A missing key, an empty array or a bad item ends parsing here, and any videos added
			// before the failure are still returned.
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * 获取电影视频列表
	 * @param category
	 * @return 视频列表
	 */
	public static ArrayList<VideoShortcut> getMovieVideos(Context c, String category, int isFs, int order){
		// isFs is passed in the page index position and the type is fixed to "3".
		return getProgramVideos(c, "movie", category, isFs, "3");
	}
	
	/**
	 * 解析节目视频列表json
	 * @param jsonObject 从服务器获取的json
	 * @return 视频列表
	 */
	private static ArrayList<VideoShortcut> parseProgramVideos(JSONObject jsonObject){
		if(jsonObject == null)
			return null;
		
		ArrayList<VideoShortcut> result = new ArrayList<VideoShortcut>();
		try {
			JSONArray array = jsonObject.getJSONArray("data");
			JSONObject entity = array.getJSONObject(0);
			// getString and getInt throw when title or pageCount is absent, which skips the item
			// loop and leaves the returned list empty.
			String title = entity.getString("title");
			int pageCount = entity.getInt("pageCount");
			JSONArray items = entity.getJSONArray("items");
			if(items != null && items.length() > 0){
				for (int j = 0; j < items.length(); j++) {
					VideoShortcut video = VideoShortcut.fromJson(items.getJSONObject(j));
					result.add(video);
				}				
			}
		} catch (Exception e) {
		}
		
		return result;
	}
	
	/**
	 * 获取电视剧视频列表
	 * @param category
	 * @return 视频列表
	 */
	public static ArrayList<VideoShortcut> getTvVideos(Context c, String category,int pageIndex){
		// Same as the movie path but with content type "tv" and type "1", and pageIndex passed
		// through as the page.
		return getProgramVideos(c, "tv", category, pageIndex,"1");
	}
	
	public static ArrayList<VideoShortcut> getProgramVideos(Context c, String pathPart, String category, int pageIndex, String p){
		String path = String.format("http://vod.tvmore.com.cn/Service/V2/queryPrograms?contentType=%s&code=%s&pageSize=30&pageIndex=%d&type=%s",
				pathPart, category, pageIndex, p);
		// Codes containing "1_tv_area" go to the container endpoint, which takes no type
		// parameter, so p is dropped for them.
		if(category.contains("1_tv_area")){
			path = String.format("http://vod.tvmore.com.cn/Service/V2/container?contentType=%s&code=%s&pageSize=30&pageIndex=%d",
							pathPart, category, pageIndex);
		}
		ArrayList<VideoShortcut> result = null;
		JSONObject object = loadCache(c, path);
		if(object != null){
			// Same cache-then-network order as getSubjectVideos, with parseProgramVideos deciding
			// whether a cached copy is usable.
			result = parseProgramVideos(object);
		}
		if(result == null || result.size() == 0){
			Log.d("TVMoreRequest", "do http get");
			object = CloudCrypto.fetchJson(path);
			result = parseProgramVideos(object);
			if(result != null && result.size() > 0){
				saveCache(c, object, path);
			}
		}
		return result;
	}
	
	public static void saveCache(Context c, JSONObject jobj, String category){
		Log.d("TVMoreRequest", "save cache");
		File dirFile = getCacheDirectory(c);
		// When the cache directory could not be created, saving is skipped without any error.
		if(dirFile != null && dirFile.exists()){
			String s = dirFile.getAbsolutePath() + "/";
			String filePath = s + CloudCrypto.toCacheKey(category);
			File file = new File(filePath);
			// The old file is removed and recreated, so the new JSON fully replaces the previous
			// contents.
			if(file.exists()){
				file.delete();
			}
			FileOutputStream fOutStream = null;
			try {
				file.createNewFile();
				fOutStream = new FileOutputStream(file);
				// The JSON text is written with the platform default charset, and an IOException
				// mid-write can leave a partial file behind.
				fOutStream.write(jobj.toString().getBytes());
			} catch (IOException e) {
				e.printStackTrace();
			}finally{
				if(fOutStream != null){
					try {
						fOutStream.close();
					} catch (IOException e) {}
				}
			}
		}
	}
	
	public static JSONObject loadCache(Context c, String category){
		JSONObject object = null;
		File dirFile = getCacheDirectory(c);
		if(dirFile != null && dirFile.exists()){
			String s = dirFile.getAbsolutePath() + "/";
			String filePath = s + CloudCrypto.toCacheKey(category);
			File file = new File(filePath);
			StringBuffer sb = null;
			if(file.exists()){
				// Cache lifetime in minutes; for example a file last modified 400 minutes ago
				// gives et = 24,000,000 ms, above 360 × 60000 = 21,600,000, so it is deleted and
				// null is returned.
				long time = 360;
				long lastModifiedTime = file.lastModified();
				long now = System.currentTimeMillis();
				long et = now - lastModifiedTime;
				
				Log.d("TVMoreRequest", "et = " + et / 60000 + "min; time = " + time + "min");
				// 缓存超过360分钟则删除
				if(et > time * 60000){
					file.delete();
					return object;
				}
				
				BufferedReader br = null;
				try {
					br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
					sb = new StringBuffer();
					String line = null;
					// Lines are joined without separators, which is fine for JSON text, whose line
					// breaks are only whitespace.
					while((line = br.readLine()) != null){
						sb.append(line);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}finally{
					if(br != null){
						try {
							br.close();
						} catch (IOException e) {}
					}
				}
				// sb stays null when the file could not be opened; a parse failure also leaves
				// object null, so the caller refetches.
				if(sb != null){
					try {
						object = new JSONObject(sb.toString());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			
			}
		}
		
		return object;
	}
	
	/**
	 * Returns the tvmcache subdirectory of the app cache directory, creating it when absent; the
	 * result is never null, so callers check exists() to detect a failed creation.
	 */
	private static File getCacheDirectory(Context context) {
		File file = null;
		StringBuilder sb = new StringBuilder();
		sb.append(context.getCacheDir().getAbsolutePath()).append("/tvmcache");

		file = new File(sb.toString());

		if (!file.exists()) {
			file.mkdirs();
		}
		
		return  file;
	}
}
