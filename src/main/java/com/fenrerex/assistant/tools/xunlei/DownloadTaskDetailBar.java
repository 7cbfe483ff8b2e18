/*
 * Shows a full-screen popup describing one download task. The constructor inflates the layout, and
 * callers then fill each labelled line through the update methods and hook up the confirm button,
 * before or after calling showAtBottom. Every update method looks up its TextView in the same
 * inflated content view and prepends a label or sign to the value. Any exception is caught and
 * logged, so a missing view just leaves the popup unchanged. Touching outside the inner content
 * layout dismisses the popup; touches inside it do not.
 */
package com.fenrerex.assistant.tools.xunlei;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fenrerex.assistant.tools.R;

public class DownloadTaskDetailBar extends PopupWindow {
    private Context context;
    /**
     * Field initializers run only after the super constructor returns, so getContentView() here
     * already yields the view inflated in the constructor's super call. Every method reads its
     * child views from this reference.
     */
    private View contentView = getContentView();

    public DownloadTaskDetailBar(Context context) {
        super(LayoutInflater.from(context).inflate(
                R.layout.xunlei_download_task_detail_bar, null));
        this.context = context;
        // With both dimensions at MATCH_PARENT the popup covers the whole window, so the area
        // around the inner layout belongs to contentView and catches the outside taps.
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setAnimationStyle(R.style.pop_device_list_style);
        this.setFocusable(true);
        this.setTouchable(true);
        // A fully transparent drawable keeps the window behind visible around the inflated layout.
        this.setBackgroundDrawable(new ColorDrawable(0x0));
        // Any tap that reaches the root view closes the popup.
        contentView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });
        View detailbarLayout = contentView
                .findViewById(R.id.xunlei_download_task_detail_bar_content_layout);
        detailbarLayout.setFocusable(true);
        detailbarLayout.setFocusableInTouchMode(true);
        // swallow clicks so that tapping the content does not dismiss the bar
        detailbarLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

            }
        });
    }

    /**
     * Replaces whatever listener the confirm button had. Confirming does not dismiss the popup
     * unless the listener itself calls dismiss().
     */
    public void setConfirmBtnClickListener(View.OnClickListener listener) {
        try {
            TextView confirmBtn = (TextView) contentView
                    .findViewById(R.id.xunlei_download_task_detail_confirm_textview);
            confirmBtn.setOnClickListener(listener);
        } catch (Exception e) {
            Log.i("ScreenShotShareBar", "setConfirmBtnClickListener exception:"
                    + e);
        }
    }

    /**
     * Text is the resource label followed directly by the value with no separator: if the label
     * were "Name: ", the value "a.mkv" would show as "Name: a.mkv". A null value is rendered as
     * the text "null" by string concatenation. The next three methods build their text the same
     * way from their own labels.
     */
    public void updateFileNameTextView(String fileName) {
        try {
            String detailStr = context
                    .getResources()
                    .getString(R.string.xunlei_download_task_detail_file_name);
            TextView fileNameTextView = (TextView) contentView
                    .findViewById(R.id.xunlei_download_task_detail_bar_file_name_textview);
            fileNameTextView.setText(detailStr + fileName);
        } catch (Exception e) {
            Log.i("ScreenShotShareBar", "updateFileNameTextView exception:" + e);
        }
    }

    public void updateFileSizeTextView(String fileSize) {
        try {
            String detailStr = context
                    .getResources()
                    .getString(R.string.xunlei_download_task_detail_file_size);
            TextView fileSizeTextView = (TextView) contentView
                    .findViewById(R.id.xunlei_download_task_detail_bar_file_size_textview);
            fileSizeTextView.setText(detailStr + fileSize);
        } catch (Exception e) {
            Log.i("ScreenShotShareBar", "updateFileNameTextView exception:" + e);
        }
    }

    public void updateDownloadPathTextView(String downloadPath) {
        try {
            String detailStr = context
                    .getResources()
                    .getString(
                            R.string.xunlei_download_task_detail_download_path);
            TextView downloadPathTextView = (TextView) contentView
                    .findViewById(R.id.xunlei_download_task_detail_bar_download_path_textview);
            downloadPathTextView.setText(detailStr + downloadPath);
        } catch (Exception e) {
            Log.i("ScreenShotShareBar", "updateFileNameTextView exception:" + e);
        }
    }

    public void updateDownloadSpeedTextView(String downloadSpeed) {
        try {
            String detailStr = context
                    .getResources()
                    .getString(
                            R.string.xunlei_download_task_detail_download_speed);
            TextView downloadSpeedTextView = (TextView) contentView
                    .findViewById(R.id.xunlei_download_task_detail_bar_download_speed_textview);
            downloadSpeedTextView.setText(detailStr + downloadSpeed);
        } catch (Exception e) {
            Log.i("ScreenShotShareBar", "updateFileNameTextView exception:" + e);
        }
    }

    public void updateResourceUpdateTimeTextView(String resourceUpdateTime) {
        try {
            String detailStr = context
                    .getResources()
                    .getString(
                            R.string.xunlei_download_task_detail_resource_update_time);
            TextView resourceUpdateTimeTextView = (TextView) contentView
                    .findViewById(R.id.xunlei_download_task_detail_resource_update_time_textview);
            resourceUpdateTimeTextView.setText(detailStr + resourceUpdateTime);
        } catch (Exception e) {
            Log.i("ScreenShotShareBar", "updateFileNameTextView exception:" + e);
        }
    }

    /**
     * No label is used here; the value just gets a plus sign, so "2MB/s" shows as "+2MB/s".
     * updateOfflineSpeedUpTextView formats its value the same way.
     */
    public void updateHighSpeedTextView(String highSpeed) {
        try {
            TextView highSpeedTextView = (TextView) contentView
                    .findViewById(R.id.xunlei_download_task_detail_bar_high_speed_channel_textview);
            highSpeedTextView.setText("+" + highSpeed);
        } catch (Exception e) {
            Log.i("ScreenShotShareBar", "updateHighSpeedTextView exception:"
                    + e);
        }
    }

    public void updateOfflineSpeedUpTextView(String offlineSpeedUp) {
        try {
            TextView offlineSpeedUpTextView = (TextView) contentView
                    .findViewById(R.id.xunlei_download_task_detail_bar_offline_speed_up_textview);
            offlineSpeedUpTextView.setText("+" + offlineSpeedUp);
        } catch (Exception e) {
            Log.i("ScreenShotShareBar",
                    "updateOfflineSpeedUpTextView exception:" + e);
        }
    }

    /**
     * Gravity.BOTTOM with zero offsets anchors the popup to the bottom of the window that parent
     * belongs to. Since the popup's height is MATCH_PARENT, it still fills that window.
     */
    public void showAtBottom(View parent) {
        showAtLocation(parent, Gravity.BOTTOM, 0, 0);
    }
}
