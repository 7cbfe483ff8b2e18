package com.fenrerex.assistant.video.data;

import android.content.Context;
import android.util.Log;

import com.fenrerex.assistant.video.model.Celebrity;
import com.fenrerex.assistant.video.model.Topic;
import com.fenrerex.assistant.video.model.VideoEpisode;
import com.fenrerex.assistant.video.model.VideoFilter;
import com.fenrerex.assistant.video.model.VideoFilterGroup;
import com.fenrerex.assistant.video.model.VideoInfo;
import com.fenrerex.assistant.video.model.VideoPlayDetail;
import com.fenrerex.assistant.video.model.VideoSourceItem;
import com.fenrerex.assistant.video.util.ApiUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads the video catalogue from the cloud media API: the home page, lists, detail, episodes,
 * actors, topics, search, suggestions and hot searches. Calls block: run them off the main thread.
 */
public class ActorDataLoader {
    private static final String TAG = "ActorDataLoader";
    private static final String BASE = ApiUtils.MEDIA_API + "/media/";
    private static final int EPISODE_GROUP = 20;
    private static final Map<Long, VideoPlayDetail> detailCache = new HashMap<Long, VideoPlayDetail>();

    public static class SourceQueryResult {
        public ArrayList<VideoInfo> videos = new ArrayList<VideoInfo>();
        public int total = 0;
        public boolean serverFlag = false;
        public boolean canSearch = true;
        public String otherStoreUrl;
        public String otherStoreScript;
    }

    public static class HotSearchData {
        public ArrayList<VideoInfo> videos = new ArrayList<VideoInfo>();
        public String defaultSearchKey;
        public String searchHint;
        public ArrayList<String> extraHistory = new ArrayList<String>();
    }

    public static class VideoPage {
        public int total = 0;
        public ArrayList<Topic> topics = new ArrayList<Topic>();
    }

    public static class PageResult {
        public int totalCount = 0;
        public ArrayList<VideoInfo> videos = new ArrayList<VideoInfo>();
    }

    public interface ScreenShotCallback {
        void onResult(int statusCode, String data);
    }

    /** The home page (banner, channel, searchkeys, program, photo), or null when it can't be had. */
    public static JSONObject loadHomeJson(Context context) {
        Object data = ApiUtils.fetchData(BASE + "home", null);
        return data instanceof JSONObject ? (JSONObject) data : null;
    }

    public static SourceQueryResult loadSearchPage(Context context, String keyword, int pageIndex, int pageSize,
                                                   int offset, int ottType, String sources) {
        SourceQueryResult result = new SourceQueryResult();
        String url = BASE + "search?kw=" + ApiUtils.encode(keyword) + "&page=" + pageIndex + "&pagesize=" + pageSize
                + "&offset=" + offset + "&ott=" + ottType + "&src=" + ApiUtils.encode(sources);
        Object data = ApiUtils.fetchData(url, null);
        if (data instanceof JSONObject) {
            JSONObject obj = (JSONObject) data;
            result.total = obj.optInt("total");
            result.serverFlag = obj.optBoolean("flag");
            result.canSearch = obj.optBoolean("can_search", true);
            result.otherStoreUrl = obj.optString("other_store_url", null);
            result.otherStoreScript = obj.optString("other_store_script", null);
            JSONArray list = obj.optJSONArray("list");
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject item = list.optJSONObject(i);
                if (item != null) {
                    result.videos.add(VideoInfo.parseSearchResult(item));
                }
            }
        }
        return result;
    }

    public static List<Object> loadSuggestions(Context context, String keyword, int ottType) {
        List<Object> suggestions = new ArrayList<Object>();
        Object data = ApiUtils.fetchData(BASE + "suggest?kw=" + ApiUtils.encode(keyword) + "&ott=" + ottType, null);
        if (data instanceof JSONArray) {
            JSONArray arr = (JSONArray) data;
            for (int i = 0; i < arr.length(); i++) {
                suggestions.add(arr.optString(i));
            }
        }
        return suggestions;
    }

    public static HotSearchData loadHotSearch(Context context, int ottType, String sources) {
        HotSearchData result = new HotSearchData();
        Object data = ApiUtils.fetchData(BASE + "hot?ott=" + ottType + "&src=" + ApiUtils.encode(sources), null);
        if (data instanceof JSONObject) {
            JSONObject obj = (JSONObject) data;
            result.videos = parseVideos(obj.optJSONArray("list"));
            result.defaultSearchKey = obj.optString("default_key", null);
            result.searchHint = obj.optString("hint", null);
            JSONArray history = obj.optJSONArray("history");
            for (int i = 0; history != null && i < history.length(); i++) {
                result.extraHistory.add(history.optString(i));
            }
        }
        return result;
    }

    /** The detail of a video, kept for the next call unless forceRefresh; null when it can't be had. */
    public static VideoPlayDetail loadVideoDetail(Context context, long mediaId, boolean forceRefresh, int ottType) {
        synchronized (detailCache) {
            if (!forceRefresh && detailCache.containsKey(mediaId)) {
                return detailCache.get(mediaId);
            }
        }
        Object data = ApiUtils.fetchData(BASE + "detail?id=" + mediaId + "&ott=" + ottType, null);
        if (!(data instanceof JSONObject)) {
            return null;
        }
        JSONObject obj = (JSONObject) data;
        VideoPlayDetail detail = new VideoPlayDetail();
        VideoInfo video = VideoInfo.parseDetail(obj);
        detail.setVideo(video);
        detail.setCurrentEpisode(video.getCurrentEp());
        detail.setPageUrl(obj.optString("page_url", null));
        detail.setViewMode(obj.optInt("viewmode"));
        ArrayList<String> tags = new ArrayList<String>();
        JSONArray tagArray = obj.optJSONArray("tags");
        for (int i = 0; tagArray != null && i < tagArray.length(); i++) {
            tags.add(tagArray.optString(i));
        }
        detail.setTags(tags);
        detail.setEpisodes(parseEpisodes(obj.optJSONArray("videos")));
        List<Celebrity> links = new ArrayList<Celebrity>();
        JSONArray linkArray = obj.optJSONArray("links");
        for (int i = 0; linkArray != null && i < linkArray.length(); i++) {
            links.add(Celebrity.parse(linkArray.optJSONObject(i)));
        }
        detail.setLinks(links);
        detail.setRelatedLinks(new ArrayList<Celebrity>());
        detail.setRelatedVideos(new ArrayList<VideoInfo>(parseVideos(obj.optJSONArray("related"))));
        JSONArray albums = obj.optJSONArray("albums");
        for (int i = 0; albums != null && i < albums.length(); i++) {
            detail.getAlbums().add(Topic.parse(albums.optJSONObject(i)));
        }
        synchronized (detailCache) {
            detailCache.put(mediaId, detail);
        }
        return detail;
    }

    /** The episodes of a video in groups of 20 ("1-20", "21-40", ...); empty when they can't be had. */
    public static LinkedHashMap<String, VideoEpisode[]> loadEpisodeMap(Context context, long mediaId, int source, int ottType) {
        LinkedHashMap<String, VideoEpisode[]> map = new LinkedHashMap<String, VideoEpisode[]>();
        Object data = ApiUtils.fetchData(BASE + "episodes?id=" + mediaId + "&src=" + source + "&ott=" + ottType, null);
        if (data instanceof JSONArray) {
            ArrayList<VideoEpisode> episodes = parseEpisodes((JSONArray) data);
            for (int start = 0; start < episodes.size(); start += EPISODE_GROUP) {
                int end = Math.min(start + EPISODE_GROUP, episodes.size());
                String name = episodes.get(start).getEpisodeIndex() + "-" + episodes.get(end - 1).getEpisodeIndex();
                map.put(name, episodes.subList(start, end).toArray(new VideoEpisode[0]));
            }
        }
        return map;
    }

    public static Celebrity loadActor(Context context, long actorId, int ottType) {
        Object data = ApiUtils.fetchData(BASE + "actor?id=" + actorId + "&ott=" + ottType, null);
        return data instanceof JSONObject ? Celebrity.parse((JSONObject) data) : null;
    }

    public static VideoPage loadTopics(Context context, int page, int pageSize, int ottType) {
        VideoPage result = new VideoPage();
        Object data = ApiUtils.fetchData(BASE + "topics?page=" + page + "&pagesize=" + pageSize + "&ott=" + ottType, null);
        if (data instanceof JSONObject) {
            result.total = ((JSONObject) data).optInt("total");
            JSONArray list = ((JSONObject) data).optJSONArray("list");
            for (int i = 0; list != null && i < list.length(); i++) {
                result.topics.add(Topic.parse(list.optJSONObject(i)));
            }
        }
        return result;
    }

    /** The hot list of a third-party video app, by its package name. */
    public static PageResult loadPage(Context context, int page, int pageSize, String packageName) {
        return loadList(BASE + "app?pkg=" + ApiUtils.encode(packageName) + "&page=" + page + "&pagesize=" + pageSize);
    }

    /** A list: type 1 newest, type 2 the topic in category, else the channel category narrowed by the filter ids. */
    public static PageResult loadVideoList(Context context, int type, String category, List<Integer> filters,
                                           int page, int pageSize, int ottType) {
        StringBuilder ids = new StringBuilder();
        for (int i = 0; filters != null && i < filters.size(); i++) {
            ids.append(i == 0 ? "" : ",").append(filters.get(i));
        }
        return loadList(BASE + "list?type=" + type + "&category=" + ApiUtils.encode(category) + "&filter=" + ids
                + "&page=" + page + "&pagesize=" + pageSize + "&ott=" + ottType);
    }

    private static PageResult loadList(String url) {
        PageResult result = new PageResult();
        Object data = ApiUtils.fetchData(url, null);
        if (data instanceof JSONObject) {
            result.totalCount = ((JSONObject) data).optInt("total");
            result.videos = parseVideos(((JSONObject) data).optJSONArray("list"));
        }
        return result;
    }

    /** The filter groups of a channel ("fg": [{"title", "filters":[{"name","type"}]}]), at most count of them. */
    public static VideoFilterGroup[] parseFilterGroups(String filter, int count) {
        ArrayList<VideoFilterGroup> groups = new ArrayList<VideoFilterGroup>();
        try {
            JSONArray arr = new JSONArray(filter == null ? "[]" : filter);
            for (int i = 0; i < arr.length() && groups.size() < count; i++) {
                JSONObject obj = arr.getJSONObject(i);
                VideoFilterGroup group = new VideoFilterGroup();
                group.setTitle(obj.optString("title"));
                ArrayList<VideoFilter> filters = new ArrayList<VideoFilter>();
                JSONArray items = obj.optJSONArray("filters");
                for (int j = 0; items != null && j < items.length(); j++) {
                    JSONObject item = items.getJSONObject(j);
                    filters.add(new VideoFilter(item.optString("name"), item.optInt("type"), obj.optString("title")));
                }
                group.setFilters(filters);
                groups.add(group);
            }
        } catch (Exception e) {
            Log.e(TAG, "bad filter: " + filter);
        }
        return groups.toArray(new VideoFilterGroup[0]);
    }

    /** The screenshots of a video: statusCode 0 and the answer ({"data":{"total","docs"}}), or -1. */
    public static void loadScreenShots(Context context, long mediaId, ScreenShotCallback callback) {
        String answer = ApiUtils.request(BASE + "screenshots?id=" + mediaId, null);
        if (callback != null) {
            boolean ok = answer != null && ApiUtils.parseStatus(answer) == 0;
            callback.onResult(ok ? 0 : -1, ok ? answer : null);
        }
    }

    /** A page of a video's comments as source items (name = author, url = text, count = agrees). */
    public static ArrayList<VideoSourceItem> fetchComments(Context context, String mediaId, int page, int pageSize) {
        ArrayList<VideoSourceItem> items = new ArrayList<VideoSourceItem>();
        Object data = ApiUtils.fetchData(ApiUtils.MEDIA_API + "/comment/list?mediaid=" + ApiUtils.encode(mediaId)
                + "&page=" + page + "&pagesize=" + pageSize, null);
        if (data instanceof JSONArray) {
            JSONArray arr = (JSONArray) data;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject c = arr.optJSONObject(i);
                VideoSourceItem item = new VideoSourceItem();
                item.setName(c.optString("owner_nickname"));
                item.setUrl(c.optString("text_content"));
                item.setCount(c.optInt("agree_count"));
                items.add(item);
            }
        }
        return items;
    }

    static ArrayList<VideoInfo> parseVideos(JSONArray arr) {
        ArrayList<VideoInfo> videos = new ArrayList<VideoInfo>();
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject obj = arr.optJSONObject(i);
            if (obj != null) {
                videos.add(VideoInfo.parseDetail(obj));
            }
        }
        return videos;
    }

    static ArrayList<VideoEpisode> parseEpisodes(JSONArray arr) {
        ArrayList<VideoEpisode> episodes = new ArrayList<VideoEpisode>();
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject obj = arr.optJSONObject(i);
            if (obj != null) {
                episodes.add(new VideoEpisode(obj.optString("subtitle"), obj.optString("android_intent"), obj.optInt("ci")));
            }
        }
        return episodes;
    }
}
