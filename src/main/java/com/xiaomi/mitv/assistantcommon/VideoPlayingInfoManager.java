/*
 * Tracks a video being cast to a remote device and relays its state to registered listeners. init
 * creates the DeviceManager and the VideoPlayer, and the manager counts as connected once the
 * device manager calls onOpened. Player events set or clear the released flag and are posted onto
 * progressHandler, so listener calls run on that handler's thread. While playing, a
 * self-rescheduling message 2 polls the player and reports progress in thousandths along with the
 * raw position. The seek-bar listener stops that polling during a drag and seeks the player to the
 * new position.
 */
package com.xiaomi.mitv.assistantcommon;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.SeekBar;

import com.evlerio.airkan.common.AirkanException;
import com.evlerio.airkan.common.a.ResolutionUtil;
import com.evlerio.airkan.common.aidl.ParcelDeviceData;
import com.evlerio.airkan.phone.photo.DeviceManager;
import com.evlerio.airkan.phone.photo.VideoPlayer;
import com.xiaomi.mitv.socialtv.common.net.history.MediaDetailInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Passed to the DeviceManager in init as its listener, so the device manager's onOpened callback
 * is what sets connected.
 */
public class VideoPlayingInfoManager implements DeviceManager.DeviceListener {
    private Context context;
    private DeviceManager phoneClient;
    private VideoPlayer player;
    /**
     * True only between onOpened and stopPlayback; while false, reportPosition returns 0, the tick
     * stops and startCasting does nothing.
     */
    private boolean connected = false;
    /**
     * Starts true and is cleared only by onPlayToSuccess; error, release and auth-failure events
     * and stopPlayback set it back, and while it is true the tick stops rescheduling.
     */
    private boolean videoReleased = true;
    /**
     * Weak references let a listener be collected without unregistering; cleared entries are
     * skipped when dispatching but stay in the list, and registering the same listener twice adds
     * two entries.
     */
    private List<WeakReference<VideoInfoListener>> listeners = new ArrayList<WeakReference<VideoInfoListener>>();
    /**
     * The no-argument Handler constructor binds to the Looper of the thread that constructs this
     * manager, so that thread must have one; posted listener callbacks run there.
     */
    private Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2: {
                    // Position is reported on every tick, including the last one that is not
                    // rescheduled.
                    int  position = reportPosition();
                    if (!seeking && player != null && player.isPlaying() && connected && !videoReleased) {
                        // Aligns the next tick to the next whole second of playback: position 3400
                        // ms gives 1000 - 400 = 600 ms, so it lands near 4000 ms.
                        sendMessageDelayed(obtainMessage(2), 1000 - position % 1000);
                    }
                    break;
                }
            }
        }
    };
    private void clearPendingUpdates() {
    }

    /**
     * Most callbacks arrive through progressHandler, but togglePlayPause, refreshProgress and the
     * seek-bar stop call them directly on the caller's thread.
     */
    public interface VideoInfoListener {
        public void onVideoReleased();
        public void onPlayToSuccess();
        public void onPositionChanged(int position, int duration);
        public void onPauseChanged(boolean binitial);
        // progress in thousandths of the duration
        public void onProgressChanged(int progress);
        public void onError(String sError);
    }

    /**
     * True while the user drags the seek bar; it keeps the tick from rescheduling.
     */
    private boolean seeking;
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            seeking = true;
            // Drops the pending tick so no progress update reaches listeners during the drag.
            progressHandler.removeMessages(2);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                boolean fromUser) {
            if (fromUser && player != null) {
                long duration = player.getDuration();
                // Treats the seek bar range as 0..1000, the same scale as onProgressChanged. The
                // long math avoids int overflow, since a 7,200,000 ms duration times 1000 is
                // larger than Integer.MAX_VALUE. For example, progress 250 of 120000 ms seeks to
                // 30000 ms.
                long newposition = duration * progress / 1000L;
                Log.i("VideoPlayingInfoManager", "seekbar onProgressChanged, progress:" + progress
                        + " duration: " + duration +
                                " newposition: " + newposition);
                try {
                    Log.i("VideoPlayingInfoManager", "seek to : " + newposition);
                    // A seek failure is only logged.
                    player.seekTo((int) newposition);
                } catch (AirkanException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            seeking = false;
            // Reports once at once, then restarts the tick chain, which keeps going only if the
            // player is still playing.
            reportPosition();

            clearPendingUpdates();

            progressHandler.sendEmptyMessage(2);
        }
    };
    /**
     * Set by onVideoPlayingStart and cleared by onVideoPlayingEnd, so a repeated start does not
     * play the fixed URL again.
     */
    private boolean videoPlayingStarted = false;

    public VideoPlayingInfoManager(Context ctx) {
        this.context = ctx;
    }

    public DeviceManager getPhoneClient() {
        return phoneClient;
    }

    public void setVideoReleased(boolean isVideoOnRealeaed) {
        Log.i("VideoPlayingInfoManager", "setVideoOnRealeaed : " + isVideoOnRealeaed);
        this.videoReleased = isVideoOnRealeaed;
    }
    public boolean isVideoReleased() {
        return videoReleased;
    }

    public SeekBar.OnSeekBarChangeListener getSeekBarListener() {
        return seekBarListener;
    }

    /**
     * Pushes the current position to listeners synchronously on the caller's thread, without
     * changing the tick schedule.
     */
    public void refreshProgress() {
        reportPosition();
    }

    private void dispatchPauseChanged(boolean paused) {
        Log.i("VideoPlayingInfoManager", "onVideoPauseStartChanged, pause: " + paused);
        // On resume, polling restarts; removing first keeps a single tick chain instead of
        // stacking a second. On pause, the chain ends by itself at the next tick because isPlaying
        // is then false.
        if (!paused) {
            progressHandler.removeMessages(2);
            progressHandler.sendEmptyMessage(2);
        }
        for (WeakReference<VideoInfoListener> item : listeners) {
            if (item.get() != null) {
                item.get().onPauseChanged(paused);
            }
        }
    }

    public boolean isPlaying() {
        return player != null ? player.isPlaying() : false;
    }


    /**
     * No duplicate check is made, and the listener is held only weakly.
     */
    public void registerVideoInfoListener(VideoInfoListener videoListener) {
        Log.i("VideoPlayingInfoManager", "registOnVideoInfoListener" + videoListener);
        listeners.add(new WeakReference<VideoInfoListener>(videoListener));
        Log.i("VideoPlayingInfoManager", "added ,  size: " + listeners.size());
    }

    public void unregisterVideoInfoListener(VideoInfoListener videoListener) {
        Log.i("VideoPlayingInfoManager", "unRegistOnVideoInfoListener" + videoListener);
        // Removes only the first entry whose listener equals the argument; a listener already
        // collected is not found, and then nothing changes.
        WeakReference<VideoInfoListener> item = findListenerRef(videoListener);
        if (item != null && listeners.contains(item)) {
            listeners.remove(item);
            Log.i("VideoPlayingInfoManager", "removed ,  size: " + listeners.size());
        }
    }

    private WeakReference<VideoInfoListener> findListenerRef(VideoInfoListener videoListener) {
        WeakReference<VideoInfoListener> ref = null;
        for (WeakReference<VideoInfoListener> item : listeners) {
            if (item.get() != null && item.get().equals(videoListener)) {
                ref = item;
                break;
            }
        }
        return ref;
    }

    /**
     * Returns the position in milliseconds, or 0 without a player or connection. Listeners are
     * told only when duration is positive, which avoids dividing by zero: position 30000 of
     * duration 120000 gives 1000 * 30000 / 120000 = 250.
     */
    private int reportPosition() {
        int position = 0;
        if (player != null && connected) {
            position = player.getCurrentPosition();
            int duration = player.getDuration();
            Log.v("VideoPlayingInfoManager", "position: " + position + " duration: " + duration);
            if (duration > 0) {
                // Done in long because 1000 * position overflows int past about 2,147,483 ms,
                // roughly 35 minutes.
                long percentage = 1000L * position / duration;
                for (WeakReference<VideoInfoListener> item : listeners) {
                    if (item.get() != null) {
                        item.get().onProgressChanged((int) percentage);
                        item.get().onPositionChanged(position, duration);
                    }
                }
            }
        } else {
            position = 0;
            Log.e("VideoPlayingInfoManager", "return 0");
        }
        return position;
    }


    /**
     * Must run before stopPlayback, which dereferences phoneClient; connected only becomes true
     * when the device manager later calls onOpened.
     */
    public void init() {
        phoneClient = new DeviceManager(context, this);
        phoneClient.open();

        // Events that update listeners are posted to progressHandler, while the released flag is
        // written right away, before the post.
        player = new VideoPlayer("com.xiaomi.mitv.phone.tvassistant", phoneClient, new VideoPlayer.VideoEventListener() {
            @Override
            public void onError(String errorMessage) {
                Log.e("VideoPlayingInfoManager", "onError, message: " + errorMessage);
                videoReleased = true;
                final String message = errorMessage;
                progressHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (WeakReference<VideoInfoListener> item : listeners) {
                            if (item.get() != null) {
                                item.get().onError(message);
                            }
                        }
                    }
                });
            }

            @Override
            public void onResolutionChanged(ResolutionUtil.Resolution resolution) {
            }

            @Override
            public void onVolumeChanged(float fVolume) {
                Log.i("VideoPlayingInfoManager", "onVolumeUpdated, fVolume: " + fVolume);
            }

            @Override
            public void onDurationChanged(int duration) {
                Log.i("VideoPlayingInfoManager", "onDurationUpdated, duration: " + duration);
            }

            @Override
            public void onPaused() {
                Log.i("VideoPlayingInfoManager", "onPaused");
                progressHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        dispatchPauseChanged(true);
                    }
                });
            }

            @Override
            public void onStarted() {
                Log.i("VideoPlayingInfoManager", "onStarted");
                progressHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        dispatchPauseChanged(false);
                    }
                });
            }

            @Override
            public void onStopped() {
                Log.i("VideoPlayingInfoManager", "onStopped");
            }

            @Override
            public void onAuthenticated() {
                Log.i("VideoPlayingInfoManager", "onReleased");
                videoReleased = true;
                progressHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (WeakReference<VideoInfoListener> item : listeners) {
                            if (item.get() != null) {
                                item.get().onVideoReleased();
                            }
                        }
                    }
                });
            }

            @Override
            public void onPlayToSuccess() {
                Log.i("VideoPlayingInfoManager", "onPlayToSuccess");
                // Cleared before the tick is sent so the tick's rescheduling check can pass.
                videoReleased = false;
                progressHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (WeakReference<VideoInfoListener> item : listeners) {
                            if (item.get() != null) {
                                item.get().onPlayToSuccess();
                            }
                        }
                    }
                });
                // Queued after the notification posted above, so listeners get onPlayToSuccess
                // before the first position update.
                progressHandler.sendEmptyMessage(2);
            }

            @Override
            public void onAuthFailed() {
                videoReleased = true;
                Log.i("VideoPlayingInfoManager", "onDisconnected");
            }
        });
    }

    /**
     * After the close, connected stays false until another onOpened, so reportPosition returns 0
     * in the meantime.
     */
    public void stopPlayback() {
        progressHandler.removeMessages(2);
        connected = false;
        videoReleased = true;
        phoneClient.close();
    }

    /**
     * Does nothing until the device manager has opened. With a null pdd the URI is set but nothing
     * is played, and failures are only logged.
     */
    public void startCasting(ParcelDeviceData pdd, Context ctx, String url, int duration,
            Uri uri) {
        if (connected) {
            try {
                player.setVideoUri(ctx, uri, url, duration);
                if (pdd != null) {
                    Log.i("VideoMilinkActivity", "connect : " + pdd.address);
                    player.playTo(pdd);
                }
            } catch (AirkanException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets a fixed URL, with an empty second argument and zero duration, and plays it to the
     * device; needs the player from init and a non-null device.
     */
    protected void playVirtualUrl(ParcelDeviceData pd) {
        Log.i("VideoPlayingInfoManager", "playVitualURLForVideoPlay, pd: " + pd + " mVideoManager: " + player);
        if (player != null) {
            if (pd != null) {
                try {
                    Log.i("VideoPlayingInfoManager", "playVitualURLForVideoPlay , set video Url http://dkvirtualmilink ");
                    player.setVideoUrl("http://dkvirtualmilink", "", 0);

                    Log.i("VideoMilinkActivity", "play to : " + pd.address);
                    if (pd != null) {
                        player.playTo(pd);
                    }
                } catch (AirkanException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onOpened() {
        connected = true;
    }

    @Override
    public void onDeviceAdded(ParcelDeviceData pd) {
    }

    /**
     * Notifies listeners directly on the caller's thread after the player call returns; if the
     * call throws, no notification goes out, and without a player nothing happens.
     */
    public void togglePlayPause() {
        if (player != null) {
            if (player.isPlaying()) {
                try {
                    player.pause();
                    dispatchPauseChanged(true);
                } catch (AirkanException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    player.start();
                    dispatchPauseChanged(false);
                } catch (AirkanException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void onVideoPlayingStart(ParcelDeviceData connect, MediaDetailInfo info) {
        Log.i("VideoPlayingInfoManager",
                "onVideoPlayingStart, connect: " + connect + " isVideoOnRealeaed: " +
                        isVideoReleased() + " mVideoPlayingStarted: " +
                        videoPlayingStarted);
        // Only the first start after a release plays the fixed URL. The flag is set either way, so
        // later calls are ignored until onVideoPlayingEnd.
        if (isVideoReleased() && !videoPlayingStarted) {
            playVirtualUrl(connect);
        }
        videoPlayingStarted = true;

    }

    public void onVideoPlayingEnd() {
        videoPlayingStarted = false;
        Log.i("VideoPlayingInfoManager", "onVideoPlayingEnd");
    }
}
