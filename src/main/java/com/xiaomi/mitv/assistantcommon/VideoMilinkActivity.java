/*
 * Controls video playback on a remote device from the floating control bar. onCreate opens a
 * DeviceManager, wraps it in a VideoPlayer, and keeps the play button and progress bar in step
 * with player events. A handler loop on message 2 polls position and duration and shows progress
 * in thousandths. The loop continues only while the player is playing, the device service is open,
 * the link is live and the user is not dragging. Play clicks, the end of a seek drag and
 * onPlayToSuccess restart it, and onDestroy stops it and closes the manager.
 */
package com.xiaomi.mitv.assistantcommon;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import com.evlerio.airkan.common.AirkanException;
import com.evlerio.airkan.common.a.ResolutionUtil;
import com.evlerio.airkan.common.aidl.ParcelDeviceData;
import com.evlerio.airkan.phone.photo.DeviceManager;
import com.evlerio.airkan.phone.photo.VideoPlayer;

public class VideoMilinkActivity extends CheckConnectingMilinkActivity implements DeviceManager.DeviceListener {

    /**
     * onCreate replaces this with the activity name plus this instance's hash code, so log lines
     * from several instances can be told apart.
     */
    private String tag = "VideoMilinkActivity";

    private VideoPlayer airkanPlayer;
    /**
     * Set by onOpened and cleared in onDestroy; position reads and polling happen only while it is
     * true.
     */
    private boolean serviceBound = false;
    /**
     * True from onCreate until the first onStart, so hide runs only when the activity restarts.
     */
    private boolean firstCreate;
    /**
     * Starts true, so polling does not repeat until onPlayToSuccess clears it; onError,
     * onAuthFailed and onAuthenticated set it again.
     */
    private boolean disconnected = true;

    public DeviceManager airkanClient;
    /**
     * Built while the activity is constructed, on its thread, so Runnables posted here from player
     * callbacks touch views on that thread.
     */
    private Handler progressHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    int current = sendSoftApInfo();
                    if (!seeking && (airkanPlayer != null && airkanPlayer.isPlaying() && serviceBound)
                            && (!disconnected)) {
                        // Waits until the position next reaches a multiple of 1000: at position
                        // 12345 the delay is 655, so the next tick lands near 13000.
                        int delta = 1000 - (current % 1000);
                        sendMessageDelayed(obtainMessage(2), delta);
                    }
                default:
                    break;
            }
        }
    };

    private ProgressBar progressBar;
    private ImageView playButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        firstCreate = true;
        if (getActivityName() != null) {
            tag = getActivityName() + "@" + this.hashCode();
        }

        airkanClient = new DeviceManager(this, this);
        airkanClient.open();
        airkanPlayer = new VideoPlayer(getApplication().getPackageName(), airkanClient, new VideoPlayer.VideoEventListener() {
            @Override
            public void onError(final String error) {
                Log.e(tag, "onError, message: " + error);
                disconnected = true;
                progressHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        getFloatingBar().setPlayControlsVisible(false);
                    }
                });
            }

            @Override
            public void onResolutionChanged(ResolutionUtil.Resolution resolution) {
            }

            @Override
            public void onDurationChanged(int duration) {
                Log.e(tag, "onDurationUpdated, duration: " + duration);
            }

            @Override
            public void onVolumeChanged(float volume) {
                Log.e(tag, "onVolumeUpdated, fVolume: " + volume);

            }

            @Override
            public void onAuthFailed() {
                disconnected = true;
                Log.e(tag, "onDisconnected");
            }

            @Override
            public void onPlayToSuccess() {
                Log.e(tag, "onPlayToSuccess");
                disconnected = false;
                progressHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        playButton.setImageResource(R.drawable.control_bar_device_pause);
                        getFloatingBar().setPlayControlsVisible(true);
                    }
                });
                // Starts the polling loop now that disconnected is false.
                progressHandler.sendEmptyMessage(2);
            }

            @Override
            public void onStarted() {
                Log.e(tag, "onStarted");
                progressHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        checkConnectedDevice(false);
                    }
                });

            }

            @Override
            public void onStopped() {
                Log.e(tag, "onStopped");
            }

            @Override
            public void onAuthenticated() {
                Log.e(tag, "onReleased");
                disconnected = true;
                progressHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        getFloatingBar().setPlayControlsVisible(false);
                    }
                });

            }

            @Override
            public void onPaused() {
                Log.e(tag, "onPaused");
                progressHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        checkConnectedDevice(true);
                    }
                });
            }
        });

        playButton = getFloatingBar().getPlayButton();
        getFloatingBar().setPlayControlsVisible(true);
        // On start, any queued tick is removed before a new one is sent, so only one polling chain
        // runs.
        playButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.e(tag, "onClick");
                if (airkanPlayer != null) {
                    try {
                        if (airkanPlayer.isPlaying()) {
                            airkanPlayer.pause();
                            checkConnectedDevice(true);
                        } else {
                            airkanPlayer.start();
                            checkConnectedDevice(false);
                            progressHandler.removeMessages(2);
                            progressHandler.sendEmptyMessage(2);
                        }
                    } catch (AirkanException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        progressBar = getFloatingBar().getPlayProgress();
        // The bar runs from 0 to 1000, so progress is in thousandths of the duration; seek
        // handling is attached only when the bar is a SeekBar.
        if (progressBar instanceof SeekBar) {
            ((SeekBar) progressBar).setOnSeekBarChangeListener(seekBarListener);
            progressBar.setMax(1000);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // hide runs only when the activity returns after its first start and the device service is
        // open.
        if (!firstCreate && serviceBound) {
            Log.e(tag, "!mFirstOnCreate, playVitualURLForVideoPlay");
            hide();
        }
        firstCreate = false;
        Log.e(tag, "onStart");
    }

    @Override
    protected void onAirkanReady() {
        super.onAirkanReady();
        Log.e(tag, "onAirkanReady");
    }

    @Override
    protected void onConnectedNameChanged(String connectedName) {
        super.onConnectedNameChanged(connectedName);
    }

    /**
     * Empty here; subclasses can override it to react to a restart.
     */
    protected void hide() {
    }

    private void show2() {
    }

    private void checkConnectedDevice(boolean pause) {
        Log.e(tag, "onVideoPauseStartChanged, pause: " + pause);
        if (playButton != null) {
            // Paused shows the next drawable and playing shows the pause drawable.
            int res = pause ? R.drawable.control_bar_device_next : R.drawable.control_bar_device_pause;
            playButton.setImageResource(res);
        }
    }

    // Updates the progress bar from the player and returns the current position
    private int sendSoftApInfo() {
        int pos = 0;
        if (airkanPlayer != null && serviceBound) {
            pos = airkanPlayer.getCurrentPosition();
            int duration = airkanPlayer.getDuration();

            Log.v(tag, "position: " + pos + " duration: " + duration);

            if (progressBar != null && duration > 0) {
                // Uses long so 1000*pos cannot overflow an int; pos 30000 of 120000 gives 250. A
                // duration of 0 or less leaves the bar unchanged and avoids division by zero.
                long progress = 1000L * (long) pos / (long) duration;
                progressBar.setProgress((int) progress);
            }
        } else {
            // Returns 0 while the player is missing or the service is not open.
            Log.e(tag, "return 0");
        }

        return pos;
    }

    public void onDestroy() {
        super.onDestroy();
        // Stops the polling chain so no tick runs on a destroyed activity, then closes the
        // DeviceManager opened in onCreate.
        progressHandler.removeMessages(2);
        Log.e(tag, "onDestroy mVideoAirkanServiceBinded = false");
        serviceBound = false;
        airkanClient.close();
    }

    /**
     * True while the user drags the seek bar; a tick that runs then does not reschedule itself.
     */
    private boolean seeking;
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar paramSeekBar) {
            seeking = false;
            // Updates the bar at once and restarts polling after the drag.
            sendSoftApInfo();
            show2();
            progressHandler.sendEmptyMessage(2);
        }

        @Override
        public void onStartTrackingTouch(SeekBar paramSeekBar) {
            seeking = true;
            // Removing queued ticks keeps polling from moving the thumb under the user's finger.
            progressHandler.removeMessages(2);
        }

        @Override
        public void onProgressChanged(SeekBar paramSeekBar, int progress, boolean fromUser) {
            // Only user moves seek, so setProgress calls from polling do not send seeks back. The
            // target is progress*duration/1000 in long arithmetic: 250 of 120000 gives 30000.
            if (fromUser && airkanPlayer != null) {
                long duration = airkanPlayer.getDuration();
                long newposition = (progress * duration) / 1000L;

                Log.e(tag, "seekbar onProgressChanged, progress:" + progress + " duration: " + duration
                        + " newposition: " + newposition);

                try {
                    Log.e(tag, "seek to : " + newposition);
                    airkanPlayer.seekTo((int) newposition);
                } catch (AirkanException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    @Override
    protected String getActivityName() {
        return "VideoMilinkActivity";
    }

    @Override
    public void onOpened() {
        // Called once the DeviceManager is open; this enables position reads and polling.
        serviceBound = true;
    }

    @Override
    public void onDeviceAdded(ParcelDeviceData device) {
    }
}
