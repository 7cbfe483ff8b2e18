/*
 * Builds the tool box grid for an activity and manages a bottom share popup through static fields.
 * createToolBoxView maps each clicked tile, identified by its drawable resource id, to an action:
 * starting an activity, recording a statistics event, clearing the store's new-item flag, or
 * opening the share popup. showShareDialog creates the helper and popup lazily, and each popup
 * button dismisses the popup, clears the static reference and posts any share work to the UI
 * thread. When swipe scrolling in the tool list stops, the activity's bottom floating bar is shown
 * again.
 */
package com.xiaomi.mitv.phone.tvassistant.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.widget.PopupWindow;

import com.evlerio.phone.remotecontroller.callback.ScreenCallback;
import com.fenrerex.assistant.gallery.project.LocalPictureActivity;
import com.fenrerex.assistant.gallery.project.LocalVideoActivity;
import com.fenrerex.assistant.tools.ToolBox;
import com.fenrerex.assistant.tools.item.ClickableItem;
import com.fenrerex.assistant.tools.ui.ToolGridView;
import com.xiaomi.mitv.assistantcommon.CheckConnectingMilinkActivity;
import com.xiaomi.mitv.assistantcommon.login.JsonStorage;
import com.xiaomi.mitv.phone.tvassistant.ApkFilesListActivity;
import com.xiaomi.mitv.phone.tvassistant.MiStoreActivity;
import com.xiaomi.mitv.phone.tvassistant.R;
import com.xiaomi.mitv.phone.tvassistant.SoftAPSettingActivity;
import com.xiaomi.mitv.phone.tvassistant.statistics.AssistantStatistics;
import com.xiaomi.mitv.phone.tvassistant.screenshot.ScreenShotListActivity;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.StrictScrollView;
import com.xiaomi.mitv.phone.tvassistant.wxshare.ShareBarPopup;
import com.xiaomi.mitv.phone.tvassistant.wxshare.WXShareHelper;

public class ToolBoxPage {
    /**
     * This is static and shared by every caller; it is created on first use in showShareDialog, is
     * never reset here, and so keeps the first Context it was given.
     */
    private static WXShareHelper shareHelper;
    private static String shareUrl = "http://downloads.example/detail/82348";

    private static String shareTitle = "星光助手";
    private static String shareDescription = "星光助手是一款智能电视投屏软件。当手机和电视在同一无线网络时，你可以轻松的把手机中的照片、视频投射到电视上，还可以轻松遥控智能电视。星光助手内置星光电视视频资源，手机可搜索星光电视中的影片并在电视上播放";
    /**
     * The field is non-null only while a popup built here exists; the dismiss listener and the
     * button handlers set it back to null so the next share tap builds a new one.
     */
    private static ShareBarPopup shareDialog;

    public static View createToolBoxView(final CheckConnectingMilinkActivity activity) {
        ToolBox toolBox = new ToolBox(activity);
        toolBox.setOnItemClickListener(new ToolGridView.OnItemClickListener() {

            @Override
            public boolean onItemClick(int itemID, View itemView, ClickableItem item) {
                Log.i("ToolBoxPage","position:"+itemID);
                // Tiles are told apart by their icon drawable id, so changing a tile's icon
                // resource changes which branch handles it.
                if (itemID == R.drawable.icon_localapp){
                    AssistantStatistics.getInstance(activity).reportTool(AssistantStatistics.ToolType.LOCAL_APP, AssistantStatistics.Result.SUCC, null);
                    Intent intent = new Intent(activity, ApkFilesListActivity.class);
                    activity.startActivity(intent);
                }else if (itemID == R.drawable.icon_wifihot){
                    Intent intent = new Intent(activity, SoftAPSettingActivity.class);
                    activity.startActivity(intent);
                    return true;
                }else if (itemID == R.drawable.icon_screenshot){
                    Intent intent = new Intent(activity, ScreenShotListActivity.class);
                    activity.startActivity(intent);
                    return true;
                }else if (itemID == R.drawable.icon_localpicture){
                    AssistantStatistics.getInstance(activity).reportTool(AssistantStatistics.ToolType.LOCAL_PICTURE, AssistantStatistics.Result.SUCC, null);
                    Intent intent = new Intent(activity, LocalPictureActivity.class);
                    activity.startActivity(intent);
                    return true;
                }else if (itemID == R.drawable.icon_localvideo){
                    AssistantStatistics.getInstance(activity).reportTool(AssistantStatistics.ToolType.LOCAL_VIDEO, AssistantStatistics.Result.SUCC, null);
                    Intent intent = new Intent(activity, LocalVideoActivity.class);
                    activity.startActivity(intent);
                }else if (itemID == R.drawable.icon_share_app){
                    Log.i("ToolBoxPage", "icon_share_app");
                    showShareDialog(activity);

                    AssistantStatistics.getAppVersion().reportClick("Share");
                    return true;
                }
                else if (itemID == R.drawable.icon_store) {
                    // Only a checked tile does this: the first tap stores false under "mi_store",
                    // unchecks the item and hides its dot view, and later taps skip straight to
                    // opening the store.
                    if (item.isChecked()) {
                        JsonStorage.getPrefs(activity).edit().putBoolean("mi_store", false).commit();
                        item.setChecked(false);
                        itemView.findViewById(R.id.tool_new_point).setVisibility(View.GONE);
                    }

                    AssistantStatistics.getAppVersion().reportMiStoreEnter();
                    Intent intent = new Intent(activity, MiStoreActivity.class);
                    activity.startActivity(intent);
                }
                return false;
            }
        });
        StrictScrollView strictScrollView = (StrictScrollView) toolBox.getView();
        // Of the three callbacks, only onStopped does anything here.
        strictScrollView.setOnSwipeScrollListener(new ScreenCallback() {
            @Override
            public void onScreenSizeChanged(int width, int height) {
            }

            @Override
            public void onStarted() {
            }
            @Override
            public void onStopped() {
                activity.showBottomFloatingBar();
            }
        });
        return strictScrollView;
    }

    private static void showShareDialog(final Context context) {
        // The outer test passes when no popup exists or the existing one is not showing; the inner
        // test then builds and shows a popup only if the field is null.
        if (shareDialog == null || !shareDialog.isShowing()) {
            if (shareHelper == null) {
                shareHelper = new WXShareHelper(context);
            }
            if (shareDialog == null) {
                shareDialog = new ShareBarPopup(context);
                shareDialog.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        // Clearing the reference here lets the next share tap create a fresh
                        // popup.
                        shareDialog = null;
                    }
                });
                shareDialog.setShareFriendClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Log.i("ToolBoxPage", "ShareFriendBtnClick position:");
                        // The guard skips a second click that arrives after the popup has been
                        // dismissed. The context is then cast to Activity to post the share, so
                        // showShareDialog needs an Activity.
                        if (shareDialog != null) {
                            shareDialog.dismiss();
                            shareDialog = null;

                            ((Activity)context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try{
                                        // The thumbnail is decoded for each share and recycled
                                        // right after the call; any exception, from the decode or
                                        // from the share, is only logged.
                                        Bitmap thumb = BitmapFactory.decodeResource(context.getResources(), R.drawable.assistant_icon_small);
                                        shareHelper.shareWebpageWithThumb(WXShareHelper.TYPE_FRIEND, shareTitle, shareDescription, shareUrl, thumb);
                                        thumb.recycle();
                                    }catch(Exception e){
                                        Log.i("ToolBoxPage", "ShareFriendCircleBtnClick Exception:" + e);
                                    }
                                }
                            });
                        }
                    }
                });
                shareDialog.setShareFriendCircleClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Log.i("ToolBoxPage", "ShareFriendCircleBtnClick position:");
                        if (shareDialog != null) {
                            shareDialog.dismiss();
                            shareDialog = null;

                            ((Activity)context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try{
                                        Bitmap thumb = BitmapFactory.decodeResource(context.getResources(), R.drawable.assistant_icon_small);
                                        // Unlike the friend share, this passes the description as
                                        // the title and null as the description.
                                        shareHelper.shareWebpageWithThumb(WXShareHelper.TYPE_FRIEND_CIRCLE, shareDescription, null, shareUrl, thumb);
                                        thumb.recycle();
                                    }catch(Exception e){
                                        Log.i("ToolBoxPage", "ShareFriendCircleBtnClick Exception:" + e);
                                    }
                                }
                            });
                        }
                    }
                });
                shareDialog.setShareCancelClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Log.i("ToolBoxPage", "ShareCancelBtnClick");
                        if (shareDialog != null) {
                            shareDialog.dismiss();
                            // Cancel only closes the popup and clears the reference; nothing is
                            // shared.
                            shareDialog = null;
                        }
                    }
                });


                // The popup is shown only while the activity is not finishing, and it is anchored
                // to the bottom of the window's decor view.
                if (!((Activity) context).isFinishing()) {
                    shareDialog.showAtBottom(((Activity) context).getWindow().getDecorView());
                }
            }
        }
    }
}
