/*
 * Sends a media item to a remote device through the bound AirkanClientService and mirrors the
 * remote playback state back to an app-supplied VideoEventListener. The caller first sets the
 * media with setVideoUrl or setVideoUri, which builds a MediaDescriptor and rewrites absolute
 * local paths to HTTP URLs through HttpService. playTo then either plays at once on an
 * authenticated link to the same address, or marks the play as pending and authenticates through
 * the superclass; startPendingPlayback later turns that into play() or prepare(). Remote calls run
 * on runnables posted to handler2, and the package-private on/update methods write incoming events
 * into playStatus and the PlayState field before notifying the listener.
 */
package com.evlerio.airkan.phone.photo;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.MediaStore;

import com.evlerio.airkan.common.Logger;
import com.evlerio.airkan.common.AirkanException;
import com.evlerio.airkan.common.a.MediaDescriptor;
import com.evlerio.airkan.common.a.MediaInfo;
import com.evlerio.airkan.common.a.MediaStatus;
import com.evlerio.airkan.common.a.PlayerState;
import com.evlerio.airkan.common.a.ResolutionUtil;
import com.evlerio.airkan.common.a.StreamEntry;
import com.evlerio.airkan.common.aidl.ParcelDeviceData;
import com.evlerio.airkan.common.aidl.video.ParcelEvlerioVideoInfo;
import com.evlerio.airkan.common.aidl.video.ParcelQueryData;
import com.evlerio.airkan.common.aidl.video.ParcelVideoBasicInfo;
import com.evlerio.airkan.common.aidl.video.ParcelVideoURL;
import com.evlerio.airkan.http.remote.HttpService;
import com.evlerio.airkan.phone.callback.AirkanClientService;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class VideoPlayer extends AuthenticationManager {
    /**
     * Lifecycle as seen by the accessors: setVideoUrl moves to DATA, onPlayToSuccess to
     * INITIALIZED, a positive duration to STARTED, a playing-to-not-playing report to STOPPED and
     * onError to EEEOR; getDuration, getCurrentPosition, isPlaying and updatePosition gate their
     * answers on this value.
     */
    public enum PlayState {
        STATE_IDLE, //正常
        STATE_DATA, //已设置视频数据
        STATE_INITIALIZED, //播放所有的准备已经发给TV
        STATE_STARTED, //准备就绪
        STATE_PAUSED, //暂停
        STATE_STOPPED, //停止
        STATE_EEEOR
    }

    /**
     * Built by setVideoUrl and read by play(); playTo and play() refuse to proceed while it is
     * null.
     */
    private MediaDescriptor videoData = null; // 视频相关的数据
    /**
     * Local mirror of the remote player, updated optimistically by start/play/pause/seekTo and
     * then overwritten by the remote event handlers; getters answer from it.
     */
    private PlayerState playStatus = new PlayerState((byte) 1); // 视频状态
    /**
     * What the app asked for rather than what the remote reports; its position carries the start
     * position into play(), and isActive() chooses play() over prepare() in startPendingPlayback.
     */
    private PlayerState playRequest = new PlayerState((byte) 1); // 视频播放请求
    /**
     * Created with the no-argument constructor, so it posts to the Looper of the thread that built
     * this object; every remote service call and retry timer runs there.
     */
    private Handler handler2 = new Handler();
    protected VideoEventListener listener = null;
    /**
     * Shared cap for both the initialQuery polling count and the waitConnecting retry count.
     */
    private int maxRetries = 3;
    private int queryRetries = 0;
    private int connectRetries = 0;
    /**
     * While a seek's three-second timer is pending, seeking stays true and updatePosition discards
     * remote positions so the seek target is not overwritten by stale reports.
     */
    private Timer seekTimer = null; // for seek
    private TimerTask seekTask = null;
    private boolean seeking = false;
    /**
     * Set by playTo before authenticating and consumed, then cleared, by startPendingPlayback, so
     * one playTo leads to at most one play() or prepare().
     */
    private boolean playPending = false;
    /**
     * Becomes true only after addEventCallback succeeds, so a failed registration is retried on
     * the next playTo.
     */
    private boolean callbackRegistered = false;
    /**
     * When true, play() calls updateVideo instead of playVideo, and setVideoUrl takes the album
     * from MusicManager.getAlbum() if this object is a MusicManager.
     */
    protected boolean looping = false;
    private VideoCallbackStub serviceCallback = null; // 客户端主动连接后服务端的回调
    private InternalListener internalListener = null;// 客户端内部关闭的监听器
    private String appName = "examplevendor";
    private PlayState state = PlayState.STATE_IDLE;
    /**
     * Hold the retry currently scheduled on handler2; each runnable clears its own field when it
     * runs.
     */
    private Runnable queryRunnable = null;
    private Runnable connectRunnable = null;
    /**
     * Wall-clock milliseconds of the previous playTo call, used to drop repeated calls to the same
     * address within 200 ms.
     */
    protected long lastPlayToTime = 0;//上次playTo的时间


    public VideoPlayer(String _ip, DeviceManager _manager, VideoEventListener _listener) {
        super(_ip, _manager);
        // The callback stub and close listener are created once per player and reused for its
        // whole life; the close listener is handed to the device manager right away.
        serviceCallback = new VideoCallbackStub();
        internalListener = new InternalListener();
        listener = _listener;
        _manager.setCloseCallback(internalListener);
        resetState();
    }

    private void resetState() {
        // Also resets the logger level as a side effect of putting the state back to idle.
        Logger.setLevel(3);
        state = PlayState.STATE_IDLE;
    }

    private void registerCallback() throws AirkanException {
        Logger.debug("AVM", "registerVideoCallback enter");
        // Returns early on repeat calls so the same stub is never added twice to the service.
        if (callbackRegistered) {
            Logger.info("AVM", "already registered");
            return;
        }
        //注册事件回调接口
        serviceCallback.setVideoManager(this);
        if (null == deviceManager) {
            throw new AirkanException("device manager is null");
        }
        AirkanClientService service = deviceManager.getClientService();
        if (null == service) {
            Logger.error("AVM", "service is not available yet");
            throw new AirkanException("service is not available yet");
        }
        try {
            Logger.info("AVM", "register callback to service");
            service.addEventCallback(serviceCallback);
            callbackRegistered = true;
        } catch (RemoteException re) {
            Logger.error("AVM", "register callback to service error" + re.toString());
            throw new AirkanException("register callback to service error" + re.toString());
        } catch (Exception e) {
            Logger.error("AVM", "register callback to service error" + e.toString());
            throw new AirkanException("register callback to service error" + e.toString());
        }
    }

    void startPendingPlayback() throws AirkanException {
        // Clears the inherited started flag on every call, pending or not; waitConnecting polls
        // this flag, so a pause that was waiting will now go through on its next tick.
        started = false;
        if(playPending) {
            String name = null;
            playPending = false;
            if (null != videoData) {
                name = videoData.getTitle();
            }
            // playTo sets the request to playing and unpaused before authenticating, so that path
            // normally ends in play(); prepare() is taken only when isActive() reports false.
            if(playRequest.isActive()) {
                Logger.info("AVM", "to play:" + name);
                play();
            } else{
                Logger.info("AVM", "to prepare:" + name);
                prepare();
            }

        }
    }

    void setVideoData(MediaDescriptor videoData) {
        this.videoData = videoData;
    }

    /**
     * 设置地址
     *
     * @param uri 地址,可以是本地文件地址也可以是网络地址
     * @param _title 标题
     * @param _type 播放类型
     * @throws AirkanException
     */
    public void setVideoUri(Context context, Uri uri, String _title, int _type) throws AirkanException {
        // Resolves the Uri to a plain path or URL with getPathFromUri and then delegates; a
        // content Uri whose query yields no cursor or no row resolves to null and is rejected
        // here.
        if (null == _title) {
            Logger.error("AVM", "title is null");
            throw new AirkanException("title is not valid");
        }
        String url = getPathFromUri(context, uri);
        if (null == url) {
            Logger.error("AVM", "url is null");
            throw new AirkanException("url is not valid");
        }
        setVideoUrl(url, _title, _type);

    }

    /**
     * 设置地址
     *
     * @param uri 地址,可以是本地文件地址也可以是网络地址
     * @param _title 标题
     * @param _type 播放类型
     * @throws AirkanException
     */
    public void setVideoUrl(String uri, String _title, int _type) throws AirkanException {
        // Validates, turns local paths into HTTP URLs, stores a new MediaDescriptor and resets
        // both the request and status mirrors to not playing and not paused.
        if (null == _title) {
            Logger.error("AVM", "title is null");
            throw new AirkanException("title is not valid");
        }
        if (null == uri) {
            Logger.error("AVM", "url is null");
            throw new AirkanException("url is not valid");
        }
        MediaInfo videoInfo = new MediaInfo();
        // isLocalPath throws for anything other than http, https, music schemes or an absolute
        // path, so unsupported inputs fail before any state changes.
        if (isLocalPath(uri)) {
             startHttpServer();
             // toHttpUrl returns null when the HttpService call fails, which is turned into an
             // exception just below.
             uri = toHttpUrl(uri);
             if(null == uri) {
                 Logger.error("AVM", "IP address is not available for HTTP server");
                 throw new AirkanException("IP address is not available for HTTP server");
             }
        }
        videoInfo.url = uri;
        if (null == deviceManager) {
            throw new AirkanException("device manager is null");
        }

        if(looping && this instanceof MusicManager) {
            videoInfo.album = ((MusicManager)this).getAlbum();
        } else {
            videoInfo.album = "";
        }

        videoInfo.title = _title;
        videoInfo.type = _type;
        // The cover URL field is filled with the device manager's manufacturer string, not an
        // image address.
        videoInfo.coverUrl = deviceManager.getManufacturer();
        setVideoData(new MediaDescriptor((videoInfo)));

        // The type argument is stored as the position of both mirrors; play() later copies
        // playRequest's position into startPosition, so a type of 0 sends startPosition 0.
        playRequest.setPosition(_type);
        playRequest.setPlaying(false);
        playRequest.setPaused(false);

        playStatus.setPosition(_type);
        playStatus.setPlaying(false);
        playStatus.setPaused(false);
        synchronized(state) {
            // Only IDLE, EEEOR and STOPPED move to DATA; setting new media while INITIALIZED or
            // STARTED leaves the state unchanged until a later event moves it.
            if (PlayState.STATE_IDLE == state || PlayState.STATE_EEEOR == state || PlayState.STATE_STOPPED == state) {
                state = PlayState.STATE_DATA;
                Logger.debug("AVM", "setVideoURI, State:" + state.toString());
            }
        }
    }

    /**
     * 播放
     * @param airkanDeviceData 被播放设备的简要信息
     * @throws AirkanException 设置设备,必须在设置视频的各种信息之后(setVideoXxx())
     */
    public void playTo(ParcelDeviceData airkanDeviceData) throws AirkanException {
        // Registers the event callback first so replies to the play or authentication that follows
        // have somewhere to land.
        registerCallback();
        long time = System.currentTimeMillis();
        String ip = airkanDeviceData.address;
        String currentIP = deviceManager.getConnectedDeviceAddress();
        long delta = time - lastPlayToTime;
        // The timestamp is updated even when the call is dropped, so steady repeats keep being
        // ignored: calls to the same address at 1000, 1150 and 1300 ms give deltas of 150 and 150,
        // and only the first goes through.
        lastPlayToTime = time;
        if(currentIP != null && currentIP.equals(ip) && delta < 200) {
            Logger.error("AVM", "not play to same ip too quickly");
            return;
        }
        Logger.info("AVM", "playTo enter playto ip=" + ip + ", current=" + deviceManager.getConnectedDeviceAddress());

        // 已认证且连接的是同一设备时直接播放
        if(authenticated && currentIP != null && currentIP.equals(ip)) {
            Logger.info("AVM", "existing link, play directly");
            play();
        } else {
            if (null == deviceManager) {
                throw new AirkanException("device manager is null");
            }
            if (null == videoData) {
                throw new AirkanException("no video data");
            }
            // Marks the request as playing and unpaused so startPendingPlayback chooses play()
            // once authentication completes.
            playPending = true;
            playRequest.setPlaying(true);
            playRequest.setPaused(false);
            // request authentication first;
            Logger.info("AVM", "connect airkan device ip:" + ip);
            super.authenticate(airkanDeviceData);
            synchronized(state) {
                // An earlier error is cleared to DATA so the accessors treat the media as set
                // again while the new connection is attempted.
                if (PlayState.STATE_EEEOR == state) {
                    state = PlayState.STATE_DATA;
                    Logger.debug("AVM", "playTo, State:" + state.toString());
                }
            }
        }
    }

    private void initialQuery() throws AirkanException {
        Logger.debug("AVM", "initialQuery enter");
        // Polls at most maxRetries times per play(): play() resets the counter, then queries go
        // out at once, after 5 s and after 10 s; the runnable at 15 s finds the counter at 3 and
        // stops.
        if( queryRetries < maxRetries ) {
            queryRetries++;
            if (null == deviceManager) {
                throw new AirkanException("device manager is null");
            }
            AirkanClientService service = deviceManager.getClientService();
            //RemoteService必须存在才能找后续流程
            if (null == service) {
                Logger.error("AVM", "initialQuery, Service not bounded. call DeviceManager.open() first and wait for onOpened().");
                throw new AirkanException("initialQuery, Service not bounded. call DeviceManager.open() first and wait for onOpened().");
            }
            try {
                ParcelQueryData data = new ParcelQueryData();
                // Asks the remote side for length, position and play status in one query; the
                // answers come back through the event callback.
                data.hasLength = 1;
                data.hasPosition = 1;
                data.hasPlayStatus = 1;
                service.queryVideo(port, data);
            } catch (RemoteException re) {
                Logger.error("AVM", "query error" + re.toString());
                throw new AirkanException("query error" + re.toString());
            } catch (Exception e) {
                Logger.error("AVM", "query error" + e.toString());
                throw new AirkanException("query error" + e.toString());
            }

            // 未达到重试次数前每5秒再查询一次
            queryRunnable = new Runnable() {
                public void run() {
                    try {
                        queryRunnable = null;
                        initialQuery();
                    } catch (AirkanException ae) {
                        ae.printStackTrace();
                    }
                }
            };
            handler2.postDelayed(queryRunnable, 5000);
        }
    }

    /**
     * 开始播放
     * @throws AirkanException
     */
    public void start() throws AirkanException {
        // Validates synchronously but performs the remote call later on handler2, so errors in
        // that call are logged and never reach the caller.
        Logger.debug("AVM", "start enter");
        if (null == deviceManager) {
            throw new AirkanException("device manager is null");
        }
        final AirkanClientService service = deviceManager.getClientService();
//RemoteService必须存在才能找后续流程
        if (null == service) {
            Logger.error("AVM", "start, Service not bounded. call DeviceManager.open() first and wait for onOpened().");
            throw new AirkanException("start, Service not bounded. call DeviceManager.open() first and wait for onOpened().");
        }
        // The mirror is marked playing and unpaused before the remote side confirms, so isPlaying
        // can report true early.
        playStatus.setPlaying(true);
        playStatus.setPaused(false);
        handler2.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Logger.info("AVM", "to start");
                    service.getPosition(port);
                } catch (RemoteException re) {
                    Logger.error("AVM", "resume error" + re.toString());
                } catch (Exception e) {
                    Logger.error("AVM", "resume error" + e.toString());
                }
            }
        });
    }

    private void play() throws AirkanException {
        Logger.debug("AVM", "play enter");
        // Checks run on the calling thread so the caller gets an exception; everything after
        // handler2.post only logs failures.
        if(null == videoData) {
            Logger.warn("AVM", "no video data");
            throw new AirkanException("no video data");
        }
        if (null == deviceManager) {
            throw new AirkanException("device manager is null");
        }
        final AirkanClientService service = deviceManager.getClientService();

        //RemoteService必须存在才能找后续流程
        if (null == service) {
            Logger.error("AVM", "play, Service not bounded. call DeviceManager.open() first and wait for onOpened().");
            throw new AirkanException("play, Service not bounded. call DeviceManager.open() first and wait for onOpened().");
        }
        playStatus.setPlaying(true);
        playStatus.setPaused(false);
        handler2.post(new Runnable() {
            @Override
            public void run() {
                // A descriptor carrying JSON is sent as a single openResource message; otherwise
                // the structured parcels below are built.
                JSONObject json = videoData.getJson();
                if(json != null) {
                    String msg = json.toString();
                    Logger.info("AVM", "to play - " + msg);
                    try {
                        service.openResource(port, msg);
                    } catch (RemoteException re) {
                        Logger.error("AVM", "play error" + re.toString());
                    } catch (Exception e) {
                        Logger.error("AVM", "play error" + e.toString());
                    }
                } else {
                    int length = videoData.getLength();
                    String url = videoData.getUrl();
                    String title = videoData.getTitle();
                    int type = playRequest.getPosition();
                    Logger.info("AVM", "To play:" + title + " url:" + url + " play length:" + length + " start:" + type);
                    MediaInfo rawInfo = videoData.getInfo();
                    // The start position comes from playRequest, which setVideoUrl set from its
                    // type argument.
                    rawInfo.startPosition = type;
                    ParcelVideoBasicInfo info = new ParcelVideoBasicInfo(rawInfo);

                    // One ParcelVideoURL per StreamEntry, in the descriptor's order; an empty
                    // entry list sends an empty list.
                    List<ParcelVideoURL> urls = new ArrayList<>();
                    ArrayList<StreamEntry> entries = videoData.getEntries();
                    for(int i = 0; i<entries.size(); i++) {
                        StreamEntry entry = entries.get(i);
                        urls.add(new ParcelVideoURL(entry));
                    }

                    MediaStatus rawStatus = videoData.getStatus();
                    ParcelEvlerioVideoInfo extraInfo = new ParcelEvlerioVideoInfo(rawStatus);
                    try {
                        // looping swaps playVideo for updateVideo with the same arguments.
                        if(looping) {
                            service.updateVideo(port, info, urls, extraInfo);
                        } else {
                            service.playVideo(port, info, urls, extraInfo);
                        }
                    } catch (RemoteException re) {
                        Logger.error("AVM", "play error" + re.toString());
                    } catch (Exception e) {
                        Logger.error("AVM", "play error" + e.toString());
                    }
                }

                // Resets the poll counter after the play request so each play gets its own full
                // set of status queries.
                queryRetries = 0;
                try {
                    initialQuery();
                } catch(AirkanException ae) {
                    ae.printStackTrace();
                }
            }
        });
    }

    void onPlayToSuccess() {
        Logger.debug("AVM", "onPlayToSuccess enter");
        if(null != listener) {
            Logger.info("AVM", "inform app playTo success");
            // The listener is told before the state moves to INITIALIZED, so a listener that calls
            // the accessors here still sees the previous state.
            listener.onPlayToSuccess();
        }
        synchronized(state) {
            state = PlayState.STATE_INITIALIZED;
            Logger.debug("AVM", "onPlayToSuccess, State:" + state.toString());
        }
    }


    private void prepare() throws AirkanException {
        Logger.debug("AVM", "prepare enter");
        // Sends the resource through play() first; play() marks the mirror playing, and the lines
        // below then mark it paused too.
        play();
        if (null == deviceManager) {
            throw new AirkanException("device manager is null");
        }
        final AirkanClientService service = deviceManager.getClientService();

        //RemoteService必须存在才能找后续流程
        if (null == service) {
            Logger.error("AVM", "prepare, Service not bounded. call DeviceManager.open() first and wait for onOpened().");
            throw new AirkanException("prepare, Service not bounded. call DeviceManager.open() first and wait for onOpened().");
        }
        playStatus.setPlaying(true);
        playStatus.setPaused(true);
        handler2.post(new Runnable() {
            @Override
            public void run() {
                Logger.info("AVM", "to prepare");
                try {
                    // Only asks the remote player for its play state; the paused mirror set above
                    // stands until that reply arrives.
                    service.getPlayState(port);
                } catch (RemoteException re) {
                    Logger.error("AVM", "prepare error" + re.toString());
                } catch (Exception e) {
                    Logger.error("AVM", "prepare error" + e.toString());
                }
            }
        });
    }

    private void waitConnecting() {
            // Once started is false the pause is issued for real; while it is true the check
            // repeats every second, up to maxRetries times, after which the pause request is
            // dropped.
            if(!started) {
                try {
                    pause();
                } catch (AirkanException ae) {
                    ae.printStackTrace();
                }
            } else {
                if(connectRetries < maxRetries) {
                    connectRetries ++;
                    // Each tick schedules at most one successor, so a pause made while started is
                    // true produces checks after 1, 2 and 3 seconds.
                    connectRunnable = new Runnable() {
                        public void run() {
                            connectRunnable = null;
                            Logger.info("AVM", "connecting, wait");
                            waitConnecting();
                        }
                    };
                    handler2.postDelayed(connectRunnable, 1000);
                }
            }
    }

    /**
     * 暂停播放
     * @throws AirkanException
     */
    public void pause() throws AirkanException {
        // While started is true a pause cannot go out yet, so the counter is reset and
        // waitConnecting retries until startPendingPlayback clears the flag.
        if(started) {
            Logger.info("AVM", "connecting, wait");
            connectRetries = 0;
            waitConnecting();
        } else {
            if (null == deviceManager) {
                throw new AirkanException("device manager is null");
            }
            final AirkanClientService service = deviceManager.getClientService();
            //RemoteService必须存在才能找后续流程
            if (null == service) {
                Logger.error("AVM", "pause, Service not bounded. call DeviceManager.open() first and wait for onOpened().");
                throw new AirkanException("pause, Service not bounded. call DeviceManager.open() first and wait for onOpened().");
            }
            // Marks the mirror as playing and paused before the remote reply, so isPlaying
            // reflects the pause at once.
            playStatus.setPlaying(true);
            playStatus.setPaused(true);
            handler2.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        Logger.info("AVM", "to pause");
                        service.getPlayState(port);
                    } catch (RemoteException re) {
                        Logger.error("AVM", "pause error" + re.toString());
                    } catch (Exception e) {
                        Logger.error("AVM", "pause error" + e.toString());
                    }
                }
            });
        }
    }

    /**
     * 获取视频播放总时长
     * @return -1没有获取到
     */
    public int getDuration() {
        // A duration is only reported after updateDuration has seen a positive value, which moves
        // the state to STARTED.
        synchronized(state) {
            if (PlayState.STATE_STARTED != state && PlayState.STATE_PAUSED != state) {
                Logger.debug("AVM", "getDuration, State:" + state.toString());
                return -1;
            }
        }
        Logger.debug("AVM", "getDuration:" + playStatus.getDuration());
        return playStatus.getDuration();
    }

    /**
     * 获取视频当前进度位置
     * @return -1没有获取到
     */
    public int getCurrentPosition() {
        // Outside IDLE and EEEOR this returns the mirror, which before any remote report may still
        // hold the value written by setVideoUrl or seekTo.
        synchronized(state) {
            if (PlayState.STATE_IDLE == state || PlayState.STATE_EEEOR == state) {
                Logger.debug("AVM", "getCurrentPosition, State:" + state.toString());
                return -1;
            }
        }
        Logger.debug("AVM", "getCurrentPosition:" + playStatus.getPosition());
        return playStatus.getPosition();
    }

    /**
     * 跳转到某个时间点开始播放
     * @param mms 目标位置
     * @throws AirkanException
     */
    public void seekTo(int mms) throws AirkanException {
        Logger.debug("AVM", "to seek to:" + mms);
        if (null == deviceManager) {
            throw new AirkanException("device manager is null");
        }
        final AirkanClientService service = deviceManager.getClientService();
        //RemoteService必须存在才能找后续流程
        if (null == service) {
            Logger.error("AVM", "seekTo, Service not bounded. call DeviceManager.open() first and wait for onOpened().");
            throw new AirkanException("seekTo, Service not bounded. call DeviceManager.open() first and wait for onOpened().");
        }
        // Clamps the target to the range 0 to the mirrored duration: with duration 120000, a
        // target of 150000 becomes 120000 and -5 becomes 0; with duration 0 every target becomes
        // 0.
        if (mms <= 0) {
            mms = 0;
        } else if (mms > playStatus.getDuration()) {
            mms = playStatus.getDuration();
        }
        // The local position jumps to the target at once, and the seek timer then blocks remote
        // position updates for three seconds so the UI does not snap back.
        playStatus.setPosition(mms);
        startSeekTimer();
        final int finalMms = mms;
        handler2.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Logger.info("AVM", "to seek to:" + finalMms);
                    // The seek target goes to the remote side through setDimension.
                    service.setDimension(port, finalMms);
                } catch (RemoteException re) {
                    Logger.error("AVM", "seekTo error" + re.toString());
                } catch (Exception e) {
                    Logger.error("AVM", "seekTo error" + e.toString());
                }
            }
        });
    }

    /**
     * 判断是否是播放状态
     * @return ture/false
     */
    public boolean isPlaying() {
        // Before media is connected and after an error the answer is false regardless of the
        // mirror; otherwise it comes from playStatus.isActive().
        synchronized(state) {
            if (PlayState.STATE_IDLE == state || PlayState.STATE_DATA == state || PlayState.STATE_EEEOR == state) {
                Logger.debug("AVM", "isPlaying, State:" + state.toString());
                return false;
            }
        }
        Logger.debug("AVM", "playing:" + playStatus.isActive());
        return playStatus.isActive();
    }

    // 播放状态改变时触发
    void onPlayStatusChanged(boolean playing, boolean pausing) {
        // The old flags are captured before the mirror is overwritten, and the mirror is updated
        // even when no listener is present.
        Logger.debug("AVM", "playStatusChange enter");
        boolean ppresent = playStatus.isPlaying();
        boolean pspresent = playStatus.isPaused();
        playStatus.setPlaying(playing);
        playStatus.setPaused(pausing);
        if (null == listener ) {
            Logger.error("AVM", "video event listener is not available, ignore");
            return;
        }
        Logger.debug("AVM", "status change, old playing:" + ppresent + " new playing:" + playing
            + " old pausing:" + pspresent + " new pausing:" + pausing);

        // Transitions: playing-paused to playing-unpaused gives onStarted, playing-unpaused to
        // playing-paused gives onPaused, playing to not playing gives onStopped and STOPPED, not
        // playing to playing-unpaused gives onStarted; every other pair is ignored.
        if(ppresent) {
            if(playing) {
                if(pspresent) {
                    if(pausing) {
                        Logger.debug("AVM", "not changed, do nothing. old pausing:" + pspresent + " new pausing:" + pausing);
                    } else {
                        Logger.info("AVM", "inform on started");
                        listener.onStarted();
                    }
                } else  {
                    if(pausing) {
                        Logger.info("AVM", "inform on paused");
                        listener.onPaused();
                    } else {
                        Logger.debug("AVM", "not changed, do nothing. old pausing:" + pspresent + " new pausing:" + pausing);
                    }
                }
            } else {
                Logger.info("AVM", "inform on stopped");
                listener.onStopped();
                synchronized (state) {
                    state = PlayState.STATE_STOPPED;
                    Logger.debug("AVM", "onStopped, State:" + state.toString());
                }
            }
        } else {
            if(playing) {
                // Going from not playing to playing-but-paused, as after prepare(), raises no
                // listener event.
                if(pausing) {
                    Logger.debug("AVM", "not changed, do nothing. old pausing:" + pspresent + " new pausing:" + pausing);
                } else {
                    Logger.info("AVM", "inform on started");
                    listener.onStarted();
                }
            } else {
                Logger.debug("AVM", "not changed, do nothing. old playing:" + ppresent + " new playing:" + playing);
            }
        }
    }

    // 媒体时长变化触发
    void updateDuration(int dur) {
        // The change test uses the old value, so the listener hears only real changes, while the
        // state update below runs on every positive value.
        Logger.info("AVM", "updateDuration enter: " + dur);
        boolean changed = (playStatus.getDuration() == dur ? false : true);
        playStatus.setDuration(dur);

        // Any positive duration moves the state to STARTED, even from STOPPED or EEEOR; zero or
        // negative values leave the state as it is.
        if(dur>0) {
            synchronized(state) {
                state = PlayState.STATE_STARTED;
                Logger.debug("AVM", "updateDuration, State:" + state.toString());
            }
        }
        if (null == listener ) {
            Logger.error("AVM", "video event listener is not available, ignore");
            return;
        }
        if (changed) {
            Logger.debug("AVM", "duration changed. to inform app");
            listener.onDurationChanged(dur);
        }
    }

    // 进度时长更新触发
    void updatePosition(int position) {
        // Positions are ignored until the state reaches STARTED or later, which happens on the
        // first positive duration.
        Logger.info("AVM", "updatePosition: " + position);
        synchronized(state) {
            if (PlayState.STATE_IDLE == state || PlayState.STATE_DATA == state || PlayState.STATE_INITIALIZED == state) {
                Logger.info("AVM", "not in playing state, not need to update position");
                return;
            }
        }
        // During the three seconds after a seek, remote positions are dropped so the seek target
        // set locally is kept.
        if(!seeking) {
            playStatus.setPosition(position);
        }
    }

    // 分辨率时长变化触发
    void updateResolution(byte res) {
        Logger.debug("AVM", "updateResolution enter");
        // The raw code is stored as received and converted with ResolutionUtil.fromCode only when
        // the listener is told.
        boolean changed = (playStatus.getResolution() == res ? false : true);
        playStatus.setResolution(res);
        if (null == listener ) {
            Logger.error("AVM", "video event listener is not available, ignore");
            return;
        }
        if (changed) {
            Logger.info("AVM", "resolution change, to refresh");
            listener.onResolutionChanged(ResolutionUtil.fromCode(res));
        }
    }

    // 音量大小变化触发
    void updateVolume(byte vol) {
        Logger.debug("AVM", "updateVolume:" + vol);
        // The listener gets the byte converted by volumeToFloat, and only when it differs from the
        // stored value.
        boolean changed = (playStatus.getVolume() == vol ? false : true);
        playStatus.setVolume(vol);
        if (null == listener ) {
            Logger.error("AVM", "video event listener is not available, ignore");
            return;
        }
        if (changed) {
            Logger.info("AVM", "volume change, to refresh");
            listener.onVolumeChanged(volumeToFloat(vol));
        }
    }

    // 远程播放器发生错误的时候触发
    void onError(String error) {
        // Both the listener call and the move to EEEOR are skipped when no listener is set.
        Logger.debug("AVM", "error enter");
        if (null == listener ) {
            Logger.error("AVM", "video event listener is not available, ignore");
            return;
        }
        listener.onError(error);
        synchronized(state) {
            state = PlayState.STATE_EEEOR;
            Logger.debug("AVM", "error, State:" + state.toString());
        }
    }

    /**
     * Moves the state back to DATA after authentication, so position updates are ignored until a
     * positive duration arrives.
     */
    @Override
    void notifyAuthenticated() {
        Logger.info("AVM", "tv playing window released");
        if (null == listener ) {
            Logger.error("AVM", "video event listener is not available, ignore");
            return;
        }
        listener.onAuthenticated();
        synchronized(state) {
            state = PlayState.STATE_DATA;
            Logger.debug("AVM", "onReleased, State:" + state.toString());
        }
    }

    /**
     * Besides telling the listener and moving to DATA, asks the HTTP service for cleanup;
     * exceptions from that step are printed, not thrown.
     */
    @Override
    void notifyDisconnected() {
        Logger.info("AVM", "network disconnected");
        if (null == listener ) {
            Logger.error("AVM", "video event listener is not available, ignore");
            return;
        }
        listener.onAuthFailed();
        synchronized(state) {
            state = PlayState.STATE_DATA;
            Logger.debug("AVM", "onDisconnected, State:" + state.toString());
        }
        try {
            releaseHttpServer();
        } catch(AirkanException ae) {
            ae.printStackTrace();
        }
    }

    private void startSeekTimer() {
        Logger.debug("AVM", "starSeekPostTimer enter");
        // seeking is set before the old timer is cancelled, so there is no gap in which a remote
        // position could slip through.
        seeking = true;
        // The previous task and timer are discarded so only the latest seek's window counts: seeks
        // at 0 s and 2 s keep seeking true until 5 s.
        if(null != seekTask) {
            seekTask.cancel();
            seekTask = null;
        }
        if (null != seekTimer) {
            seekTimer.cancel();
            seekTimer.purge();
            seekTimer = null;
        }
        seekTimer = new Timer();
        // The task runs on the Timer's own thread, not on handler2, and only clears the flag.
        seekTask = new TimerTask() {
            @Override
            public void run() {
                seeking = false;
                Logger.debug("AVM", "after seek complete");
            }
        };
        seekTimer.schedule(seekTask, 3000);

    }
    /**
     * Event callbacks delivered to the app; the authentication callbacks used by
     * notifyAuthenticated and notifyDisconnected come from the parent interface.
     */
    abstract public interface VideoEventListener extends AuthenticationCallback {
        public void onStarted();
        public void onPaused();
        public void onStopped();
        public void onDurationChanged(int mms);
        public void onPlayToSuccess();
        public void onError(String err);
        public void onResolutionChanged(ResolutionUtil.Resolution res);
        public void onVolumeChanged(float value);
    }

    /**
     * Divides the signed byte by 96 and caps the result at 1.0: 48 gives 0.5, 120 gives 1.0, and a
     * negative byte stays negative.
     */
    private float volumeToFloat(byte v) {
        float result = ((float)v)*1.0f / 96;
        if (result > 1.0f) {
            result = 1.0f;
        }
        return result;
    }

    /**
     * Requires a ready HttpService; a RemoteException from the call is printed and not rethrown,
     * so setVideoUrl goes on to toHttpUrl.
     */
    private void startHttpServer() throws AirkanException {
        if (null == deviceManager) {
            throw new AirkanException("device manager is null");
        }
        HttpService httpService = deviceManager.getHttpService();
        if(null == httpService) {
            throw new AirkanException("Http Service is not ready.");
        }
        try {
            httpService.getPort();
        }catch(RemoteException re) {
            re.printStackTrace();
        }
    }

    /**
     * Same preconditions as startHttpServer; used from notifyDisconnected, which prints any
     * AirkanException it throws.
     */
    private void releaseHttpServer() throws AirkanException {
        if (null == deviceManager) {
            throw new AirkanException("device manager is null");
        }
        HttpService httpService = deviceManager.getHttpService();
        if(null == httpService) {
            throw new AirkanException("Http Service is not ready.");
        }
        try {
            httpService.getConnectionCount();
        }catch(RemoteException re) {
            re.printStackTrace();
        }
    }

    /**
     * Same preconditions as the other HttpService helpers; remote failures are printed rather than
     * thrown.
     */
    void stopHttpServer() throws AirkanException {
        if (null == deviceManager) {
            throw new AirkanException("device manager is null");
        }
        HttpService httpService = deviceManager.getHttpService();
        if(null == httpService) {
            throw new AirkanException("Http Service is not ready.");
        }
        try {
            httpService.getStatus();
        }catch(RemoteException re) {
            re.printStackTrace();
        }
    }

    /**
     * Hands the local path to HttpService.handleRequest and returns its reply; a RemoteException
     * yields null, which setVideoUrl rejects.
     */
    String toHttpUrl(String originalUrl) throws AirkanException {
        if (null == deviceManager) {
            throw new AirkanException("device manager is null");
        }
        HttpService httpService = deviceManager.getHttpService();
        if(null == httpService) {
            throw new AirkanException("Http Service is not ready.");
        }
        String result = null;
        try {
            result = httpService.handleRequest(originalUrl);
        } catch(RemoteException re) {
            re.printStackTrace();
        }
        return result;
    }

    private boolean isLocalPath(String path) throws AirkanException {
        boolean result = false;
        String lcpt = path.toLowerCase();
        if (lcpt.startsWith("http://") || lcpt.startsWith("https://")) {
            Logger.info("AVM", "http");
        } else if (lcpt.startsWith("music://")){
            Logger.info("AVM", "music");
        } else if (path.startsWith("/")){
            Logger.info("AVM", "local file");
            result = true;
        } else {
            // Any other form, including content or file Uris passed as strings, is rejected here
            // instead of being played.
            throw new AirkanException("not supported url");
        }
        return result;
    }

    /**
     * Returns null for a null Uri; content Uris are resolved through MediaStore's DATA column,
     * file Uris to their path, and every other scheme, known or not, to the full Uri string.
     */
    protected String getPathFromUri(Context context, Uri uri) {
        String scheme;
        String path = null;
        if (null != uri) {
            scheme = uri.getScheme();
            // A Uri without a scheme is taken as a bare path and returned unchanged.
            if(scheme == null) {
                Logger.info("AVM", "no scheme");
                path = uri.toString();
            } else if(scheme.equals(ContentResolver.SCHEME_CONTENT)){
                Logger.info("AVM", "content uri");
                String[] proj = {MediaStore.Images.Media.DATA};
                // Only the first row of the query is used; if the cursor is null, or has no row,
                // the result stays null and setVideoUri rejects it.
                Cursor cursor = context.getContentResolver().query(uri, proj, null, null, null);
                if(cursor == null) {
                    return path;
                } else {
                    try {
                        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        if (cursor.moveToFirst()) {
                            path = cursor.getString(column_index);
                        }
                    } finally {
                        // The cursor is closed in finally so a missing DATA column, which makes
                        // getColumnIndexOrThrow throw, does not leak it.
                        cursor.close();
                    }
                }
            } else if(scheme.equals(ContentResolver.SCHEME_FILE)){
                Logger.info("AVM", "file uri");
                path = uri.getPath();
            } else if (scheme.equals("http" ) || scheme.equals("https")) {
                Logger.info("AVM", "file http/https");
                path = uri.toString();
            } else {
                Logger.error("AVM", "scheme not match" + scheme);
                path = uri.toString();
            }
            Logger.info("AVM", path);
        }
        return path;
    }

    /**
     * Registered with the device manager in the constructor as its close callback.
     */
    class InternalListener implements DeviceManager.CloseCallback {

        @Override
        public void onClosed() {
            Logger.info("AVM", "InternalListener, to stop http server");
            // Work for the close event is posted to handler2 so it runs on the handler's thread
            // rather than on the caller's.
            handler2.post(new Runnable() {
                @Override
                public void run() {
                }
            });

        }
    }
}
