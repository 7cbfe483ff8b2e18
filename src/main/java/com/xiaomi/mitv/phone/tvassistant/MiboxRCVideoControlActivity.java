/*
 * Adds video playback controls to the remote-control screen: a seek bar with position and duration
 * labels, and a next button that plays on the selected device. The controller is shared and taken
 * from the application, and it pushes position, progress and state changes into playbackListener.
 * The listener updates the labels and shows or hides the progress group. The listener is
 * registered in onCreate and removed in onDestroy, so the controller stops calling into this
 * activity once it is gone.
 */
package com.xiaomi.mitv.phone.tvassistant;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evlerio.airkan.common.aidl.ParcelDeviceData;
import com.fenrerex.assistant.video.data.VideoUtils;
import com.fenrerex.assistant.video.model.VideoInfo;
import com.xiaomi.mitv.assistantcommon.AssistantCommonApplication;
import com.xiaomi.mitv.assistantcommon.VideoPlayingInfoManager;
import com.xiaomi.mitv.phone.remotecontroller.MiboxBaseRCActivity;

import java.util.Formatter;
import java.util.Locale;

public abstract class MiboxRCVideoControlActivity extends MiboxBaseRCActivity {

    private String logTag = "MiboxRCVideoControlActivity";
    private VideoPlayingInfoManager assistantController;

    /**
     * Last position reported by the controller, in the unit formatTime treats as milliseconds;
     * protected so subclasses can read it.
     */
    protected int currentPosition;
    private SeekBar progressBar;
    private View progressGroup;
    private TextView positionText;
    private TextView durationText;
    private ImageView nextButton;
    private StringBuilder timeBuilder;
    private Formatter formatter;
    /**
     * Expects the clicked view's tag to be a VideoInfo. It plays that video with the value from
     * getNextCi through the selected device's operator, and does nothing when no device is
     * selected.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            VideoInfo video = (VideoInfo)v.getTag();
            ParcelDeviceData devicedata = getSelectedDevice();
            if (devicedata != null) {
                boolean success = VideoUtils.playVideo(MiboxRCVideoControlActivity.this, video, video.getNextCi(), null, devicedata.operator);
            }
        }
    };
    private VideoPlayingInfoManager.VideoInfoListener playbackListener = new VideoPlayingInfoManager.VideoInfoListener() {
        @Override
        public void onPositionChanged(int progress, int duration) {
            currentPosition = progress;
            durationText.setText(formatTime(duration));
            positionText.setText(formatTime(progress));
        }

        @Override
        public void onPauseChanged(boolean pause) {
            Log.i(logTag, "onVideoPauseStartChanged, pause: " + pause);
            progressGroup.setVisibility(View.VISIBLE);
            nextButton.invalidate();
        }

        @Override
        public void onProgressChanged(int position) {
            Log.i(logTag, "onProgressChanged, progress: " + position + " " + nextButton.isShown());
            progressGroup.setVisibility(View.VISIBLE);
            progressBar.setProgress(position);
        }

        // Release, a successful play and an error all hide the progress group; pause and progress
        // changes show it again.
        @Override
        public void onVideoReleased() {
            Log.i(logTag, "onReleased");
            progressGroup.setVisibility(View.GONE);
        }

        @Override
        public void onPlayToSuccess() {
            Log.i(logTag, "onPlayToSuccess");
            progressGroup.setVisibility(View.GONE);
        }

        @Override
        public void onError(String message) {
            Log.e(logTag, "message");
            progressGroup.setVisibility(View.GONE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        assistantController = ((AssistantCommonApplication)getApplication()).getController();
        // Views are looked up right after super.onCreate, so the layout must already be set by
        // then.
        progressBar = (SeekBar) findViewById(R.id.rc_gesture_video_playing_progressbar);
        // A missing view fails the instanceof test, which skips the seek listener and the maximum.
        if (progressBar instanceof SeekBar) {
            ((SeekBar)progressBar).setOnSeekBarChangeListener(assistantController.getSeekBarListener());
            progressBar.setMax(1000);
        }
        assistantController.registerVideoInfoListener(playbackListener);

        progressGroup = findViewById(R.id.rc_gesture_video_playing_progressbar_group);
        positionText = (TextView) findViewById(R.id.rc_gesture_video_position_textview);
        durationText = (TextView) findViewById(R.id.rc_gesture_video_duration_textview);
        nextButton = (ImageView) findViewById(R.id.rc_gesture_next_button);
        nextButton.setOnClickListener(itemClickListener);

        timeBuilder = new StringBuilder();
        formatter = new Formatter(timeBuilder, Locale.getDefault());
    }

    private String formatTime(int timeMs) {
        // Example: 125000 ms gives 125 s, shown as 2:05; minutes are not wrapped into hours, so
        // 3725000 ms shows as 62:05.
        int totalSeconds = timeMs / 1000;

        int seconds = totalSeconds % 60;
        int minutes = totalSeconds / 60;

        // The formatter appends to timeBuilder, so the builder is emptied before each call to keep
        // earlier results out of the returned string.
        timeBuilder.setLength(0);
        return formatter.format("%d:%02d", minutes, seconds).toString();
    }

    @Override
    protected void onDestroy() {
        if (assistantController != null) {
            // Unregistered before super.onDestroy, so the application-owned controller no longer
            // holds or calls this activity.
            assistantController.unregisterVideoInfoListener(playbackListener);
        }
        super.onDestroy();
    }
}
