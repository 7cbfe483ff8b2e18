/*
 * Process-wide startup: installs multidex and sets up login, push, statistics, image loading and
 * the store API, and keeps a static handle to itself for getInstance. Statistics, the assistant
 * delegate and the activity lifecycle callbacks run only in the main process, found by matching
 * this pid's process name to the package name. The rest of the setup runs in every process. The
 * lifecycle callbacks keep the delegate's reference count in step with activities. Any uncaught
 * exception is caught here, uploaded, and then ends the process.
 */
package com.xiaomi.mitv.phone.tvassistant;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.evlerio.remotecontroller.phone.util.DeviceHelper;
import com.fenrerex.assistant.gallery.app.GalleryApp;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.xiaomi.miot.store.api.AppStoreApiManager;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mitv.assistantcommon.ApManagementHolder;
import com.xiaomi.mitv.assistantcommon.login.JsonStorage;
import com.xiaomi.mitv.phone.remotecontroller.common.client.RemoteAccessProvider;
import com.xiaomi.mitv.phone.tvassistant.push.MyPushReceiverV3;
import com.xiaomi.mitv.phone.tvassistant.service.AssistantDelegate;
import com.xiaomi.mitv.phone.tvassistant.statistics.AssistantStatistics;
import com.xiaomi.mitv.phone.tvassistant.ui.popup.FloatingBottomBarPopup;
import com.xiaomi.mitv.phone.tvassistant.util.AppInstallManager;
import com.xiaomi.mitv.phone.tvassistant.util.AppStoreApiProviderImpl;
import com.xiaomi.mitv.phone.tvassistant.util.CrashUploader;
import com.xiaomi.mitv.phone.tvassistant.util.ThirdPartyAppUtils;
import com.xiaomi.passport.PassportEnvironment;
import com.xiaomi.passport.PassportInitializer;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

public class MiTVAssistantApplication extends GalleryApp implements Thread.UncaughtExceptionHandler {
    /**
     * Set in onCreate, so getInstance returns null before the application has been created.
     */
    private static MiTVAssistantApplication instance;
    private FloatingBottomBarPopup remoteDevice;

    public FloatingBottomBarPopup getRemoteDevice() {
        return remoteDevice;
    }

    public void setRemoteDevice(FloatingBottomBarPopup remoteDevice) {
        this.remoteDevice = remoteDevice;
    }

    /**
     * Static and created at most once per process, guarded by the null check in onCreate.
     */
    private static MyPushReceiverV3.PushMessageHandler pushReceiver = null;

    public AppStoreApiProviderImpl storeConfig;

    public static MiTVAssistantApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        PassportInitializer.init(new PassportEnvironment());

        // Assigned before the rest of setup because the statistics call and the push thread below
        // read the static instance.
        instance = this;

        if (pushReceiver == null) {
            pushReceiver = new MyPushReceiverV3.PushMessageHandler(getApplicationContext());
        }

        // Processes other than the main one skip this block, but they still get the crash handler,
        // SDK setup and store config below.
        if (isMainProcess()) {
            //统计初始化。
            AssistantStatistics.getInstance(MiTVAssistantApplication.instance);
            AssistantStatistics.setContext(this);

            //初始化管家
            AssistantDelegate delegate = AssistantDelegate.getInstance(this);

            registerActivityLifecycleCallbacks(lifecycleCallbacks);
        }

        // Routes uncaught exceptions from every thread in the process to uncaughtException below.
        Thread.setDefaultUncaughtExceptionHandler(this);
        initSdks();
        storeConfig = new AppStoreApiProviderImpl();
        AppStoreApiManager.intial(this, storeConfig);
    }

    /**
     * 初始化各种sdk。
     */
    private void initSdks() {
        ThirdPartyAppUtils.INSTANCE.init(this);
        RemoteAccessProvider.getInstance().setAppContext(this);
        initImageLoader(this);

        // Runs off the main thread. Push registers only in the main process and only while the
        // stored RECEIVE_PUSH flag is true, which is the default when the flag was never written.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ApManagementHolder.getApManagementUtils(MiTVAssistantApplication.this);
                if (isMainProcess() && JsonStorage.getPrefs(MiTVAssistantApplication.instance).getBoolean("RECEIVE_PUSH", true)) {
                    MiPushClient.registerPush(MiTVAssistantApplication.this, "YOUR_MIPUSH_APP_ID", "YOUR_MIPUSH_APP_KEY");
                    Log.d("MiTVAssistantApp", "regId:" + MiPushClient.getRegId(MiTVAssistantApplication.this.getApplicationContext()));
                }

            }
        }).start();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Multidex is installed here, before onCreate, so classes from secondary dex files can
        // load during startup.
        MultiDex.install(this);
    }


    /**
     * Ties the delegate's reference count to activities: every created activity acquires and every
     * destroyed one releases.
     */
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks = new ActivityLifecycleCallbacks() {

        @Override
        public void onActivityStopped(Activity activity) {
            Log.d("MiTVAssistantApp", "stop activity :" + activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
            Log.d("MiTVAssistantApp", "start activity :" + activity);

        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            Log.d("MiTVAssistantApp", "destory activity :" + activity);
            AssistantDelegate delegate = AssistantDelegate.getInstance(MiTVAssistantApplication.this);
            delegate.release();
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            if (activity instanceof MainActivityV2) {
                Intent intent = activity.getIntent();
                String action = intent.getAction();
                List<String> categories = null;
                // A null category set becomes an empty list, so the contains checks below can run.
                if (intent.getCategories() != null) {
                    categories = new ArrayList<String>(intent.getCategories());
                } else {
                    categories = new ArrayList<String>();
                }
                Log.d("MiTVAssistantApp", "action:" + action + ",category:" + categories);
                boolean shouldClearTask = false;
                // A MainActivityV2 launch from the launcher, or through the startup action with
                // the default category, resets the count first. The acquire below then counts this
                // activity on the fresh count.
                if ("com.xiaomi.mitv.phone.assistant.action.STARTUP".equals(action) && categories.contains(Intent.CATEGORY_DEFAULT)) {
                    shouldClearTask = true;
                } else if (Intent.ACTION_MAIN.equals(action) && categories.contains(Intent.CATEGORY_LAUNCHER)) {
                    shouldClearTask = true;
                }

                if (shouldClearTask) {
                    AssistantDelegate delegate = AssistantDelegate.getInstance(MiTVAssistantApplication.this);
                    delegate.resetRefCount();
                }

            }
            AssistantDelegate delegate = AssistantDelegate.getInstance(MiTVAssistantApplication.this);
            delegate.acquire();
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }


    };

    public static void initImageLoader(Context context) {
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .memoryCache(new LruMemoryCache(4 * 1024 * 1024))
                .diskCacheSize(50 * 1024 * 1024)
                .denyCacheImageMultipleSizesInMemory()
                .threadPriority(3)
                .threadPoolSize(5)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();
        ImageLoader.getInstance().init(config);
    }

    private AppInstallManager helper;

    public AppInstallManager getHelper() {
        // Created on first call and reused afterwards.
        if (helper == null) {
            helper = new AppInstallManager();
        }
        return helper;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.e("MiTVAssistantApp", "uncaughtException");

        ex.printStackTrace();

        // The stack trace is captured into a string so the upload thread can send it.
        final StringWriter stringWriter = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(stringWriter);
        ex.printStackTrace(printWriter);
        printWriter.flush();
        Thread upload = new Thread() {
            @Override
            public void run() {
                try {
                    String deviceid = DeviceHelper.getDeviceId2(getBaseContext());
                    Log.d("MiTVAssistantApp", "deviceid= " + deviceid);
                    boolean suc = CrashUploader.upload(instance.getApplicationContext(), deviceid, stringWriter.toString());
                    Log.d("MiTVAssistantApp", "isUploadSuccess = " + suc);
                } catch (Exception e) {
                    // Upload failures are swallowed, so the thread always ends and the join below
                    // returns.
                    return;
                }
            }
        };
        upload.start();
        try {
            // Waits for the upload before exiting, and an interrupt only prints its trace before
            // exit. System.exit(0) ends the process without handing the exception to any other
            // handler.
            upload.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        System.exit(0);

    }

    private boolean isMainProcess() {
        ActivityManager am = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = getPackageName();
        int myPid = android.os.Process.myPid();
        // Returns true only for an entry that has both this pid and a name equal to the package
        // name; processes with their own names return false.
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }

    public static MyPushReceiverV3.PushMessageHandler getPushReceiver() {
        return pushReceiver;
    }
}
