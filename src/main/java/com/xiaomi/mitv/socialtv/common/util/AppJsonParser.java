/*
 * Turns JSON from app-store style responses into AppInfo, AppOverview, AppListResult, AppList,
 * AppCategory, AppGroup and AppDetail models. The public entry points take a JSONArray, a
 * JSONObject or a raw string, which toJsonArray parses first. Most of them pass each element to
 * private per-object parsers such as parseOverview, parseCategory and parseDownload. Those
 * per-object parsers return null when a required key is missing. The list builders mostly log and
 * skip a failed element rather than abort, but parseAppInfo and the String form of
 * parseOverviewLists let some failures end the whole parse. JSON keys are copied into setters
 * whose names differ from the keys, so the mapping in each parser is the contract to keep when
 * either side changes.
 */
package com.xiaomi.mitv.socialtv.common.util;

import com.xiaomi.mitv.socialtv.common.net.app.model.AppDetail;
import com.xiaomi.mitv.socialtv.common.net.app.model.AppGroup;
import com.xiaomi.mitv.socialtv.common.net.app.model.AppInfo;
import com.xiaomi.mitv.socialtv.common.net.app.model.AppInfo.AppCategory;
import com.xiaomi.mitv.socialtv.common.net.app.model.AppInfo.AppOverview;
import com.xiaomi.mitv.socialtv.common.net.app.model.AppInfo.AppTag;
import com.xiaomi.mitv.socialtv.common.net.app.model.AppList;
import com.xiaomi.mitv.socialtv.common.net.app.model.AppListResult;
import com.xiaomi.mitv.socialtv.common.net.history.MediaInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppJsonParser {

    /**
     * Returns null for a null object; otherwise it returns an AppInfo whose parts are filled only
     * for the keys present. Errors inside the category, screenshots or recommend arrays propagate
     * as JSONException.
     */
    public static AppInfo parseAppInfo(JSONObject json) throws JSONException{
        AppInfo appInfo = null;

        if (null == json) {
            return appInfo;
        }

        appInfo = new AppInfo();

        // The catch-all here means a NumberFormatException from a non-numeric "ver_code" leaves
        // the overview unset instead of failing the whole call.
        try {
            final AppInfo.AppOverview overview = parseOverview(json);
            appInfo.setOverview(overview);
        } catch (Exception e) {
            // nothing to do
        }

        if (json.has("category")) {
            final JSONArray categories = json.getJSONArray("category");
            if (null != categories) {
                // One slot per array element, in the JSON order.
                AppCategory[] tabs = new AppCategory[categories.length()];
                for (int index=0; index < categories.length(); index++) {
                    final JSONObject item = categories.getJSONObject(index);
                    if (null != item) {
                        final AppCategory appCategory = new AppCategory();
                        // "id" is stored as the category priority and "name" as its title.
                        appCategory.setPriority(item.getInt("id"));
                        appCategory.setTitle(item.getString("name"));
                        tabs[index] = appCategory;
                    }
                }
                appInfo.setTabs(tabs);
            }
        }

        if (json.has("desc")) {
            appInfo.setTitle(json.getString("desc"));
        }

        if (json.has("screenshots")) {
            final JSONArray tagsJsonArray = json.getJSONArray("screenshots");
            if (null != tagsJsonArray) {
                // tags and keywords are parallel arrays: slot i holds the "thumbnail" url and the
                // "pic" url of screenshot i.
                String[] tags = new String[tagsJsonArray.length()];
                String[] keywords = new String[tagsJsonArray.length()];
                for (int index=0; index < tagsJsonArray.length(); index++) {
                    final JSONObject item = tagsJsonArray.getJSONObject(index);
                    if (null != item) {
                        // getJSONObject throws when the key is missing, so one screenshot without
                        // "thumbnail" or "pic" fails the whole parseAppInfo call.
                        final JSONObject thumbnail = item.getJSONObject("thumbnail");
                        if (null != thumbnail) {
                            tags[index] = thumbnail.getString("url");
                        }
                        final JSONObject large = item.getJSONObject("pic");
                        if (null != large) {
                            keywords[index] = large.getString("url");
                        }
                    }
                }
                appInfo.setTags(tags);
                appInfo.setKeywords(keywords);
            }
        }

        if (json.has("recommend")) {
            final JSONArray appsJsonArray = json.getJSONArray("recommend");
            if (null != appsJsonArray) {
                // The array keeps the JSON array's length; an item that parseOverview rejects
                // leaves a null slot instead of shifting later entries.
                AppInfo.AppOverview[] appOverviews = new AppInfo.AppOverview[appsJsonArray.length()];
                for (int index=0; index < appsJsonArray.length(); index++) {
                    final JSONObject item = appsJsonArray.getJSONObject(index);
                    final AppInfo.AppOverview appOverview = parseOverview(item);

                    if (null!= appOverview) {
                        appOverviews[index] = appOverview;
                    }
                }
                appInfo.setOverviews(appOverviews);
            }
        }

        return appInfo;
    }

    /**
     * Returns null for a null array. Otherwise the list omits each element that is not an object
     * or that parseOverview rejects, so it can be shorter than the input.
     */
    public static List<AppOverview> parseOverviews(JSONArray jsonList) {
        List<AppOverview> overviews = null;

        if (null == jsonList) {
            return overviews;
        }

        overviews = new ArrayList<AppOverview>();
        for (int index=0; index < jsonList.length(); index++) {
            try {
                final JSONObject item = jsonList.getJSONObject(index);
                final AppOverview appOverview = parseOverview(item);
                if (null!= appOverview) {
                    overviews.add(appOverview);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return overviews;
    }

    /**
     * A malformed string makes toJsonArray return null, so this call returns null as well.
     */
    public static List<AppOverview> parseOverviews(String json) {
        return parseOverviews(toJsonArray(json));
    }

    /**
     * Expects elements shaped like {"apps": [...]}; an element without an "apps" array is skipped,
     * so the outer list can have fewer entries than the input. Null input gives null.
     */
    public static List<List<AppOverview>> parseOverviewLists(JSONArray jsonArray) {
        List<List<AppOverview>> overviewLists = null;

        if (null == jsonArray) {
            return overviewLists;
        }

        overviewLists = new ArrayList<List<AppOverview>>();
        for (int index=0; index < jsonArray.length(); index++) {
            List<AppOverview> overviews = new ArrayList<AppOverview>();
            try {
                final JSONObject item = jsonArray.getJSONObject(index);
                final JSONArray appsJsonArray = item.getJSONArray("apps");
                overviews = parseOverviews(appsJsonArray);
                overviewLists.add(overviews);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return overviewLists;
    }

    /**
     * Reads only the first element, which must carry both "apps" and "total". For example,
     * [{"apps":[...],"total":42}] gives a page of those overviews with total 42, while an empty,
     * null or incomplete array gives null.
     */
    public static AppListResult parseOverviewPage(JSONArray jsonArray) {
        AppListResult page = null;
        if (null != jsonArray && jsonArray.length() > 0) {
            try {
                final JSONObject pageJsonObject = jsonArray.getJSONObject(0);

                final JSONArray appsJsonArray = pageJsonObject.getJSONArray("apps");
                final List<AppOverview> overviews = parseOverviews(appsJsonArray);
                final int total = pageJsonObject.getInt("total");
                page = new AppListResult();
                page.setItems(overviews);
                page.setTotal(total);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return page;
    }

    public static AppListResult parseOverviewPage(String json) {
        return parseOverviewPage(toJsonArray(json));
    }

    /**
     * Never returns null: a null object or a missing "data" key gives an empty list. An element
     * that fails to parse stops the loop but keeps the items already added.
     */
    public static List<MediaInfo> parseDataItems(JSONObject json) {
        List<MediaInfo> items = new ArrayList<MediaInfo>();
        if (null != json) {
            try {
                final JSONArray dataJsonArray = json.getJSONArray("data");
                if (null != dataJsonArray) {
                    for (int index=0; index < dataJsonArray.length(); index++) {
                        final MediaInfo item = MediaInfo.parse(dataJsonArray.getJSONObject(index));
                        if (null != item) {
                            items.add(item);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return items;
    }

    /**
     * Unlike the JSONArray form, this returns an empty list rather than null for bad input and
     * adds parseOverview results without filtering out nulls. It also stops at the first
     * JSONException and keeps only the groups completed before it.
     */
    public static List<List<AppOverview>> parseOverviewLists(String json) {
        JSONArray jsonArray = toJsonArray(json);
        List<List<AppOverview>> appsList = new ArrayList<List<AppOverview>>();

        if (null != jsonArray) {
            try {
                final int jsonSize = jsonArray.length();
                for (int jsonIndex=0; jsonIndex < jsonSize; jsonIndex++) {
                    List<AppOverview> apps = new ArrayList<AppOverview>();
                    JSONObject jsonObject = jsonArray.getJSONObject(jsonIndex);
                    JSONArray jsonList = jsonObject.getJSONArray("apps");
                    final int listSize = jsonList.length();
                    for (int listIndex=0; listIndex < listSize; listIndex++) {
                        JSONObject item = jsonList.getJSONObject(listIndex);
                        AppOverview appOverview = parseOverview(item);
                        apps.add(appOverview);
                    }
                    appsList.add(apps);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return appsList;
    }

    /**
     * Builds one single-item AppList for each accepted element; an element that fails any required
     * read ("category_id", "name", "appid", "appname", "back", "cell_pos") is logged and skipped.
     */
    public static List<AppList> parseCells(JSONArray jsonList) {
        List<AppList> cells = new ArrayList<AppList>();
        if (null != jsonList) {
            for (int index=0; index < jsonList.length(); index++) {
                try {
                    final JSONObject item = jsonList.getJSONObject(index);
                    if (null != item) {
                        // cells without a category or of category 56 are skipped
                        AppCategory category = parseCategoryRef(item);
                        if (null == category || 56 == category.getPriority()) {
                            continue;
                        }

                        // overview
                        AppOverview appOverview = parseBriefOverview(item);
                        if (null == appOverview) {
                            continue;
                        }

                        // downloads
                        JSONArray tagsJsonArray = item.getJSONArray("back");
                        List<AppTag> downloads = parseDownloads(tagsJsonArray);

                        // cell
                        AppList cell = new AppList();
                        cell.setCategory(category);
                        cell.addItem(appOverview);
                        cell.setTags(downloads);
                        // "cell_pos" is read last, so a cell without it is dropped even though its
                        // other parts parsed.
                        cell.setSelectedIndex(item.getInt("cell_pos"));
                        cells.add(cell);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return cells;
    }

    public static List<AppList> parseCells(String json) {
        return parseCells(toJsonArray(json));
    }

    /**
     * Elements lacking "id" or "name" are left out; null input gives an empty list.
     */
    public static List<AppCategory> parseCategories(JSONArray jsonList) {
        List<AppCategory> categories = new ArrayList<AppCategory>();
        if (null != jsonList) {
            for (int index=0; index < jsonList.length(); index++) {
                try {
                    final JSONObject item = jsonList.getJSONObject(index);
                    if (null != item) {
                        AppCategory category = parseCategory(item);
                        if (null != category) {
                            categories.add(category);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return categories;
    }

    /**
     * Returns null when the text is not a JSON array, and each public String overload passes that
     * null on.
     */
    private static JSONArray toJsonArray(String json) {
        JSONArray jsonList = null;
        try {
            jsonList = new JSONArray(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonList;
    }

    /**
     * Requires "id" and "name"; if either is missing, the result is null. The other keys are
     * optional and are skipped when absent or JSON null.
     */
    private static AppOverview parseOverview(JSONObject json)  {
        AppOverview appOverview = null;
        if (null != json) {
            // overview
            try {
                appOverview = new AppOverview();
                appOverview.setUpdatedAt(json.getLong("id"));
                appOverview.setPackageName(json.getString("name"));
                if (!json.isNull("package"))
                    appOverview.setName(json.getString("package"));
                if (!json.isNull("icon"))
                    appOverview.setDescription(json.getString("icon"));
                if (!json.isNull("vendor"))
                    appOverview.setVersion(json.getString("vendor"));
                if (!json.isNull("ver_code"))
                    appOverview.setVersionCode(Integer.parseInt(json.getString("ver_code")));
                if (!json.isNull("score"))
                    appOverview.setRating(json.getInt("score"));
                if (!json.isNull("ver_name"))
                    appOverview.setDownloadUrl(json.getString("ver_name"));
                if (!json.isNull("size"))
                    appOverview.setRank(json.getInt("size"));
                if (!json.isNull("space")) {
                    appOverview.setPosition(json.getInt("space"));
                }
                if (!json.isNull("download_count")) {
                    appOverview.setSize(json.getInt("download_count"));
                }

                if (!json.isNull("updatetime")) {
                    appOverview.setCreatedAt(json.getLong("updatetime"));
                }

            } catch (JSONException e) {
                e.printStackTrace();
                appOverview = null;
            }
        }
        return appOverview;
    }

    /**
     * Needs "id" and "name"; returns null if either is missing or cannot be read as the required
     * type.
     */
    private static AppCategory parseCategory(JSONObject json)  {
        AppCategory category = null;
        if (null != json) {
            try {
                category = new AppCategory();
                category.setPriority(json.getInt("id"));
                category.setTitle(json.getString("name"));
            } catch (JSONException e) {
                e.printStackTrace();
                category = null;
            }
        }
        return category;
    }

    /**
     * Stops after the first entry that parses, so the result holds zero or one tag; failing
     * entries before it are skipped.
     */
    private static List<AppTag> parseDownloads(JSONArray jsonList) {
        List<AppTag> downloads = new ArrayList<AppTag>();
        if (null != jsonList) {
            for (int index = 0; index < jsonList.length(); index++) {
                try {
                    final JSONObject item = jsonList.getJSONObject(index);
                    if (null != item) {
                        AppTag downloadTag = parseDownload(item);
                        if (null != downloadTag) {
                            downloads.add(downloadTag);
                            break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return downloads;
    }

    /**
     * "cdn" becomes the label and "md5" the value; both keys are required.
     */
    private static AppTag parseDownload(JSONObject json) {
        AppTag appTag = null;
        if (null != json) {
            try {
                appTag = new AppTag();
                appTag.setLabel(json.getString("cdn"));
                appTag.setValue(json.getString("md5"));
            } catch (JSONException e) {
                e.printStackTrace();
                appTag = null;
            }
        }
        return appTag;
    }

    /**
     * Reads only "appid" and "appname", the short form found in cell entries; every other overview
     * field stays unset.
     */
    private static AppOverview parseBriefOverview(JSONObject json) {
        AppOverview appOverview = null;
        if (null != json) {
            try {
                appOverview = new AppOverview();
                appOverview.setUpdatedAt(json.getLong("appid"));
                appOverview.setPackageName(json.getString("appname"));
            } catch (JSONException e) {
                e.printStackTrace();
                appOverview = null;
            }
        }
        return appOverview;
    }

    /**
     * Works like parseCategory but takes the id from "category_id", the key that cell entries
     * carry.
     */
    private static AppCategory parseCategoryRef(JSONObject json) {
        AppCategory category = null;
        if (null != json) {
            try {
                category = new AppCategory();
                category.setPriority(json.getInt("category_id"));
                category.setTitle(json.getString("name"));
            } catch (JSONException e) {
                e.printStackTrace();
                category = null;
            }
        }
        return category;
    }

    /**
     * Returns null unless the same object parses as an overview. "category" is optional; a value
     * that is present but not an array leaves the categories unset, and the detail is still
     * returned.
     */
    public static AppDetail parseDetail(JSONObject json) {
        AppDetail detail = null;
        if (null != json) {
            try {
                AppOverview overview = parseOverview(json);
                if (null != overview) {
                    detail = new AppDetail();
                    detail.setOverview(overview);
                    if (!json.isNull("category")) {
                        detail.setCategories(parseCategories(json.getJSONArray("category")));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return detail;
    }

    public static List<AppGroup> parseFeeds(String json) {
        return parseFeeds(toJsonArray(json));
    }

    /**
     * Each element needs "title", "content", a "poster" array and "type"; if any is missing, that
     * group is skipped.
     */
    public static List<AppGroup> parseFeeds(JSONArray json) {
        List<AppGroup> groups = new ArrayList<AppGroup>();
        if (null != json) {
            for (int index = 0; index < json.length(); index++) {
                try {
                    final JSONObject item = json.getJSONObject(index);
                    if (null != item) {
                        final AppGroup group = new AppGroup();
                        group.setTitle(item.getString("title"));
                        group.setSubtitle(item.getString("content"));
                        // Only the first readable poster entry is kept, through parseDownloads.
                        group.setTags(parseDownloads(item.getJSONArray("poster")));
                        // Type 0 parses the same element as an app detail; any other type reads it
                        // as a category from its "id" and "name". Either result can be null, which
                        // leaves that part of the group empty.
                        if (item.getInt("type") == 0) {
                            group.setDetail(parseDetail(item));
                        } else {
                            group.setCategory(parseCategory(item));
                        }
                        groups.add(group);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return groups;
    }

}
