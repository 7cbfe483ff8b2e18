package com.xiaomi.mitv.assistantcommon;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;

public class VideoMilinkActivity2 extends CheckConnectingMilinkActivity {

    private String tag = "VideoMilinkActivity";

    private VideoPlayingInfoManager controller;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        controller = ((AssistantCommonApplication)getApplication()).getController();

        if (getTagName() != null) {
            tag = getTagName() + "@" + this.hashCode();
        }

        playButton = getFloatingBar().getPlayButton();
        getFloatingBar().setVisible(true);
        playButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.e(tag, "onClick");
                controller.togglePlayPause();
            }
        });

        progressBar = getFloatingBar().getProgressBar();
        if (progressBar instanceof SeekBar) {
            ((SeekBar) progressBar).setOnSeekBarChangeListener(controller.getSeekBarListener());
            progressBar.setMax(1000);
        }

        controller.registerVideoInfoListener(playbackListener);
    }

    @Override
    protected void onStart() {
        super.onStart();

        Log.e(tag, "onStart, isVideoOnRelased: " + controller.isVideoReleased());
        if (!controller.isVideoReleased()) {
            checkConnectedDevice(!controller.isPlaying());
            controller.refreshProgress();
            getFloatingBar().setVisible(true);
        }
        Log.e(tag, "onStart");
    }

    @Override
    protected void onStop() {
        getFloatingBar().setVisible(false);
        super.onStop();
    }

    @Override
    protected void onAirkanReady() {
        super.onAirkanReady();
        Log.e(tag, "onAirkanReady");
    }

    private String lastConnectName;

    @Override
    protected void onConnectedNameChanged(String connectedName) {
        Log.e(tag, "onAirkanConnectingChanged " + connectedName + " last connect name: " + lastConnectName);
        super.onConnectedNameChanged(connectedName);
        if (connectedName == null || (lastConnectName != null && !lastConnectName.equals(connectedName))) {
            getFloatingBar().setVisible(false);
            controller.setVideoReleased(true);
        }
        lastConnectName = connectedName;
    }

    private void checkConnectedDevice(boolean pause) {
        Log.e(tag, "onVideoPauseStartChanged, pause: " + pause);
        if (playButton != null) {
            int res = pause ? R.drawable.control_bar_device_play : R.drawable.control_bar_device_pause;
            playButton.setImageResource(res);
        }
    }

    public void onDestroy() {
        controller.unregisterVideoInfoListener(playbackListener);
        super.onDestroy();
    }

    @Override
    protected String getTagName() {
        return "VideoMilinkActivity";
    }

    public void playVideo(Context context, String name, int resID, Uri uri) {
        controller.startCasting(getAirkanManager(), context, name, resID, uri);
    }

    private VideoPlayingInfoManager.VideoInfoListener playbackListener = new VideoPlayingInfoManager.VideoInfoListener() {

        @Override
        public void onProgress(int progress) {
            Log.e(tag, "onProgressChanged, progress: " + progress);
            progressBar.setProgress(progress);
        }

        @Override
        public void onReleased() {
            Log.e(tag, "onReleased");
            getFloatingBar().setVisible(false);
        }

        @Override
        public void onPlaying() {
            Log.e(tag, "onPlayToSuccess");
            playButton.setImageResource(R.drawable.control_bar_device_pause);
            getFloatingBar().setVisible(true);
        }

        @Override
        public void onPauseChanged(boolean pause) {
            Log.e(tag, "onVideoPauseStartChanged, pause: " + pause);
            getFloatingBar().setVisible(true);
            if (playButton != null) {
                int res = pause ? R.drawable.control_bar_device_play : R.drawable.control_bar_device_pause;
                playButton.setImageResource(res);
            }
        }

        @Override
        public void onError(String error) {
            Log.e(tag, "message");
            getFloatingBar().setVisible(false);
        }

        @Override
        public void onPositionChanged(int position, int duration) {

        }
    };
    private ImageView playButton;
}
