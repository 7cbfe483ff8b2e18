/*
 * Shows remote playback controls for a video whose playback state lives in the application's
 * shared VideoPlayingInfoManager, so that state outlasts this activity. onCreate connects the play
 * button and seek bar to the controller. It also registers a listener that turns controller events
 * into button icons, progress and control visibility, and onDestroy unregisters it. onStart
 * redraws from the controller's state unless the video is released, and a change of connected
 * device marks it released.
 */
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

        // The application creates this controller once per process, so it outlives this activity;
        // the listener registered below is paired with the unregister in onDestroy.
        controller = ((AssistantCommonApplication)getApplication()).getController();

        if (getActivityName() != null) {
            tag = getActivityName() + "@" + this.hashCode();
        }

        playButton = getFloatingBar().getPlayButton();
        getFloatingBar().setPlayControlsVisible(true);
        playButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.e(tag, "onClick");
                controller.togglePlayPause();
            }
        });

        progressBar = getFloatingBar().getPlayProgress();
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
        // After a restart, redraws the button from the controller's play state and asks it to
        // refresh progress, unless playback was released in the meantime.
        if (!controller.isVideoReleased()) {
            checkConnectedDevice(!controller.isPlaying());
            controller.refreshProgress();
            getFloatingBar().setPlayControlsVisible(true);
        }
        Log.e(tag, "onStart");
    }

    @Override
    protected void onStop() {
        // Hidden before super.onStop; onStart shows them again if the video is still live.
        getFloatingBar().setPlayControlsVisible(false);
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
        // A null name, or a switch to a different device, marks the video released; the first
        // non-null name after none does not. Name A then B releases, while A then A does not.
        if (connectedName == null || (lastConnectName != null && !lastConnectName.equals(connectedName))) {
            getFloatingBar().setPlayControlsVisible(false);
            controller.setVideoReleased(true);
        }
        lastConnectName = connectedName;
    }

    private void checkConnectedDevice(boolean pause) {
        Log.e(tag, "onVideoPauseStartChanged, pause: " + pause);
        if (playButton != null) {
            // Paused shows the play drawable and playing shows pause.
            int res = pause ? R.drawable.control_bar_device_play : R.drawable.control_bar_device_pause;
            playButton.setImageResource(res);
        }
    }

    public void onDestroy() {
        controller.unregisterVideoInfoListener(playbackListener);
        super.onDestroy();
    }

    @Override
    protected String getActivityName() {
        return "VideoMilinkActivity";
    }

    public void playVideo(Context context, String name, int resID, Uri uri) {
        // Casts to the device currently selected in the base activity.
        controller.startCasting(getSelectedDevice(), context, name, resID, uri);
    }

    private VideoPlayingInfoManager.VideoInfoListener playbackListener = new VideoPlayingInfoManager.VideoInfoListener() {

        @Override
        public void onProgressChanged(int progress) {
            Log.e(tag, "onProgressChanged, progress: " + progress);
            progressBar.setProgress(progress);
        }

        @Override
        public void onVideoReleased() {
            Log.e(tag, "onReleased");
            getFloatingBar().setPlayControlsVisible(false);
        }

        @Override
        public void onPlayToSuccess() {
            Log.e(tag, "onPlayToSuccess");
            playButton.setImageResource(R.drawable.control_bar_device_pause);
            getFloatingBar().setPlayControlsVisible(true);
        }

        @Override
        public void onPauseChanged(boolean pause) {
            Log.e(tag, "onVideoPauseStartChanged, pause: " + pause);
            getFloatingBar().setPlayControlsVisible(true);
            if (playButton != null) {
                int res = pause ? R.drawable.control_bar_device_play : R.drawable.control_bar_device_pause;
                playButton.setImageResource(res);
            }
        }

        @Override
        public void onError(String error) {
            Log.e(tag, "message");
            getFloatingBar().setPlayControlsVisible(false);
        }

        @Override
        public void onPositionChanged(int position, int duration) {

        }
    };
    private ImageView playButton;
}
