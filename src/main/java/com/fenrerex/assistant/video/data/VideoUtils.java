package com.fenrerex.assistant.video.data;

import android.content.Context;
import android.util.Log;

import com.evlerio.airkan.common.aidl.ParcelDeviceData;
import com.fenrerex.assistant.video.model.VideoInfo;
import com.xiaomi.mitv.phone.tvassistant.service.AssistantDelegate;
import com.xiaomi.mitv.phone.tvassistant.udt.SocialRequestManager;
import com.xiaomi.mitv.phone.tvassistant.util.AppIcons;
import com.xiaomi.mitv.rpc.Callback2;
import com.xiaomi.mitv.socialtv.common.util.CryptoUtil;

import org.json.JSONObject;

/**
 * Plays a video of the catalogue on the connected TV, or opens a third-party video app there with
 * the video, by sending an intent over the social RPC link; and the names of the video sources.
 */
public class VideoUtils {
    private static final String TAG = "VideoUtils";
    public static final String ACTION_PLAY = "com.xiaomi.mitv.tvplayer.PLAY";
    public static final String ACTION_THIRD_PARTY = "com.xiaomi.mitv.tvplayer.THIRD_PARTY";

    public enum PlayType {
        PLAY_TAIJIE, PLAY_3RDVIDEO
    }

    /** Source id, display name (null: no app of its own to install). The packages are AppIcons.packageAliases. */
    private static final String[][] SOURCE_NAMES = new String[][] {
            {"tvmore", "电视猫"}, {"vst", "VST全聚合"}, {"tuzv", "兔子视频"}, {"moli", "魔力视频"},
            {"tvapk", "电视家"}, {"youku", "优酷"},
    };

    public static String getSourcePackage(String src) {
        for (String[] alias : AppIcons.packageAliases) {
            if (alias[1].equalsIgnoreCase(src)) {
                return alias[0];
            }
        }
        return null;
    }

    /** The name of a source to show, null when it is not a third-party app. */
    public static String getSourceDisplayName(String src) {
        for (String[] name : SOURCE_NAMES) {
            if (name[0].equalsIgnoreCase(src)) {
                return name[1];
            }
        }
        return null;
    }

    /** The name of a source, the source id itself when it has none. */
    public static String getSourceName(String src) {
        String name = getSourceDisplayName(src);
        return name != null ? name : src;
    }

    public static boolean isPlayModeSupported(ParcelDeviceData device, PlayType type) {
        return device != null;
    }

    /** Plays episode ci of a video on the TV (intent: the episode's own, if known); false when no TV is connected. */
    public static boolean playVideo(Context context, VideoInfo video, int ci, String intent, int ottType) {
        try {
            JSONObject extra = new JSONObject().put("mediaid", video.getId()).put("name", video.getName())
                    .put("ci", ci).put("src", video.getSrc()).put("ott", ottType);
            if (intent != null && intent.length() > 0) {
                extra.put("intent", intent);
            }
            if (!send(context, ACTION_PLAY, extra.toString())) {
                return false;
            }
            CurrentCiHelper.recordPlay(context, video, ci, video.getSrc());
            return true;
        } catch (Exception e) {
            Log.e(TAG, "play: " + e);
            return false;
        }
    }

    public static boolean playVideoAtIndex(Context context, VideoInfo video, int ci, int ottType) {
        return playVideo(context, video, ci, null, ottType);
    }

    /** The play button of a detail page: plays episode ci and records it. */
    public static boolean recordPlay(Context context, VideoInfo video, int ci, int ottType) {
        return playVideo(context, video, ci, null, ottType);
    }

    /** Opens the third-party app of source src on the TV at the video with id mediaId. */
    public static boolean launchThirdPartyApp(Context context, String mediaId, String src, String name, String category) {
        try {
            JSONObject extra = new JSONObject().put("package", getSourcePackage(src)).put("src", src)
                    .put("id", mediaId).put("name", name).put("category", category);
            return send(context, ACTION_THIRD_PARTY, extra.toString());
        } catch (Exception e) {
            return false;
        }
    }

    /** Opens app packageName on the TV with its own play action for a video. */
    public static boolean launchThirdPartyApp(Context context, String launchAction, String packageName, long mediaId, String name) {
        try {
            JSONObject extra = new JSONObject().put("package", packageName).put("action", launchAction)
                    .put("id", mediaId).put("name", name);
            return send(context, ACTION_THIRD_PARTY, extra.toString());
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean send(Context context, final String action, final String extra) {
        AssistantDelegate delegate = AssistantDelegate.getInstance(context);
        SocialRequestManager manager = delegate == null ? null : delegate.getUdtManager();
        if (manager == null || delegate.getDeviceData() == null) {
            Log.i(TAG, "no TV connected, not sent: " + action);
            return false;
        }
        manager.getSocialRequest().sendIntent(action, extra).send(manager.getRemoteTarget(), new Callback2() {
            public void onSuccess(String requestId, byte[] data) {
                Log.i(TAG, action + " sent: " + extra);
            }

            public void onFailure(int code, String message) {
                Log.e(TAG, action + " failed: " + code + " " + message);
            }
        });
        return true;
    }

    /** The sign of a request to the TV's 6095 API that carries a text (a new device name): md5(salt + text + last 5 digits of ts), as VolumeController signs. */
    public static String buildSignature(String ts, String text) {
        return CryptoUtil.md5("SIGN_SALT_PLACEHOLDER" + text + ts.substring(ts.length() - 5));
    }
}
