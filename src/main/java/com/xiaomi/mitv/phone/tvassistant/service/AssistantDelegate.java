/*
 * Keeps one process-wide connection to AirkanService, shared by reference counting, and tracks
 * what media the TV is playing. The first acquire creates a fresh PlayingState, binds a new
 * SocialRequestManager, refreshes AppSettings and binds the service. When the service connects,
 * the delegate registers for TV status and video events, asks once for share info, and passes the
 * selected device's address to the SocialRequestManager. Video events are fanned out to weakly
 * held callbacks. The release that brings the count to zero unbinds everything and notifies the
 * registered DelegateListeners.
 */
package com.xiaomi.mitv.phone.tvassistant.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.evlerio.airkan.common.aidl.ParcelDeviceData;
import com.evlerio.phone.remotecontroller.airkan.AirkanClient;
import com.evlerio.phone.remotecontroller.airkan.AirkanClient.ClientBinder;
import com.evlerio.phone.remotecontroller.airkan.AirkanService;
import com.evlerio.remotecontroller.phone.connection.RemoteControlManager;
import com.evlerio.remotecontroller.phone.connection.RemoteControlManager.VideoEventListener;
import com.xiaomi.mitv.assistantcommon.AppSettings;
import com.xiaomi.mitv.phone.remotecontroller.common.udt.UDTClientListener.OnPosterChangeListener;
import com.xiaomi.mitv.phone.remotecontroller.common.udt.UDTClientManagerImpl.UDTCallBack;
import com.xiaomi.mitv.phone.tvassistant.udt.SocialRequestManager;
import com.xiaomi.mitv.socialtv.common.udt.channel.datamodel.OnlineMediaInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AssistantDelegate {

    /**
     * Sent to the service inside the JSON "extra" string of the bind intent, under the key
     * "clientid".
     */
    private static final String APPLICATION_ID_EPG = "YOUR_CLIENT_ID";


    /**
     * The code here only writes mediaId and mediaCi: both hold decimal strings or both are null;
     * state and packageList are never set here.
     */
    public static class PlayingState {
        public int state;
        public ArrayList<String> packageList;
        public String mediaId;
        public String mediaCi;
    }

    /**
     * Called during each teardown, after the service has been unbound and the callbacks have been
     * cleared.
     */
    public interface DelegateListener {
        void onDelegateReleased();
    }

    /**
     * Created lazily by getInstance and holds the application context, so no Activity is kept
     * alive by the singleton.
     */
    private static AssistantDelegate instance = null;

    /**
     * Held weakly, so registering here does not keep a listener alive; collected entries stay in
     * the list and are skipped during dispatch, and this list is never cleared.
     */
    private List<WeakReference<DelegateListener>> listeners;

    /**
     * Cleared on every teardown, unlike listeners, so callbacks must be added again for each
     * session.
     */
    private List<WeakReference<RemoteControlManager.VideoEventListener>> callbacks;
    private Context context;
    private AirkanClient airkanService;
    private SocialRequestManager udtManager;
    /**
     * Replaced by a new object on each startSession, so a reference taken during an earlier
     * session no longer receives updates.
     */
    private PlayingState playingState;

    /**
     * Returns null before the service connects and after teardown.
     */
    public ParcelDeviceData getDeviceData() {
        if(airkanService != null) {
            return airkanService.getSelectedDevice();
        } else {
            return null;
        }
    }

    public Context getContext(){
        return context;
    }

    /**
     * Only an in-process ClientBinder is accepted; any other binder is ignored, which leaves
     * airkanService null and skips onServiceBound.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            airkanService = null;

            Log.d("AssistantDelegate", "Service unBind success");
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (service instanceof ClientBinder) {
                ClientBinder binder = (ClientBinder) service;
                airkanService = binder.getClient();

                Log.d("AssistantDelegate", "Service Bind success");
                onServiceBound();
            }
        }
    };

    /**
     * Added to the service in onServiceBound and removed in teardown; each event is passed on to
     * every callback that is still reachable.
     */
    private VideoEventListener callback = new VideoEventListener() {

        @Override
        public void onError(String error) {
            if (callbacks != null) {
                for (WeakReference<VideoEventListener> _callback : callbacks) {
                    VideoEventListener callback = _callback.get();
                    if (callback != null) {
                        callback.onError(error);
                    }
                }
            }
        }

        @Override
        public void onAuthSuccess() {

            // The address is set before the callbacks run, so the SocialRequestManager already
            // holds it when they are notified.
            sendPackageName(getTopPackage());

            if (callbacks != null) {
                for (WeakReference<VideoEventListener> _callback : callbacks) {
                    VideoEventListener callback = _callback.get();
                    if (callback != null) {
                        callback.onAuthSuccess();
                    }
                }
            }

        }

        @Override
        public void onAuthFailure() {

            // The cast picks the String overload, and null clears the address held by the
            // SocialRequestManager.
            sendPackageName((String)null);

            if (callbacks != null) {
                for (WeakReference<VideoEventListener> _callback : callbacks) {
                    VideoEventListener callback = _callback.get();
                    if (callback != null) {
                        callback.onAuthFailure();
                    }
                }
            }

        }

    };

    private AssistantDelegate(Context context) {
        this.context = context;
        listeners = new ArrayList<WeakReference<DelegateListener>>();
        callbacks = new ArrayList<WeakReference<VideoEventListener>>();
    }

    private void bindAirkanService() {
        Log.d("AssistantDelegate", "start to bind service");
        Intent intent = new Intent(context, AirkanService.class);

        Bundle bundle = new Bundle();
        // These keys are read by the service from the bind intent's extras.
        bundle.putBoolean("support_binder", true);
        bundle.putBoolean("autoconnect", true);

        // Add clientid information to bundle
        JSONObject clientExtra = new JSONObject();
        // With a fixed non-null key and a String value, put does not throw; the catch is there
        // only because JSONException is checked.
        try {
            clientExtra.put("clientid",APPLICATION_ID_EPG);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        bundle.putString("extra",clientExtra.toString());
        intent.putExtras(bundle);
        // The bind completes asynchronously, so airkanService stays null until onServiceConnected
        // runs.
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private void startSession() {
        playingState = new PlayingState();
        udtManager = new SocialRequestManager();
        udtManager.bind();

        AppSettings.getInstance(context).refreshConfig();
    }

    /**
     * unbindService throws IllegalArgumentException when the connection is not bound; the empty
     * catch absorbs that.
     */
    private void unbindAirkanService() {
        try {
            airkanService = null;
            context.unbindService(serviceConnection);
        } catch (Exception e) {

        }
    }

    /**
     * Double-checked creation; the application context of the first caller is stored, and the
     * Context passed by later callers is ignored.
     */
    public static AssistantDelegate getInstance(Context context) {
        if (instance == null) {
            synchronized(AssistantDelegate.class) {
                if (instance == null) {
                    Log.d("AssistantDelegate", "create assistant delegate");
                    instance = new AssistantDelegate(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    public void addListener(DelegateListener listener) {
        listeners.add(new WeakReference<DelegateListener>(listener));
    }

    public void addCallback(VideoEventListener cb) {
        callbacks.add(new WeakReference<VideoEventListener>(cb));
    }

    /**
     * Never creates the instance, so it returns null until getInstance has run once.
     */
    public static AssistantDelegate getExistingInstance() {
        return instance;
    }

    /**
     * Needs a started session, because udtManager stays null until the first acquire.
     */
    public int getSessionCode() {
        return getInstance(context).getUdtManager().getVersion2();
    }

    public PlayingState getPlayingState() {
        return playingState;
    }

    public SocialRequestManager getUdtManager() {
        return udtManager;
    }

    /**
     * The number of acquire calls not yet matched by release; zero means there is no session.
     */
    private int refCount = 0;

    /**
     * Only the step from zero to one starts a connection, and only when no service client is held.
     * Example: acquire, acquire gives a count of 2 and one connection; the second release then
     * tears down.
     */
    public void acquire() {
        if (refCount == 0) {
            if (airkanService == null) {
                startConnection();
            }
        }
        refCount++;

        Log.d("AssistantDelegate", "incr:" + refCount);
    }

    /**
     * Only zeroes the count and does not tear anything down; the next acquire starts a connection
     * only if airkanService is null.
     */
    public void resetRefCount() {
    	refCount = 0;
    }
    
    /**
     * teardown runs only when the count lands exactly on zero, for example going from 1 to 0.
     */
    public void release() {
        refCount--;

        Log.d("AssistantDelegate", "decr:" + refCount);

        if (refCount == 0) {
            teardown();
        }
    }

    /**
     * The session must exist first, because onServiceBound calls sendPackageName, which needs
     * udtManager.
     */
    private void startConnection() {
        startSession();
        bindAirkanService();
    }

    private void teardown() {
        Log.d("AssistantDelegate", "destroy called");

        // stop connection
        if (airkanService != null) {
            // Removal must happen while the reference is still set; it is dropped right after.
            airkanService.removeVideoEventListener(callback);

            airkanService = null;
        }
        unbindAirkanService();

        if (udtManager != null) {
            udtManager.unbind();
        }

        if (callbacks != null) {
            callbacks.clear();
        }

        // listeners survive teardown, so the same listeners are notified again on every later
        // teardown.
        for (WeakReference<DelegateListener> _listener : listeners) {
            DelegateListener listener = _listener.get();
            if (listener != null) {
                listener.onDelegateReleased();
            }
        }
    }

    /**
     * Registers the poster listener, starts the asynchronous share-info request answered by
     * mediaInfoCallback, adds the video listener, then pushes the device address.
     */
    private void onServiceBound() {
        if (airkanService != null) {
            airkanService.getUdtManager().getMethodInvoker().registerPosterChangeListener(posterListener);
            airkanService.getUdtManager().getMethodInvoker().getShareInfo(mediaInfoCallback);
            airkanService.addVideoEventListener(callback);

            sendPackageName(getTopPackage());
        }
    }

    /**
     * Returns the selected device's address, or null when there is no service client or no device
     * is selected.
     */
    private String getTopPackage() {
        ParcelDeviceData dd = null;
        if (airkanService != null) {
            dd = airkanService.getSelectedDevice();
        }

        return dd != null ? dd.address : null;
    }

    /**
     * Passes the value to udtManager.setIp, so startSession must have run first.
     */
    private void sendPackageName(String ip) {
        udtManager.setIp(ip);
    }

    /**
     * Receives the reply to the getShareInfo request made in onServiceBound.
     */
    private UDTCallBack mediaInfoCallback = new UDTCallBack() {

        @Override
        public void onSuccess(JSONObject json, byte[] data) {

            android.util.Log.i("AssistantDelegate", "onSuccess,mediaid info data: " + json);

            // Stays null if the reply is null or lacks the key, and is then passed to parse
            // unchanged.
            JSONObject jsonObject = null;
            if (json != null) {
                try {
                    jsonObject = json
                            .getJSONObject(OnlineMediaInfo.class.getSimpleName());
                } catch (JSONException e) {
                    e.printStackTrace();
                    android.util.Log.e("AssistantDelegate", "parse mediaid failed");
                }
            }

            OnlineMediaInfo mediaInfo = OnlineMediaInfo.parse(jsonObject);

            if (mediaInfo != null) {
                // Example: mediaId 42 and mediaCi 3 are stored as "42" and "3". A negative id
                // falls through to the code that clears both fields.
                if (mediaInfo.getMediaId() >= 0) {

                    playingState.mediaId = String.valueOf(mediaInfo.getMediaId());
                    playingState.mediaCi = String.valueOf(mediaInfo.getMediaCi());
        			return;

                } else {
                    android.util.Log.i("AssistantDelegate", "mediaId < 0");
                }
            } else {
                android.util.Log.i("AssistantDelegate", "mediaInfo is null");
            }

            // Reached on every path that did not return above, so a failed reply clears both
            // fields together.
            playingState.mediaId = null;
            playingState.mediaCi = null;
            android.util.Log.i("AssistantDelegate", "media null2 " + playingState.mediaId);
        }

        @Override
        public void onFailed(JSONObject json, String msg) {
            android.util.Log.i("AssistantDelegate", "getPlayingVideoInfo onFailed,msg :" + msg);
        }

        @Override
        public void onProgressUpdate(int progress, int total) {

        }
    };
    
    /**
     * Writes the same playingState fields as mediaInfoCallback, so whichever of the two runs last
     * decides the values.
     */
    private OnPosterChangeListener posterListener = new OnPosterChangeListener() {

		@Override
		public void OnTVStatusChanged(JSONObject tvinfo, int sessionCode) {

		    android.util.Log.i("AssistantDelegate", "OnTVStatusChanged " + tvinfo.toString());

		    // optString gives an empty string for a missing key; parsing an empty string throws
		    // JSONException, which is caught below and ends in clearing.
		    String topPackageName = tvinfo.optString("topPackageName");
		    String extraInfo = tvinfo.optString("extraInfo");
            android.util.Log.i("AssistantDelegate", "OnTVStatusChanged " + topPackageName
                    + " " + extraInfo);

		    // Compared without regard to case; any other top package clears the media fields.
		    if("com.xiaomi.mitv.player".equalsIgnoreCase(topPackageName)) {
		        if (extraInfo != null)  {
		            try {
		                JSONObject extraObj = new JSONObject(extraInfo);
		                // -1 marks a missing field and both fields must be present. Example:
		                // {"mediaId":7} gives mediaCi -1, so the state is cleared.
		                int mediaId = extraObj.optInt("mediaId", -1);
		                int mediaCi = extraObj.optInt("mediaCi", -1);

		                if (mediaId != -1 && mediaCi != -1) {
		                    playingState.mediaId = String.valueOf(mediaId);
		                    playingState.mediaCi = String.valueOf(mediaCi);
		                    android.util.Log.i("AssistantDelegate", "media "
		                            + playingState.mediaId);
		                    return;
		                } else {
		                    android.util.Log.i("AssistantDelegate", "OnTVStatusChanged "
		                            + mediaId + " " + mediaCi);
		                }
		            } catch (JSONException e) {
		                e.printStackTrace();
		            }
		        }
		    }

			// Reached for any other package, for a parse failure or for a missing field.
			playingState.mediaId = null;
			playingState.mediaCi = null;
            android.util.Log.i("AssistantDelegate", "media null " + playingState.mediaId);
		}

		@Override
		public void OnPosterChanged(int channel, JSONObject data) {

		    android.util.Log.i("AssistantDelegate", "OnPosterChanged " + data.toString());

		}
	};

}
