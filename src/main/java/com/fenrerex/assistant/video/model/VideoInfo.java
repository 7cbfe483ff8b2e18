/*
 * Represents one video title with its episodes, rating, sources and launch data. Three static
 * factories fill it from differently shaped JSON: parseDetail reads the detail format and is
 * called from Celebrity.parse and TodayRecommend.parse, parseSearchResult reads search results,
 * and parseFromJson reads back what toJson writes. Only parseDetail fills the source ids, ott map,
 * episode range, per-episode map and product. toJson writes a subset of plain fields, so a round
 * trip through toJson and parseFromJson drops all of those.
 */
package com.fenrerex.assistant.video.model;

import android.text.TextUtils;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoInfo implements Serializable {
	
    public static int typeSeries = 102;
    public static int typeMovie = 1025;
	
	private  long id;
	/**
	 * total episode
	 */
	private  int  setCount = 1;
	/**
	 *   the episode to start watching
	 */
	private  int currentEp =1;

	private  String posterUrl ="";
	private  String name ="";
	private  String md5 = "";
	private  String category ="";
	private  String issueDate ="";
	private  String lastIssueDate ="";
	private  float rating = 0;
	private  long scoreCount = 0;
	private  int doubanRating = 0;
	private  String language ="";
	private  String area ="";
	private  String director ="";
	private  String actors ="";
	private  int watchCount = 0;
	private  int playCount = 0;
	private  int playLength = 0;
	private  int isMultSet = 0;
	private  String extraInfo = "";
	private  int year = 0;
	private  List<String> availableSources = new ArrayList<String>();
	private  String src = "";
	private  String strId = "";
	private  String appPackageName = null;
	private  String launchAction = null;
	/**
	 * values of ott_map, in key order
	 */
	private  ArrayList<Integer> ottMapIds = new ArrayList<Integer>();

	/**
	 * source ids
	 */
	private  ArrayList<Integer> sourceIds = new ArrayList<Integer>();
	
	/**
	 * the first source's cpid
	 */
	private String sourceCpId = "0";
	
    /**
     * used for client，determine the episode start watching
     */
    private int beginCi = 1;
    
    /**
     * used for client，determine the last episode
     */
    private int endCi = 1;
    
    /**
     * used for client，determine the next episode
     */
    private int nextCi = 1;
    
    /**
     * the product id，0 used for unknown
     */
    private int product = 0;
	
    /**
     * save episode's detail
     */
	private Map<Integer, VideoEpisode> videoMap = new HashMap<Integer, VideoEpisode> ();

    /**
     * episode number from gitv_date_ci
     */
    private int gitvDateCi = 0;

    /**
     * Returns the live map keyed by episode number, so changes made by a caller show in this
     * object.
     */
    public Map<Integer, VideoEpisode> getVideoMap(){
    	return videoMap;
    }
    public void setVideoMap(Map<Integer, VideoEpisode> data){
    	this.videoMap = data;
    }
	
    /**
     *
     * @param data
     * @return VideoInfo detail
     */
    public static VideoInfo parseDetail(JSONObject data) {
        // Builds a fresh object from a detail JSON object. Most keys are read with opt methods, so
        // a missing key yields 0, NaN, an empty string or null instead of an exception. Exceptions
        // from the ott map, source and product blocks are caught locally, so one bad block does
        // not stop the rest.
        VideoInfo info = new VideoInfo();

        info.setId(data.optLong("id"));
        // The fallback is used only when the key is absent. Example: "id": 42 gives id 42 and
        // strId "42", while "id": "m1" gives id 0 (not numeric) and strId "m1".
        info.setStrId(data.optString("id", String.valueOf(info.getId())));
        // A missing name is stored as null; getName then returns the empty string.
        info.setName(data.optString("name", null));
        info.setPosterUrl(data.optString("poster", null));
        // optInt returns 0 for a missing key, so both episode counts can end up 0 rather than the
        // field defaults of 1.
        info.setCurrentEp(data.optInt("current_ep"));
        info.setDoubanRating(data.optInt("douban_rating"));
        info.setRating((float) data.optDouble("rating"));
        info.setCurrentEp(data.optInt("current_ep"));
        info.setSetCount(data.optInt("total_ep"));
        info.setSrc(data.optString("src", ""));
        info.appPackageName = data.optString("package", null);
        info.launchAction = data.optString("launch_action", null);
        // Keeps the total at least as large as the current episode. Example: total_ep missing (0)
        // and current_ep 5 gives setCount 5.
        if (info.getSetCount() < info.getCurrentEp()) {
            info.setSetCount(info.getCurrentEp());
        }

        // The first element is taken as the category, but the literal "电影" found anywhere in the
        // array wins. Example: ["剧情","电影"] gives "电影"; ["剧情"] gives "剧情".
        JSONArray categoryArray = data.optJSONArray("category");
        if (categoryArray != null && categoryArray.length() > 0) {
            info.setCategory(categoryArray.optString(0));
            for (int i = 0; i < categoryArray.length(); i++) {
                if ("电影".equalsIgnoreCase(categoryArray.optString(i))) {
                    info.setCategory("电影");
                }
            }
        }

        List<String> sources = new ArrayList<String>();
        JSONArray sourceArray = data.optJSONArray("available_sources");
        if (sourceArray != null && sourceArray.length() > 0) {
            int N = sourceArray.length();
            for (int i = 0; i < N; i++) {
                String s = sourceArray.optString(i, null);
                if (s!=null) sources.add(s);
            }
        }
        info.setAvailableSources(sources);
        
        // Keys are looked up as the strings "0" to N-1, N being the number of keys. Example:
        // {"0":5,"1":9} adds 5 then 9; {"1":9} adds nothing, because looking up "0" throws and the
        // catch ends the loop.
        JSONObject json_ott_map = data.optJSONObject("ott_map");
        if (json_ott_map != null) {
		    int N = json_ott_map.length();
		    ArrayList<Integer> ottMapList = info.getOttMapIds();
		     try {
		    	for (int i = 0; i < N; i++) {
		    		ottMapList.add(Integer.valueOf(json_ott_map.getInt(String.valueOf(i))));
		    	  }
		     }catch(Exception e){
		    	 e.printStackTrace();
		     }
		}

        // The first element that is not an int throws and ends the loop, keeping the ids read
        // before it. Example: [7,"x",3] gives [7].
        JSONArray jsonSources = data.optJSONArray("source");
        if (jsonSources!=null) {
	        JSONObject json_source_cp_id = data.optJSONObject("source_cp_id");
	
	        int N = jsonSources.length();
	        ArrayList<Integer> sourceList = info.getSourceIds();
	        try{
	            for(int i = 0; i < N; i++) {
	                sourceList.add(Integer.valueOf(jsonSources.getInt(i)));
	            }
	        	
	        }catch(Exception e){
	        	e.printStackTrace();
	        }
	        
	        // The cp id is looked up by the first source id as a string key. Example: source [7,3]
	        // with source_cp_id {"7":"12"} gives "12"; with no entry for "7" it stays "0".
	        if (sourceList.size()>0 && json_source_cp_id!=null) {
		        int sourceId = sourceList.get(0);
		        info.setSourceCpId(json_source_cp_id.optString(String.valueOf(sourceId), "0"));
	        }
        }
        
    
        // Without ci_info the three episode markers keep their default of 1; a missing
        // gitv_date_ci becomes 0.
        JSONObject jsonCiInfo = data.optJSONObject("ci_info");
        if (jsonCiInfo != null) {
            info.setBeginCi(jsonCiInfo.optInt("begin_ci", 1));
            info.setEndCi(jsonCiInfo.optInt("end_ci", 1));
            info.setNextCi(jsonCiInfo.optInt("next_ci", 1));
        }
        info.setGitvDateCi(data.optInt("gitv_date_ci"));
        
        //save episodes' detail
        JSONArray jsonEpisodes = data.optJSONArray("videos");
        // The map is replaced only for a non-empty array, otherwise the empty default stays.
        // Episodes are keyed by ci, so a missing ci files under 0 and a later duplicate ci
        // overwrites an earlier one.
        if(jsonEpisodes != null && jsonEpisodes.length()>0){
        	Map<Integer,VideoEpisode> map = new HashMap<Integer, VideoEpisode>();
        	for(int i = 0; i < jsonEpisodes.length(); i++) {
        		JSONObject episodeObject = jsonEpisodes.optJSONObject(i);
        		if(episodeObject != null){
        			int ci = episodeObject.optInt("ci");
        			String intent = episodeObject.optString("android_intent");
        			String title = episodeObject.optString("subtitle");
        			VideoEpisode ep = new VideoEpisode(title,intent,ci);
        			map.put(ci, ep);
        		}
        	}
        	info.setVideoMap(map);
        }
        
        
        // Takes the first element of the product array. Example: [3,8] gives 3; an empty array, a
        // missing key, or a value that is not an array of ints all give 0.
        if (!data.isNull("product")) {
            try {
                JSONArray productArray = data.getJSONArray("product");
                if (productArray.length() == 0) {
                    info.setProduct(0);
                } else {
                    info.setProduct(productArray.getInt(0));
                }
            } catch(Exception e) {
                info.setProduct(0);
                e.printStackTrace();
            }
        } else {
            info.setProduct(0);  // unknown
        }
        
        return info;
    }
    
    /**
     * Reads the search-result key names. Unlike parseDetail it does not raise setCount to
     * currentEp, ignores the "电影" override and leaves strId empty; missing text keys become empty
     * strings and missing numbers 0.
     */
    public static VideoInfo parseSearchResult(JSONObject data) {
        VideoInfo info = new VideoInfo();
        info.setId(data.optLong("mediaid"));
        info.setName(data.optString("medianame"));
        info.setPosterUrl(data.optString("posterurl"));
        info.setSetCount(data.optInt("setcount"));
        info.setCurrentEp(data.optInt("setnow"));
        info.setSrc(data.optString("src"));
        
        JSONArray categoryArray = data.optJSONArray("category");
        if (categoryArray != null && categoryArray.length() > 0) {
            info.setCategory(categoryArray.optString(0));
        }
        
        List<String> sources = new ArrayList<String>();
        JSONArray sourceArray = data.optJSONArray("available_sources");
        if (sourceArray != null && sourceArray.length() > 0) {
            int N = sourceArray.length();
            for (int i = 0; i < N; i++) {
                String s = sourceArray.optString(i, null);
                if (s!=null) sources.add(s);
            }
        }
        info.setAvailableSources(sources);
        
        return info;
    }
	
	public long getId() {
		return id;
	}
	public int getSetCount() {
		return setCount;
	}
	public int getCurrentEp() {
		return currentEp;
	}
	public String getPosterUrl() {
		return posterUrl;
	}
	public String getMd5() {
		return md5;
	}
	
	/**
	 * Returns the name followed by the language in full-width parentheses when a language is set.
	 * Example: name "A", language "B" gives "A（B）"; a null name gives "" whatever the language.
	 */
	public String getName(){
		if(name == null){
			return "";
		}
		StringBuilder sb = new StringBuilder(name);
		if (!TextUtils.isEmpty(language)) {
			sb.append("（")
			.append(language)
			.append("）");
		}
		return sb.toString();
	}
	
	public String getCategory(){
		return category;
	}
	public String getIssueDate() {
		return issueDate;
	}
	public String getLastIssueDate() {
		return lastIssueDate;
	}
	/**
	 * Truncates the rating to one decimal and clamps negatives to 0. Example: 7.86 becomes 78.6,
	 * then 78, then 7.8; -3.2 becomes -32, then 0; NaN (what parseDetail stores when rating is
	 * missing) converts to the int 0, so the result is 0.0.
	 */
	public float getRating() {
		Float fRet = ((float)rating*10);
		int iRet = fRet.intValue();
		iRet = iRet<0 ? 0 : iRet;
		return (float)iRet/10;
	}
	public long getScoreCount() {
		return scoreCount;
	}
	public String getLanguage() {
		return language;
	}
	public String getArea() {
		return area;
	}
	public String getDirector() {
		return director;
	}
	public String getActors() {
		return actors;
	}
	public int getPlayLength() {
		return playLength;
	}
	public int getPlayCount() {
		return playCount;
	}
	public int getIsMultSet() {
		return isMultSet;
	}
	public int getWatchCount() {
		return watchCount;
	}
	public List<String> getAvailableSources() {
		return availableSources;
	}
	
	public void setAvailableSources(List<String> availableSources) {
		this.availableSources = availableSources;
	}

	public void setSrc(String src) {
		this.src = src;
	}
	public void setStrId(String strId) {
		this.strId = strId;
	}
	public String getAppPackageName() {
		return appPackageName;
	}

	public String getLaunchAction() {
		return launchAction;
	}

	public String getStrId() {
		return this.strId;
	}
	
	public void setId(long id) {
		this.id = id;
	}
	public void setPosterUrl(String poster) {
		this.posterUrl = poster;
	}
	public void setMd5(String md5) {
		this.md5 = md5;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setCategory(String category) {
		this.category = category;
	}

	public void setSetCount(int setCount) {
		this.setCount = setCount;
	}
	
	
	public void setCurrentEp(int currentEp) {
		this.currentEp = currentEp;
	}
	
	
	public void setIssueDate(String issueDate) {
		this.issueDate = issueDate;
	}
	
	public void setLastIssueDate(String lastIssueDate) {
		this.lastIssueDate = lastIssueDate;
	}
	
	public void setArea(String area){
		this.area = area;
	}
	
	public void setLanguage(String language){
		this.language = language;
	}
	
	public void setRating(float rating){
		this.rating = rating;
	}
	
	public void setScoreCount(long scoreCount)
	{
		this.scoreCount = scoreCount;
	}
	
	
	public void setDirector(String director) {
		this.director = director;
	}
	public void setActors(String actors) {
		this.actors = actors;
	}
	public void setPlayLength(int playLength) {
		this.playLength = playLength;
	}
	public void setPlayCount(int playCount) {
		this.playCount = playCount;
	}
	public void setIsMultSet(int isMultSet) {
		this.isMultSet = isMultSet;
	}
	
	public void setWatchCount(int watchCount){
		this.watchCount = watchCount;
	}
	
	public void setExtraInfo(String extraInfo){
		this.extraInfo = extraInfo;
	}
	
	public String getExtraInfo(){
		return extraInfo;
	}
	
	public void setDoubanRating(int doubanRating) {
		this.doubanRating = doubanRating;
	}
	
	public int getDoubanRating() {
		return doubanRating;
	}
	
	public void setYear(int year) {
		this.year = year;
	}
	
	public int getYear() {
		return year;
	}

	public String getSrc() {
		return src;
	}
	
	/**
	 * Returns the live list; parseDetail appends to it in place.
	 */
	public ArrayList<Integer> getOttMapIds() {
		return ottMapIds;
	}
	
	public ArrayList<Integer> getSourceIds() {
		return sourceIds;
	}
	
	/**
	 * Reads sourceIds at the given position and returns -1 when the position is out of range, the
	 * exception being caught and printed.
	 */
	public int getOttId(int position) {
		int id = -1;
		try {
			id = sourceIds.get(position);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return id;
	}

	public void setSourceCpId(String sourceCpId) {
		this.sourceCpId = sourceCpId;
	}
	
	public String getSourceCpId() {
		return sourceCpId;
	}
	
    public void setBeginCi(int beginCi) {
        this.beginCi = beginCi;
    }
    
    public int getBeginCi() {
        return this.beginCi;
    }
    
    public void setEndCi(int endCi) {
        this.endCi = endCi;
    }
    
    public int getEndCi() {
        return this.endCi;
    }
    
    public void setNextCi(int nextCi) {
        this.nextCi = nextCi;
    }
    
    public int getNextCi() {
        return this.nextCi;
    }

    public int getGitvDateCi() {
        return gitvDateCi;
    }
    
    public void setGitvDateCi(int ci) {
        gitvDateCi = ci;
    }

    
    public void setProduct(int productId) {
        this.product = productId;
    }
    
    public int getProduct() {
        return this.product;
    }
	
	
	/**
	 * Returns null only for null input. Each key is applied only when present and not JSON null,
	 * so absent keys keep the field defaults, for example setCount and currentEp stay 1. A value
	 * of the wrong type throws JSONException, which ends parsing there and returns the fields set
	 * so far.
	 */
	public static VideoInfo parseFromJson(JSONObject obj){
		if(obj == null){
			Log.w("VideoInfo", "jsonobject is null");
			return null;
		}
		Log.i("VideoInfo", "Content " + obj.toString());
		VideoInfo video = new VideoInfo();
		try{
			if(!obj.isNull("id"))
				video.setId((long)obj.getLong("id"));
			if(!obj.isNull("setcount"))
				video.setSetCount(obj.getInt("setcount"));
			if(!obj.isNull("current_ep"))
				video.setCurrentEp(obj.getInt("current_ep"));
			if(!obj.isNull("posterurl"))
				video.setPosterUrl(obj.getString("posterurl"));
			if(!obj.isNull("md5"))
				video.setMd5(obj.getString("md5"));
			if(!obj.isNull("name"))
				video.setName(obj.getString("name"));
			if(!obj.isNull("category"))
				video.setCategory(obj.getString("category"));
			if(!obj.isNull("issuedate"))
				video.setIssueDate(obj.getString("issuedate"));
			if(!obj.isNull("lastissuedate"))
				video.setLastIssueDate(obj.getString("lastissuedate"));
			if(!obj.isNull("rating"))
				video.setRating((float) obj.getDouble("rating"));
			if(!obj.isNull("scorecount"))
				video.setScoreCount(obj.getLong("scorecount"));
			if(!obj.isNull("language"))
				video.setLanguage(obj.getString("language"));
			if(!obj.isNull("area"))
				video.setArea(obj.getString("area"));
			if(!obj.isNull("director"))
				video.setDirector(obj.getString("director"));
			if(!obj.isNull("actors"))
				video.setActors(obj.getString("actors"));
			if(!obj.isNull("watchcount"))
				video.setWatchCount(obj.getInt("watchcount"));
			if(!obj.isNull("playcount"))
				video.setPlayCount(obj.getInt("playcount"));
			if(!obj.isNull("playlength"))
				video.setPlayLength(obj.getInt("playlength"));
			if(!obj.isNull("ismultset"))
				video.setIsMultSet(obj.getInt("ismultset"));
			if(!obj.isNull("douban_rating"))
				video.setDoubanRating(obj.getInt("douban_rating"));
			if(!obj.isNull("year"))
				video.setYear(obj.getInt("year"));
			if(!obj.isNull("src"))
				video.setSrc(obj.getString("src"));
			if(!obj.isNull("str_id"))
				video.setStrId(obj.getString("str_id"));
			
			// An empty array still replaces the default list, with an empty one.
			if (!obj.isNull("available_sources")) {
				List<String> sources = new ArrayList<String>();
				JSONArray sourcesArray = obj.getJSONArray("available_sources");
				if (sourcesArray != null && sourcesArray.length() > 0) {
					int N = sourcesArray.length();
					for (int i = 0; i < N; i++) {
						String s = sourcesArray.getString(i);
						sources.add(s);
					}
				} else {
					Log.w("VideoInfo", "available_sources is empty");
				}
				video.setAvailableSources(sources);
			}
		}catch(JSONException ex){
			ex.printStackTrace();
			Log.w("VideoInfo", "amazing happens");
		}
		return video;
	}
	
	/**
	 * Writes the keys parseFromJson reads, so the two round-trip these fields; any JSONException
	 * is printed and the object built so far is returned.
	 */
	public JSONObject toJson(){
		JSONObject obj = new JSONObject();
		try {
			obj.put("id", getId());
			obj.put("setcount", getSetCount());
			obj.put("current_ep", getCurrentEp());
			obj.put("posterurl", getPosterUrl());
			obj.put("md5", getMd5());
			// The raw name is written rather than getName, which would add the language suffix
			// again on every round trip.
			obj.put("name", name == null ? "" : name);
			obj.put("category", getCategory());
			obj.put("issuedate", getIssueDate());
			obj.put("lastissuedate", getLastIssueDate());
			// getRating stores the truncated value, so a rating of 7.86 is written as 7.8.
			obj.put("rating", getRating());
			obj.put("scorecount", getScoreCount());
			obj.put("language", getLanguage());
			obj.put("area", getArea());
			obj.put("director", getDirector());
			obj.put("actors", getActors());
			obj.put("playlength", getPlayLength());
			obj.put("playcount", getPlayCount());
			obj.put("ismultset", getIsMultSet());
			obj.put("watchcount", getWatchCount());
			obj.put("douban_rating", getDoubanRating());
			obj.put("year", getYear());
			obj.put("src", getSrc());
			obj.put("str_id", getStrId());
			
			JSONArray ja = new JSONArray();
			for (String s : getAvailableSources()) {
				ja.put(s);
			}
			obj.put("available_sources", ja);
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		return obj;
	}
	
	/**
	 * Gives the JSON text built by toJson, so only the fields toJson writes appear.
	 */
	@Override
	public String toString(){
		JSONObject obj = toJson();
		String result = obj.toString();
		return result;
	}
}
