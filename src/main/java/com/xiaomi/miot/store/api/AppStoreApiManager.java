/*
 * Holds one process-wide manager that owns the React Native runtime behind the store screens and
 * relays host services such as payment, sharing and login state into it. intial builds the single
 * instance, which hands itself to the provider's onInitial. initialReact then either builds the
 * ReactInstanceManager at once in debug mode or runs UpdateJSTask to obtain a bundle path on a
 * worker thread, building on the main thread when it returns. The flags isReactInited,
 * isInitializeInvoked and isReactInitedSucess, with mReactRetainCount, track that lifecycle.
 * Queued listeners are answered in onReactInited, and destroyReact resets all state so the next
 * initialReact starts over.
 */
package com.xiaomi.miot.store.api;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.react.LifecycleState;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JSBundleLoader;
import com.facebook.react.bridge.JSCJavaScriptExecutor;
import com.facebook.react.bridge.JavaScriptExecutor;
import com.facebook.react.bridge.NativeModuleCallExceptionHandler;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.shell.MainReactPackage;
import com.xiaomi.miot.store.common.MiotJSUpdateManager;
import com.xiaomi.miot.store.common.MiotStorePackage;
import com.xiaomi.miot.store.common.update.Callback;
import com.xiaomi.miot.store.module.AppInfoModule;
import com.xiaomi.miot.store.ui.MiotStoreMainActivity;
import com.xiaomi.miot.store.utils.LogUtil;
import com.xiaomi.miot.store.utils.MiotCookieManager;
import com.xiaomi.miot.store.utils.Utils;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class AppStoreApiManager {
    static final String TAG = "AppStoreApiManager";

    /**
     * Request code for the store package's file chooser; onActivityResult forwards a result to the
     * package only when it carries this code.
     */
    private static final int FILECHOOSER_RESULTCODE = 1000;

    /**
     * Set once by intial and returned by getInstance, so getInstance returns null before intial
     * has run.
     */
    private static AppStoreApiManager __INSTANCE__ = null;

    Application mApplication;

    AppStoreApiProvider mAppStoreApiProvider;

    ReactInstanceManager mReactInstanceManager;

    ReactContext mReactContext;

    MiotStorePackage mMiotStorePackage;

    /**
     * Values from addParam; getAppParams merges them below the provider's own app-info params.
     */
    Map<String, Object> appParams = new HashMap();

    /**
     * Becomes true when an initialization starts and stays true even if it fails; only
     * destroyReact clears it.
     */
    boolean isReactInited = false;

    boolean isReactInitedSucess = false;

    /**
     * True from the start of an initialization until onReactInited reports back; listeners
     * arriving meanwhile are queued rather than answered.
     */
    boolean isInitializeInvoked = false;

    /**
     * Weak so that this process-lifetime object does not keep a finished activity alive.
     */
    WeakReference<Activity> mActivityRef;

    /**
     * Keyed by each provider's name(); adding a second provider with the same name replaces the
     * first.
     */
    Map<String, IPayProvider> mSupportPayProvderMaps = new HashMap();

    Map<String, IShareProvider> mSupportShareProviderMaps = new HashMap();

    /**
     * The provider whose external flow is pending; onActivityResult forwards one result to it and
     * then clears it.
     */
    IShareProvider mCurrentShareProvider;

    IPayProvider mCurrentPayProvider;

    /**
     * Bundle file behind the current instance: empty in debug mode, null after destroyReact. A
     * non-empty value tells UpdateJSTask to reload rather than build a first instance.
     */
    String mBundlePath;

    Handler mMainHandler;

    /**
     * Number of holders of the runtime. destroyReact sets it to -1, which makes UpdateJSTask skip
     * its result and makes onReactInited release a freshly built instance.
     */
    volatile int mReactRetainCount = 0;

    /**
     * Listeners waiting on an initialization in flight; onReactInited notifies and clears them.
     */
    ArrayList<OnInitialCompleteListener> mOnInitialCompleteListenerList =
            new ArrayList();

    String mDefaultUserAgent;

    String mUserAgent;
    private MiotJSUpdateManager mJSUpdateManager;

    /**
     * The main-thread handler exists before onInitial runs, so any posting method the provider
     * calls from there already has a handler.
     */
    private AppStoreApiManager(Application application, AppStoreApiProvider provider) {
        mApplication = application;
        mAppStoreApiProvider = provider;
        mMainHandler = new Handler(Looper.getMainLooper());
        initial();
        mAppStoreApiProvider.onInitial(this);
    }

    /**
     * Synchronized so racing first calls create one instance; later calls are ignored, even with a
     * different application or provider.
     */
    public synchronized static void intial(Application application, AppStoreApiProvider provider) {
        if (__INSTANCE__ == null) {
            __INSTANCE__ = new AppStoreApiManager(application, provider);
        }
    }

    public static AppStoreApiManager getInstance() {
        return __INSTANCE__;
    }

    void initial() {
    }

    public void addPayProvider(IPayProvider payProvider) {
        if (payProvider != null) {
            mSupportPayProvderMaps.put(payProvider.name(), payProvider);
        }
    }

    public IPayProvider getPayProvider(String payProviderName) {
        return mSupportPayProvderMaps.get(payProviderName);
    }

    /**
     * Returns the map's live key view, so providers added later appear in it.
     */
    public Set<String> getSupportPayList() {
        return mSupportPayProvderMaps.keySet();
    }

    public void addShareProvider(IShareProvider shareProvider) {
        if (shareProvider != null) {
            mSupportShareProviderMaps.put(shareProvider.name(), shareProvider);
        }
    }

    public Set<String> getSupportShareList() {
        return mSupportShareProviderMaps.keySet();
    }

    public String getBundlePath() {
        return mBundlePath;
    }

    //=================Getter Setter=======================//

    public Application getApplication() {
        return mApplication;
    }

    public boolean isInitializeInvoked() {
        return isInitializeInvoked;
    }

    public boolean isReactInited() {
        return isReactInited;
    }

    public boolean isReactInitedSucess() {
        return isReactInitedSucess;
    }

    /**
     * Requires both the provider switch and Utils.isVersionSupport; when false, initialReact fails
     * each listener at once.
     */
    public boolean isNativeReactEnable() {
        return mAppStoreApiProvider.enableStore() && Utils.isVersionSupport(mApplication);
    }

    public void setActivity(Activity activity) {
        if (activity == null) {
            mActivityRef = null;
        } else {
            mActivityRef = new WeakReference<>(activity);
        }
    }

    public Activity getActivity() {
        return mActivityRef == null ? null : mActivityRef.get();
    }

    public AppStoreApiProvider getAppStoreApiProvider() {
        return mAppStoreApiProvider;
    }

    public ReactInstanceManager getReactInstanceManager() {
        return mReactInstanceManager;
    }

    public void addParam(String key, Object value) {
        appParams.put(key, value);
    }

    /**
     * Builds a new map on every call, with the provider's params put last so they win on duplicate
     * keys. Example: addParam("a", 1) with the provider returning {a=2} yields a=2.
     */
    public Map<String, Object> getAppParams() {
        Map<String, Object> appParams = new HashMap();
        Map<String, Object> appInfoParams = mAppStoreApiProvider.getAppInfoParams();
        appParams.putAll(this.appParams);
        if (appInfoParams != null) {
            appParams.putAll(appInfoParams);
        }
        return appParams;
    }


    //==================接口功能==============================//

    public void updateAccount() {
        // Clears cookies, then tells JS the user is logged in; the event is dropped when no React
        // context exists yet.
        LogUtil.d(TAG, "updateAccount()");
        MiotCookieManager.getInstance().removeAllCookies();
        sendLoginInfoBroadcast(true);
    }

    public void clearAccount() {
        LogUtil.d(TAG, "clearAccount()");
        MiotCookieManager.getInstance().removeAllCookies();
        sendLoginInfoBroadcast(false);
    }

    /**
     * Calls initialReact with no listener, so it only starts or rebuilds when initialReact's state
     * allows and never reloads a running instance.
     */
    public void updateJSBundler() {
        AppStoreApiManager.getInstance().initialReact(null);
    }

    /**
     * Emits a "LoginInfo" event with a boolean "login" field; without a React context it does
     * nothing.
     */
    private void sendLoginInfoBroadcast(boolean isLogin) {
        if (mReactContext != null) {
            LogUtil.d(TAG, "sendLoginInfoBroadcast");
            WritableMap parames = Arguments.createMap();
            parames.putBoolean("login", isLogin);
            mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("LoginInfo", parames);
        }

    }

    public void openStore(final Context context) {
        openStore(context, "http://store.example/shop/main");
    }

    /**
     * Posted to the main handler so any thread may call it. A context that is not an activity has
     * no task to join, so FLAG_ACTIVITY_NEW_TASK is set before startActivity.
     */
    public void openStore(final Context context, final String url) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(context, MiotStoreMainActivity.class);
                if (!(context instanceof Activity)) {
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                intent.setData(Uri.parse(url));
                context.startActivity(intent);
            }
        });
    }

    /**
     * Copies string args into a WritableMap; null or empty args send the event with null params.
     * Returns false when no React context exists.
     */
    public boolean sendJsEvent(String event, HashMap<String, String> args) {
        if (mReactContext == null) {
            return false;
        }
        WritableMap params = null;
        if (args != null && args.size() > 0) {
            params = Arguments.createMap();
            for (String key : args.keySet()) {
                params.putString(key, args.get(key));
            }
        }
        return sendJsEventMap(event, params);
    }

    /**
     * True means only that emit did not throw; it does not confirm that any JS listener received
     * the event.
     */
    public boolean sendJsEventMap(String event, WritableMap params) {
        LogUtil.d(TAG, "send js EventMap (): " + event);
        if (mReactContext == null) {
            LogUtil.d(TAG, "sendJsEventMap failure because not initialized");
            return false;
        }

        try {
            mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(event, params);
            return true;
        } catch (Exception e) {
            LogUtil.d(TAG, "Error to send js event map.");
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Both pending providers are cleared first, so a later onActivityResult reaches only the flow
     * started here. An unknown key answers the callback at once with null, so the callback must
     * not be null.
     */
    public void share(String providerKey, Activity activity, String params,
                      ICallback shareResultCallback) {
        mCurrentShareProvider = null;
        mCurrentPayProvider = null;
        mCurrentShareProvider = mSupportShareProviderMaps.get(providerKey);
        if (mCurrentShareProvider != null) {
            mCurrentShareProvider.share(activity, params, shareResultCallback);
        } else {
            mCurrentShareProvider = null;
            shareResultCallback.callback(null);
        }
    }

    /**
     * Same flow as share, for payment providers.
     */
    public void pay(String providerKey, Activity activity, String params,
                    ICallback payResultCallback) {
        mCurrentShareProvider = null;
        mCurrentPayProvider = null;
        mCurrentPayProvider = mSupportPayProvderMaps.get(providerKey);
        if (mCurrentPayProvider != null) {
            mCurrentPayProvider.pay(activity, params, payResultCallback);
        } else {
            mCurrentPayProvider = null;
            payResultCallback.callback(null);
        }
    }

    /**
     * Every result reaches any pending pay provider and then any pending share provider, whatever
     * its request code. Each is cleared after one delivery, regardless of the boolean it returns.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == FILECHOOSER_RESULTCODE && mMiotStorePackage != null) {
            mMiotStorePackage.onActivityResult(requestCode, resultCode, data);
        }
        if (mCurrentPayProvider != null) {
            mCurrentPayProvider.onActivityResult(requestCode, resultCode, data);
            mCurrentPayProvider = null;
        }
        if (mCurrentShareProvider != null) {
            mCurrentShareProvider.onActivityResult(requestCode, resultCode, data);
            mCurrentShareProvider = null;
        }
    }

    /**
     * Synchronized state machine over the lifecycle flags: disabled fails at once; first call
     * starts work; a call during work queues the listener; after success it answers at once or
     * rebuilds a missing instance; after a failure it fails at once until destroyReact resets the
     * flags.
     */
    public synchronized void initialReact(OnInitialCompleteListener initialCompleteListener) {
        Log.d(TAG, "initialReact");
        if (!isNativeReactEnable()) {
            if (initialCompleteListener != null) {
                initialCompleteListener.onInitialFail();
            }
        } else if (!isReactInited) {
            isReactInited = true;
            isInitializeInvoked = true;
            if (initialCompleteListener != null) {
                mOnInitialCompleteListenerList.add(initialCompleteListener);
            }
            if (mAppStoreApiProvider.isDebug()) {
                // Debug mode builds directly, with no bundle path; initialReactInstanceManager
                // asserts the UI thread, so in debug mode this must be called on the main thread.
                initialReactInstanceManager("");
            } else {
                // Any earlier update task is cancelled so one task at a time feeds a bundle path
                // into the build.
                if (mUpdateJSTask != null) {
                    mUpdateJSTask.cancel(true);
                }
                mUpdateJSTask = new UpdateJSTask();
                // THREAD_POOL_EXECUTOR runs the task in parallel instead of on AsyncTask's serial
                // default executor.
                mUpdateJSTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else if (isInitializeInvoked) {
            if (initialCompleteListener != null) {
                mOnInitialCompleteListenerList.add(initialCompleteListener);
            }
        } else if (isReactInitedSucess) {
            if (mReactInstanceManager == null) {
                if (initialCompleteListener != null) {
                    mOnInitialCompleteListenerList.add(initialCompleteListener);
                }
                // Success was recorded but no instance exists, so it is rebuilt from the saved
                // bundle path.
                initialReactInstanceManager(mBundlePath);
            } else {
                if (initialCompleteListener != null) {
                    initialCompleteListener.onInitialSuccess();
                }
            }
        } else {
            if (initialCompleteListener != null) {
                initialCompleteListener.onInitialFail();
            }
        }
    }

    /**
     * Reloads by calling ReactInstanceManager's non-public recreateReactContextInBackground
     * through reflection, with a new JSC executor and a file loader for mBundlePath; debug mode
     * uses the dev support reload instead. The lookup runs first in both modes, so a missing
     * method also skips the debug reload. Requires a non-null mReactInstanceManager.
     */
    public void reloadRN() {
        Log.d(TAG, "recreateRN env.");
        try {
            Method method = mReactInstanceManager.getClass()
                    .getDeclaredMethod("recreateReactContextInBackground", JavaScriptExecutor.Factory.class
                            , JSBundleLoader.class);
            method.setAccessible(true);
            if (mAppStoreApiProvider.isDebug()) {
                mReactInstanceManager.getDevSupportManager().handleReloadJS();
            } else {
                method.invoke(mReactInstanceManager, new JSCJavaScriptExecutor.Factory(), JSBundleLoader.createFileLoader(mApplication.getApplicationContext(), mBundlePath));
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            return;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return;
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            return;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return;
        }
        Log.d(TAG, "recreateRN env success.");
    }

    /**
     * A negative count left by destroyReact restarts from zero, so the first retain after a
     * teardown yields 1.
     */
    public synchronized void retainRect() {
        if (mReactRetainCount < 0) {
            mReactRetainCount = 0;
        }
        ++mReactRetainCount;
    }

    /**
     * Destroys the runtime once the count drops to zero or below. Each call also releases the JS
     * update manager and cancels any update task, even while other holders remain; for example,
     * two retains followed by one release leave the count at 1 with the update manager gone.
     */
    public synchronized void unRetainReact() {
        --mReactRetainCount;
        if (mReactRetainCount <= 0) {
            destroyReact();
        }
        if (mJSUpdateManager != null) {
            mJSUpdateManager.release();
            mJSUpdateManager = null;
        }
        if (mUpdateJSTask != null) {
            mUpdateJSTask.cancel(true);
        }
    }

    /**
     * Setting the count to -1 lets late work see the teardown. All flags and the bundle path are
     * reset, so the next initialReact takes the first-call branch.
     */
    public synchronized void destroyReact() {
        mReactRetainCount = -1;
        if (mReactInstanceManager != null) {
            mReactInstanceManager.destroy();
            mReactContext = null;
            mReactInstanceManager = null;
            mMiotStorePackage = null;
        }
        isReactInited = false;
        isReactInitedSucess = false;
        isInitializeInvoked = false;
        mBundlePath = null;
        // Fresco is shut down unless the provider's app key equals the literal compared here.
        if (!"SmartHome".equals(mAppStoreApiProvider.registerAppKey())) {
            Fresco.shutDown();
        }
    }

    /**
     * Must run on the UI thread. With a non-empty path, or in debug mode, it reuses an existing
     * instance by reporting the stored state, or builds one and loads its context in the
     * background. An empty path outside debug mode reports failure.
     */
    private synchronized void initialReactInstanceManager(String bundlePath) {
        Log.d(TAG, "initialReactInstanceManager:" + bundlePath);
        UiThreadUtil.assertOnUiThread();
        mBundlePath = bundlePath;
        if (!TextUtils.isEmpty(bundlePath) || mAppStoreApiProvider.isDebug()) {
            mBundlePath = bundlePath;
            if (mReactInstanceManager != null) {
                onReactInited(mReactContext, isReactInitedSucess);
            } else {
                final long lastTime = System.currentTimeMillis();
                mMiotStorePackage = new MiotStorePackage();
                ReactInstanceManager.Builder builder = ReactInstanceManager.builder()
                        .setApplication(mApplication)
                        .addPackage(new MainReactPackage())
                        .addPackage(mMiotStorePackage)
                        .setInitialLifecycleState(LifecycleState.BEFORE_RESUME)
                        .setJSBundleFile(mAppStoreApiProvider.isDebug() ? null : mBundlePath)
                        .setJSMainModuleName("js/index.android")
                        .setUseDeveloperSupport(mAppStoreApiProvider.isDebug());
                // Release builds only: native module exceptions go to
                // StoreNativeModuleCallExceptionHandler.
                if (!mAppStoreApiProvider.isDebug()) {
                    builder.setNativeModuleCallExceptionHandler(new StoreNativeModuleCallExceptionHandler());
                }
                mReactInstanceManager = builder.build();
                mReactInstanceManager.addReactInstanceEventListener(new ReactInstanceManager.ReactInstanceEventListener() {
                    @Override
                    public void onReactContextInitialized(final ReactContext context) {
                        // Reposted to the main handler so that onReactInited and the listener
                        // callbacks run on the main thread, the same thread that built the
                        // instance.
                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Log.d(TAG, "initialReactInstanceManager time:" + (System.currentTimeMillis() - lastTime));
                                mAppStoreApiProvider.onReactContextInitialed();
                                onReactInited(context, true);
                            }
                        });
                    }
                });
                // Returns before loading finishes; completion arrives through the listener
                // registered above.
                mReactInstanceManager.createReactContextInBackground();
            }
        } else {
            onReactInited(null, false);
        }
    }

    /**
     * Stores the context and the outcome, ends the in-flight state, then notifies and clears every
     * queued listener. If destroyReact ran during loading the count is negative, and unRetainReact
     * tears down the instance that was just built.
     */
    private void onReactInited(ReactContext context, boolean success) {
        Log.d(TAG, "onReactInited:" + success);
        mReactContext = context;
        isReactInitedSucess = success;
        isInitializeInvoked = false;
        for (OnInitialCompleteListener l : mOnInitialCompleteListenerList) {
            if (success) {
                l.onInitialSuccess();
            } else {
                l.onInitialFail();
            }
        }
        mOnInitialCompleteListenerList.clear();
        if (mReactRetainCount < 0) {
            unRetainReact();
        }
    }

    /**
     * Caches the first non-empty value: the http.agent system property, otherwise the user agent
     * string of a throwaway WebView. If both are empty the cache stays empty, and the next call
     * tries again.
     */
    public String getDefaultUserAgent() {
        if (TextUtils.isEmpty(mDefaultUserAgent)) {
            String userAgent = System.getProperty("http.agent");
            Log.d("http.agent:", String.valueOf(userAgent));
            if (TextUtils.isEmpty(userAgent)) {
                WebView webView = new WebView(AppStoreApiManager.getInstance().getApplication().getApplicationContext());
                webView.layout(0, 0, 0, 0);
                userAgent = webView.getSettings().getUserAgentString();
            }
            mDefaultUserAgent = userAgent;
        }
        Log.d("getDefaultUserAgent:", mDefaultUserAgent);
        return mDefaultUserAgent;
    }

    /**
     * Built once and cached: the default agent plus " MIOTStore/", a fixed token, then
     * "(appKey;appVersion;IMEI;;A)". Later changes to the app key, version or IMEI do not appear
     * in it.
     */
    public String getUserAgent() {
        if (TextUtils.isEmpty(mUserAgent)) {
            String userAgent = getDefaultUserAgent();
            userAgent += " MIOTStore/";
            userAgent += "20161020";
            userAgent += " (" + this.getAppStoreApiProvider().registerAppKey() + ";";
            userAgent += AppInfoModule.getAppVersion();
            userAgent += ";";
            userAgent += AppInfoModule.getIMEI();
            userAgent += ";;A";
            userAgent += ")";
            mUserAgent = userAgent;
        }
        Log.d("getUserAgent:", mUserAgent);
        return mUserAgent;
    }

    /**
     * Latest update task; initialReact cancels the previous task before starting a new one, and
     * unRetainReact cancels it as well.
     */
    private UpdateJSTask mUpdateJSTask;

    /**
     * Runs updateJS off the main thread, creating the update manager on first use; the result
     * callback hands all further work to the main handler.
     */
    private class UpdateJSTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            final long lastTime = System.currentTimeMillis();
            if (mJSUpdateManager == null) {
                mJSUpdateManager = new MiotJSUpdateManager();
            }
            mJSUpdateManager.updateJS(getApplication(), new Callback() {

                @Override
                public void onResult(final Map<String, String> result) {
                    Log.d(TAG, "JSUpdateManager time:" + (System.currentTimeMillis() - lastTime));
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The result's "extra_bundle_path" entry names the bundle to load; it
                            // may be empty, which initialReactInstanceManager reports as failure
                            // outside debug mode.
                            String bundlePath = result.get("extra_bundle_path");
                            if (mJSUpdateManager != null) {
                                mJSUpdateManager.onUpdateFinish(result);
                            }
                            // Skipped after destroyReact (count -1), so a late result does not
                            // rebuild a runtime that was torn down.
                            if (mReactRetainCount >= 0) {
                                Log.d(TAG, "start init:" + bundlePath);
                                // A non-empty current path means an instance was already built
                                // from a bundle. The path is switched; a resumed instance is asked
                                // to reload through a "reloadJS" event, otherwise reloadRN
                                // rebuilds the context. An empty path means this is the first
                                // build.
                                if (!TextUtils.isEmpty(mBundlePath)) {
                                    Log.d(TAG, "notify js to reload.");
                                    mBundlePath = bundlePath;
                                    if (mReactInstanceManager.getLifecycleState() == LifecycleState.RESUMED) {
                                        AppStoreApiManager.getInstance().sendJsEvent("reloadJS", null);
                                    } else {
                                        reloadRN();
                                    }
                                } else {
                                    initialReactInstanceManager(bundlePath);
                                }
                            }
                        }
                    });
                }
            });
            return null;
        }
    }

    /**
     * Answered by initialReact, either at once or when the pending initialization reaches
     * onReactInited.
     */
    public interface OnInitialCompleteListener {
        void onInitialSuccess();

        void onInitialFail();
    }


    /**
     * Passes the exception to the provider, then finishes the current activity if one is still
     * referenced.
     */
    class StoreNativeModuleCallExceptionHandler implements NativeModuleCallExceptionHandler {

        @Override
        public void handleException(Exception e) {
            mAppStoreApiProvider.handleException(e);
            Activity activity = getActivity();
            if (activity != null) {
                activity.finish();
            }
        }
    }

}
