/*
 * Collects usage events from across the app and reports them through two channels that often fire
 * together. The upload method packs a type tag, a JSON message and a source label into name/value
 * pairs and passes them to the inherited StatisticsReporter send. Many methods also pass a
 * category, an event name and optional attributes to b_2.a. getInstance creates one shared
 * instance lazily, and it needs a Context that is either passed in or stored earlier with
 * setContext. Report methods build their JSON before sending, so a JSONException skips both
 * channels for that call, and the nested enums turn constants into lowercase payload strings.
 */
package com.xiaomi.mitv.phone.tvassistant.statistics;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.xiaomi.d.a.b_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class AssistantStatistics extends StatisticsReporter {
    /**
     * The shared instance, set once by getInstance. getAppVersion returns it as-is, so it is null
     * until the first getInstance call.
     */
    private static AssistantStatistics instance = null;
    private boolean enabled = true;
    private boolean paused = false;

    /**
     * Fallback context that getInstance uses when it is called with null. setContext must run
     * first in that case, or the constructor receives null.
     */
    private static Context appContext;

    /**
     * Private, so the only instance comes from getInstance. readChannel runs here while the object
     * is still being built; it reads only its argument and no instance fields.
     */
    private AssistantStatistics(Context context) {
        super(context, true);

        // Passes the context, two fixed strings and the channel from readChannel to b_2.a before
        // any report method can run, since every report goes through the instance built here.
        com.xiaomi.d.a.b_2.a(context, "YOUR_APP_ID", "YOUR_APP_KEY", readChannel(context));
        com.xiaomi.d.a.b_2.a(0, 0L);
        com.xiaomi.d.a.b_2.a(false);
    }
    /**
     * Returns the CHANNEL value from the application's manifest meta-data, read through
     * PackageManager with GET_META_DATA. The default label is kept only when the lookup throws;
     * the exception is printed and swallowed so that construction continues.
     */
    private String readChannel(Context context) {
        String channel = "Xiaomiappstore";//默认渠道如果没有从meta-data读取渠道的话,则用默认渠道
        ApplicationInfo info;
        try {
            info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);
            channel = info.metaData.getString("CHANNEL");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return channel;
    }


    /**
     * Stores the context that getInstance falls back to. It has no effect once the instance
     * exists, because the context is read only at creation.
     */
    public static void setContext(Context context) {
        appContext = context;
    }

    /**
     * The outer check skips locking once the instance exists, and the inner check under the class
     * lock stops two threads that both saw null from building two instances. A non-null context
     * replaces appContext before construction, while later calls ignore their context and return
     * the first instance.
     */
    public static AssistantStatistics getInstance(Context context) {
        if (instance == null) {
            synchronized (AssistantStatistics.class) {
                if (instance == null) {
                    if(context != null) {
                        appContext = context;
                    }

                    instance = new AssistantStatistics(appContext);
                }
            }
        }
        return instance;
    }

    /**
     * Returns the shared instance without creating it, so it yields null before getInstance has
     * run.
     */
    public static AssistantStatistics getAppVersion() {
        return instance;
    }

    /**
     * Sends one record to the inherited reporter as three pairs: active (the from label, or an
     * empty string when from is null), type and message. For example, type video_play with message
     * {"video_id":5,"result":"succ"} and from "home" becomes active=home, type=video_play and
     * message=that JSON text. The listener ignores both success and failure, so callers never
     * learn the outcome.
     */
    private void upload(String type, String message, String from) {
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();

        params.add(new BasicNameValuePair("active", from == null ? "" : from));
        params.add(new BasicNameValuePair("type", type));
        params.add(new BasicNameValuePair("message", message));

        // Logs the raw from value, so a null source shows here as "null" even though it is sent as
        // an empty string.
        Log.i("AssistantStatisticManager", "Upload Active:" + from + " type:" + type + " Msg:" + message);

        instance.send(new StatisticsReporter.UploadListener() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure() {
            }
        }, params);

    }

    /**
     * Reports an install attempt twice. First comes a JSON record with the entry point, app id and
     * outcome under type app_install, then an InstallApp event under App whose only attribute is
     * the app name. The b_2.a event carries no result, so failed and successful installs look the
     * same there.
     */
    public void reportAppInstall(AppEntry appEntry, Long id, String name, String from, boolean result) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("entry", appEntry.lowerName());
            jsonObject.put("app_id", id);
            // The result flag becomes the literal "succ" or "fail", spelled out here rather than
            // taken from the Result enum.
            if (result) {
                jsonObject.put("result", "succ");
            } else {
                jsonObject.put("result", "fail");
            }
            upload("app_install", jsonObject.toString(), from);

            Map<String, String> map = new HashMap<>();
            map.put("Name", name);

            b_2.a("App", "InstallApp", map);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    // Quick install from local
    public void reportRemoteInstall(String pkgName, String from, boolean result) {
        // Records a package pushed from the phone under app_remote_install, keyed by package name
        // rather than app id. The InstallLocalApp event that follows carries no attributes.
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("package_name", pkgName);
            if(result) {
                jsonObject.put("result", "succ");
            } else {
                jsonObject.put("result", "fail");
            }
            upload("app_remote_install", jsonObject.toString(), from);

            b_2.a("App", "InstallLocalApp");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Here from is the AppEntry and active is the source label handed to upload. Unlike the
     * install report, the app name goes into the JSON and the UpgradeApp event gets no attributes.
     */
    public void reportAppUpgrade(AppEntry from, Long id, String name, String active, boolean result) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("entry", from.lowerName());
            jsonObject.put("app_id", id);
            jsonObject.put("app_name", name);
            if (result) {
                jsonObject.put("result", "succ");
            } else {
                jsonObject.put("result", "fail");
            }

            upload("app_upgrade", jsonObject.toString(), active);
            b_2.a("App", "UpgradeApp");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Skips upload and always tags the event with the first Source constant through sendAppAction.
     */
    public void statInstallApp(String appName) {
        sendAppAction(AppAction.InstallApp, appName, Source.DANGBEI);
    }

    /**
     * Same as statInstallApp but with the UpgradeApp action.
     */
    public void statUpgradeApp(String appName) {
        sendAppAction(AppAction.UpgradeApp, appName, Source.DANGBEI);
    }

    /**
     * Builds the b_2.a event from enum names verbatim. The category is "App", the event name is
     * the action constant exactly as declared (for example "InstallApp"), and src is the Source
     * constant's upper-case name.
     */
    private void sendAppAction(AppAction action, String appName, Source source) {
        Map<String, String> map = new HashMap<>();
        map.put("src", source.name());
        map.put("name", appName);
        b_2.a(Module.App.name(), action.name(), map);

    }

    /**
     * Uses AppAction.OPEN, so the event name is the upper-case "OPEN", unlike the mixed-case names
     * sendAppAction produces for install and upgrade.
     */
    public void statOpenApp(String appName) {
        Map<String, String> map = new HashMap<>();
        map.put("name", appName);
        b_2.a(Module.App.name(), AppAction.OPEN.name(), map);
    }

    /**
     * from is the AppEntry and from1 is the source label. It records app_uninstall with entry, id
     * and outcome, then sends an attribute-free UninstallApp event.
     */
    public void reportAppUninstall(AppEntry from, Long id, String from1, boolean result) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("entry", from.lowerName());
            jsonObject.put("app_id", id);
            if (result) {
                jsonObject.put("result", "succ");
            } else {
                jsonObject.put("result", "fail");
            }

            upload("app_uninstall", jsonObject.toString(), from1);

            b_2.a("App", "UninstallApp");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Records a detail-page view only through upload; no b_2.a event is sent. id is a primitive
     * long here, unlike the boxed Long in the install and upgrade reports.
     */
    public void reportAppDetail(AppEntry appEntry, long id, String from) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("entry", appEntry.lowerName());
            jsonObject.put("app_id", id);
            upload("app_detail", jsonObject.toString(), from);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the AppEntry value as a column name, so BANNER gives {"column":"banner"}. It is sent
     * only through upload.
     */
    public void reportAppColumn(AppEntry appEntry, String from) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("column", appEntry.lowerName());
            upload("app_column", jsonObject.toString(), from);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The outcome comes from the Result enum through lowerName, so SUCC gives "succ". The
     * PlayOnlineVideo event that follows is sent without the result.
     */
    public void reportVideoPlay(long id, Result result, String from) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("video_id", id);
            jsonObject.put("result", result.lowerName());
            upload("video_play", jsonObject.toString(), from);

            b_2.a("Video", "PlayOnlineVideo");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Upload only. The column is the lowercase VideoColumn name, so SEARCHRECOMMEND gives
     * "searchrecommend".
     */
    public void reportVideoColumn(VideoColumn videoColumn, String from) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("column", videoColumn.lowerName());
            upload("video_column", jsonObject.toString(), from);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The column fills both the JSON entry and the b_2.a event name, so each column yields its own
     * event under VideoDetail. title is sent only as the Category attribute and never in the JSON.
     */
    public void reportVideoDetail(VideoColumn videoColumn, long id, String title, String from) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("entry", videoColumn.lowerName());
            jsonObject.put("video_id", id);
            upload("video_detail", jsonObject.toString(), from);

            Map<String, String> map = new HashMap<>();
            map.put("Category", title);
            b_2.a("VideoDetail", videoColumn.lowerName(), map);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Records a favourite by video id, then sends an attribute-free AddFav event.
     */
    public void reportVideoFavorite(long id, String from) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("video_id", id);
            upload("video_favorite", jsonObject.toString(), from);

            b_2.a("Video", "AddFav");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies every pair of category into the JSON before adding result, so a category key named
     * "result" is replaced by the outcome. An empty map yields just the result key. The map must
     * be non-null, since only JSONException is caught.
     */
    public void reportVideoCategory(Map<String, String> category, Result result, String from) {
        try {
            JSONObject jsonObject = new JSONObject();

            Iterator<Map.Entry<String, String>> entries = category.entrySet().iterator();
            while (entries.hasNext()) {
                Map.Entry<String, String> entry = entries.next();
                jsonObject.put(entry.getKey(), entry.getValue());
            }
            jsonObject.put("result", result.lowerName());
            upload("video_category", jsonObject.toString(), from);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The gallery count goes only through upload as milink_gallery. Compare reportLocalPhoto,
     * which also sends the count to b_2.a.
     */
    public void reportGallery(int count, String from) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("count", count);
            upload("milink_gallery", jsonObject.toString(), from);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The count goes to both channels; b_2.a receives it as a third int argument instead of an
     * attribute map.
     */
    public void reportLocalPhoto(int count, String from) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("count", count);
            upload("milink_photo", jsonObject.toString(), from);

            b_2.a("MiLink", "LocalPhoto", count);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same shape as reportLocalPhoto, with type milink_video and event LocalVideo.
     */
    public void reportLocalVideo(int count, String from) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("count", count);
            upload("milink_video", jsonObject.toString(), from);

            b_2.a("MiLink", "LocalVideo", count);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The message is an empty string, so only the type and source reach the reporter.
     */
    public void reportMyHistory(String from) {
        upload("my_history", "", from);
    }

    /**
     * Same as reportMyHistory, with type my_favorite.
     */
    public void reportMyFavorite(String from) {
        upload("my_favorite", "", from);
    }

    /**
     * The event name is built by concatenation, so deviceName "Box" gives "OpenBox" and a null
     * deviceName gives "Opennull".
     */
    public void reportRemoteControl(String from, String deviceName) {
        upload("ctrl", "", from);
        b_2.a("RemoteControl", "Open" + deviceName);
    }

    /**
     * Skips upload. The remote-control name becomes the event name, and from is sent as the src
     * attribute.
     */
    public void reportRcEntry(String from, String rcName) {
        Map<String, String> map = new HashMap<>();
        map.put("src", from);
        b_2.a("RemoteControl", rcName, map);
    }

    /**
     * Attribute-only report under RemoteControl/Volume; nothing is uploaded.
     */
    public void reportVolume(String src) {
        Map<String, String> map = new HashMap<>();
        map.put("src", src);
        b_2.a("RemoteControl", "Volume", map);
    }

    /**
     * Nests a phone object of four Build fields inside the message, giving for example
     * {"action":"add","result":"succ","menagementype":"manual","phone":{...}}. The result is
     * always the SUCC string, because the outcome is not a parameter.
     */
    public void reportDevice(DeviceAction action, InstallType installType, String from) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("model", Build.MODEL);
            jsonObject.put("android_version", Build.VERSION.RELEASE);
            jsonObject.put("device", Build.DEVICE);
            jsonObject.put("miui", Build.VERSION.INCREMENTAL);

            JSONObject message = new JSONObject();
            message.put("action", action.lowerName());
            message.put("result", Result.SUCC.lowerName());
            message.put("menagementype", installType.lowerName());
            message.put("phone", jsonObject);

            upload("device", message.toString(), from);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Sends the search to upload and then, through reportCommonSearch, sends a Common/Search event
     * with the keyword. The result reaches only the upload record.
     */
    public void reportSearch(String keyword, Result result, String from) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("keywords", keyword);
            jsonObject.put("result", result.lowerName());
            upload("search", jsonObject.toString(), from);

            reportCommonSearch(keyword);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Public, so callers can record a search event without the upload record.
     */
    public void reportCommonSearch(String keyword) {
        Map<String, String> map = new HashMap<>();
        map.put("keyword", keyword);
        b_2.a("Common", "Search", map);
    }

    /**
     * Both channels carry the page name as src and the status as dst. Only the upload record also
     * includes the phone Build fields, nested as in reportDevice.
     */
    public void reportStart(String pageName, String status, String from) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("model", Build.MODEL);
            jsonObject.put("android_version", Build.VERSION.RELEASE);
            jsonObject.put("device", Build.DEVICE);
            jsonObject.put("miui", Build.VERSION.INCREMENTAL);

            JSONObject message = new JSONObject();
            message.put("src", pageName);
            message.put("dst", status);
            message.put("phone", jsonObject);

            upload("start", message.toString(), from);

            Map<String, String> map = new HashMap<>();
            map.put("src", pageName);
            map.put("dst", status);
            b_2.a("Common", "Start", map);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Delegates with the fixed src "RC", so its records share the prtscn type and the
     * Tools/ScreenCapture event with screen captures and differ only in that attribute.
     */
    public void reportRemoteControlResult(Result result, String from) {
        reportScreenCapture("RC", result, from);
    }

    /**
     * src reaches only the b_2.a attribute map; the upload record holds just the result.
     */
    public void reportScreenCapture(String src, Result result, String from) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("result", result.lowerName());
            upload("prtscn", jsonObject.toString(), from);

            Map<String, String> map = new HashMap<>();
            map.put("src", src);
            b_2.a("Tools", "ScreenCapture", map);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Forwards the activity and the label straight to b_2.a; nothing is uploaded.
     */
    public void startActivityStat(Activity activity, String startActivity) {
        b_2.a(activity, startActivity);
    }

    /**
     * Only calls the no-argument b_2.a overload and returns nothing.
     */
    public void getAccountName() {
        b_2.a();
    }

    /**
     * The result appears in both channels: as JSON under its own type, and as the result attribute
     * of a Tools event.
     */
    public void reportCleanMaster(Result result, String from) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("result", result.lowerName());
            upload("cleanmaster", jsonObject.toString(), from);

            Map<String, String> map = new HashMap<>();
            map.put("result", result.lowerName());
            b_2.a("Tools", "CleanMaster", map);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same two-channel shape as reportCleanMaster, with type speedtest and event Tools/SpeedTest.
     */
    public void reportSpeedTest(Result result, String from) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("result", result.lowerName());
            upload("speedtest", jsonObject.toString(), from);

            Map<String, String> map = new HashMap<>();
            map.put("result", result.lowerName());
            b_2.a("Tools", "SpeedTest", map);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same shape, but the event goes under the RC category as WOL rather than under Tools.
     */
    public void reportWol(Result result, String from) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("result", result.lowerName());
            upload("wol", jsonObject.toString(), from);

            Map<String, String> map = new HashMap<>();
            map.put("result", result.lowerName());
            b_2.a("RC", "WOL", map);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same shape, with type clean_notification and event Tools/CleanNotification.
     */
    public void reportCleanNotification(Result result, String from) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("result", result.lowerName());
            upload("clean_notification", jsonObject.toString(), from);

            Map<String, String> map = new HashMap<>();
            map.put("result", result.lowerName());
            b_2.a("Tools", "CleanNotification", map);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same shape, with type ipinput and event RC/IPInput.
     */
    public void reportIpInput(Result result, String from) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("result", result.lowerName());
            upload("ipinput", jsonObject.toString(), from);

            Map<String, String> map = new HashMap<>();
            map.put("result", result.lowerName());
            b_2.a("RC", "IPInput", map);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same shape under the PUSH category, with type receivedpush.
     */
    public void reportReceivedPush(Result result, String from) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("result", result.lowerName());
            upload("receivedpush", jsonObject.toString(), from);

            Map<String, String> map = new HashMap<>();
            map.put("result", result.lowerName());
            b_2.a("PUSH", "ReceivedPush", map);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The count goes into the JSON and also becomes the int third argument of the ShareScreenShort
     * event. The result reaches only the upload record.
     */
    public void reportSharePic(int count, Result result, String from) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("count", count);
            jsonObject.put("result", result.lowerName());
            upload("sharepic", jsonObject.toString(), from);

            b_2.a("Tools", "ShareScreenShort", count);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same shape, with type remotelogin and event Tools/RemoteLogin.
     */
    public void reportRemoteLogin(Result result, String from) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("result", result.lowerName());
            upload("remotelogin", jsonObject.toString(), from);

            Map<String, String> map = new HashMap<>();
            map.put("result", result.lowerName());
            b_2.a("Tools", "RemoteLogin", map);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The tool constant fills the JSON action and names the Tools event, so LOCAL_APP gives action
     * "local_app" and event Tools/local_app. The result appears in both channels.
     */
    public void reportTool(ToolType toolType, Result result, String from) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("result", result.lowerName());
            jsonObject.put("action", toolType.lowerName());

            upload("tool", jsonObject.toString(), from);

            Map<String, String> map = new HashMap<>();
            map.put("result", result.lowerName());
            b_2.a("Tools", toolType.lowerName(), map);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //提供一个最简化的点击统计接口;
    public void reportClick(String key) {
        // Sends only the Click category and the key as the event name; nothing is uploaded.
        b_2.a("Click", key);
    }

    //提供一个增强型的点击统计接口，比之前的接口多一个extra字段;
    public void reportClickExtra(String key, String extra) {
        // The extra text goes under the attribute name Extra, with a capital E, matching
        // reportStatusExtra and reportScreenShotShow.
        Map<String, String> map = new HashMap<>();
        map.put("Extra", extra);
        b_2.a("Click", key, map);
    }


    /**
     * Same as reportClickExtra, but under the Status category.
     */
    public void reportStatusExtra(String key, String extra) {
        Map<String, String> map = new HashMap<>();
        map.put("Extra", extra);
        b_2.a("Status", key, map);
    }

    /**
     * Passes the value as a plain third string rather than as an attribute map.
     */
    public void reportStatus(String key, String value) {
        b_2.a("Status", key, value);
    }

    public void reportUseMouse() {
        b_2.a("RC", "UseMouse");
    }

    public void reportMiStoreEnter() {
        b_2.a("MiStore", "enter");

    }

    public void reportMiStoreBannerEnter() {
        b_2.a("MiStore", "banner_enter");
    }

    /**
     * Sends the same facts three times: one ConnectedDevice event with both attributes, then
     * Platform and Ott events that each carry a single string. oname 0 selects the first fixed
     * label, and any other value, such as 1 or 7, selects the second. platformId is sent as
     * decimal text, so 12 becomes "12".
     */
    public void reportConnectedDevice(int platformId, int oname) {
        Map<String, String> map = new HashMap<>();
        map.put("platform", Integer.toString(platformId));
        map.put("ott", oname == 0 ? "CNTV" : "GITV");
        b_2.a("Device", "ConnectedDevice", map);
        b_2.a("Device", "Platform", Integer.toString(platformId));
        b_2.a("Device", "Ott", oname == 0 ? "CNTV" : "GITV");
    }

    public void reportRcMode(String mode) {
        b_2.a("RC", "mode", mode);
    }

    /**
     * Differs from reportPlay3rdVideo only in the event name; both send src and videoName
     * attributes.
     */
    public void reportPlay3rdVideoInList(String src, String videoName) {
        Map<String, String> map = new HashMap<>();
        map.put("src", src);
        map.put("videoName", videoName);
        b_2.a("Video", "Play3rdVideoInList", map);
    }

    public void reportPlay3rdVideo(String src, String videoName) {
        Map<String, String> map = new HashMap<>();
        map.put("src", src);
        map.put("videoName", videoName);
        b_2.a("Video", "Play3rdVideo", map);
    }

    /**
     * The flag becomes "Yes" or "No".
     */
    public void reportPhoneAccount(boolean hasAccount) {
        b_2.a("User", "hasPhoneAccount", hasAccount ? "Yes" : "No");
    }

    /**
     * pay is optional. When it is null only result is sent; otherwise pay is added as its
     * lowercase Result name, so SUCC gives "succ".
     */
    public void reportOfflineEntry(Result result, Result pay) {
        Map<String, String> map = new HashMap<>();
        map.put("result", result.lowerName());
        if (pay != null) {
            map.put("pay", pay.lowerName());

        }
        b_2.a("XunLei", "OfflineEntry", map);
    }

    /**
     * product_id is sent under the attribute name "name", and the outcome as its lowercase enum
     * name, so SUCCESS gives "success".
     */
    public void reportOfflinePlay(String product_id, OfflinePlayResult offlinePlayResult) {
        Map<String, String> map = new HashMap<>();
        map.put("name", product_id);
        map.put("result", offlinePlayResult.lowerName());
        b_2.a("XunLei", "OfflinePlay", map);
    }

    public void reportDeviceBind(Result result) {
        Map<String, String> map = new HashMap<>();
        map.put("result", result.lowerName());
        b_2.a("XunLei", "DeviceBind", map);
    }

    /**
     * platformId is sent as decimal text through String.valueOf.
     */
    public void reportBindInfoFailed(int platformId) {
        Map<String, String> map = new HashMap<>();
        map.put("platformId", String.valueOf(platformId));
        b_2.a("XunLei", "GetBindInfoFailed", map);
    }

    /**
     * Shared by the three task wrappers below, which each fix the type. For example,
     * reportBtTask(DownloadResult.SUCCESS, "x") sends result "success", name "x" and type "bt".
     */
    public void reportDownloadTask(DownloadResult result, String name, TaskType type) {
        Map<String, String> map = new HashMap<>();
        map.put("result", result.lowerName());
        map.put("name", name);
        map.put("type", type.lowerName());
        b_2.a("XunLei", "DownloadTask", map);
    }

    public void reportOfflineTask(DownloadResult result, String name) {
        reportDownloadTask(result, name, TaskType.OFFLINE);
    }

    public void reportBtTask(DownloadResult result, String name) {
        reportDownloadTask(result, name, TaskType.BT);
    }

    public void reportUrlTask(DownloadResult result, String name) {
        reportDownloadTask(result, name, TaskType.URL);
    }

    /**
     * This and the following reports take no arguments, skip upload and send attribute-free events
     * under the same category as the download reports.
     */
    public void reportBindAccount() {
        b_2.a("XunLei", "BindAccount");
    }

    public void reportUnbindAccount() {
        b_2.a("XunLei", "UnbindAccount");
    }

    public void reportUnbindDevice() {
        b_2.a("XunLei", "UnbindDevice");
    }

    public void reportDeleteCompleteTask() {
        b_2.a("XunLei", "DeleteCompleteTask");
    }

    public void reportShareTaskUrl() {
        b_2.a("XunLei", "ShareTaskUrl");
    }

    public void reportCheckTaskDetail() {
        b_2.a("XunLei", "CheckTaskDetail");
    }

    public void reportSettingDevice() {
        b_2.a("XunLei", "SettingDevice");
    }

    public void reportPauseTask() {
        b_2.a("XunLei", "PauseTask");
    }

    public void reportStartTask() {
        b_2.a("XunLei", "StartTask");
    }

    /**
     * Same Extra-attribute shape as reportClickExtra, with ScreenShotShow as the category and key
     * as the event name.
     */
    public void reportScreenShotShow(String key, String extra) {
        Map<String, String> map = new HashMap<>();
        map.put("Extra", extra);
        b_2.a("ScreenShotShow", key, map);
    }

    /**
     * The four comment reports send attribute-free events under Comment.
     */
    public void reportCommentWrite() {
        b_2.a("Comment", "write");
    }

    public void reportCommentList() {
        b_2.a("Comment", "entryCommentList");
    }

    public void reportCommentAgree() {
        b_2.a("Comment", "agree");
    }

    public void reportCommentDisagree() {
        b_2.a("Comment", "disagree");
    }

    /**
     * Outcome values for payloads. lowerName lowercases with the default locale, so SUCC gives
     * "succ", and each public enum below repeats the same lowerName.
     */
    public enum Result {
        SUCC, FAIL, FAIL2;

        /**
         * Package-private, so only code in this package can call it.
         */
        String lowerName() {
            return name().toLowerCase(Locale.getDefault());
        }

    }

    /**
     * Device actions; reportDevice writes the lowercase name under action.
     */
    public enum DeviceAction {
        ADD, DELETE, RENAME, CONNECT;

        String lowerName() {
            return name().toLowerCase(Locale.getDefault());
        }

    }

    /**
     * Management style that reportDevice writes under menagementype, so MANUAL gives "manual".
     */
    public enum InstallType {
        MANUAL, QUICK;

        String lowerName() {
            return name().toLowerCase(Locale.getDefault());
        }

    }

    /**
     * Video columns. reportVideoColumn and reportVideoDetail use the lowercase name as a JSON
     * value, and reportVideoDetail also uses it as the event name.
     */
    public enum VideoColumn {
        HOME, ACTOR, SEARCH, SEARCHRECOMMEND, BANNER,
        TV, MOVIE, VARIETY, CARTOON, DOC,
        EDU, ESPORTS, SPORTS,
        HISTORY, FAVOURITE,
        NEW, TOPIC, RECOMMEND;

        String lowerName() {
            return name().toLowerCase(Locale.getDefault());
        }
    }

    /**
     * Entry points for app reports. The same constant serves as entry in the install, upgrade,
     * uninstall and detail reports, and as column in reportAppColumn.
     */
    public enum AppEntry {
        HOME, SEARCH, SEARCHRECOMMEND, DETAIL, DETAILRECOMMEND, BANNER,
        LEISURE, LIFE, EDUCATION, MEDIA, HEALTH, BOOK, RECOMMEND, NEW, MYAPP, DANGBEI_MARKET;

        String lowerName() {
            return name().toLowerCase(Locale.getDefault());
        }
    }

    /**
     * Task outcomes for reportDownloadTask and its wrappers.
     */
    public enum DownloadResult {
        SUCCESS, RET_FAIL, INVALID_URL, INVALID_DEVICE_IP,
        INVALID_DEVICE_PID, DEVICE_BIND_OTHERS, GET_BIND_INFO_FAIL,
        GET_BT_FAIL;

        String lowerName() {
            return name().toLowerCase(Locale.getDefault());
        }
    }

    /**
     * Outcomes for reportOfflinePlay.
     */
    public enum OfflinePlayResult {
        SUCCESS, INVALID_URL, GET_BT_FAIL, PROJECT_FAIL;

        String lowerName() {
            return name().toLowerCase(Locale.getDefault());
        }
    }

    /**
     * Fixed by the wrappers reportOfflineTask, reportBtTask and reportUrlTask.
     */
    public enum TaskType {
        OFFLINE, URL, BT;

        String lowerName() {
            return name().toLowerCase(Locale.getDefault());
        }
    }

    /**
     * Tool names for reportTool, where the lowercase name is both the JSON action and the event
     * name.
     */
    public enum ToolType {
        MIRACAST, REMOTE_LOGIN, LOCAL_APP, LOCAL_VIDEO, XUNLEI, LOCAL_PICTURE;

        String lowerName() {
            return name().toLowerCase(Locale.getDefault());
        }

    }

    /**
     * Private and without lowerName. sendAppAction and statOpenApp send these names verbatim, so
     * their mixed casing is what appears in events.
     */
    private enum AppAction {
        OPEN, DELETE, UpgradeApp, InstallApp, UninstallApp
    }

    /**
     * Source tags that sendAppAction sends verbatim as the src attribute.
     */
    private enum Source {
        DANGBEI, XIAOMI, LOCAL
    }

    /**
     * Its single constant supplies the category "App" for sendAppAction and statOpenApp, the same
     * string the install and upgrade reports write as a literal.
     */
    private enum Module {
        App
    }

}
