/*
 * Tracks app installs started from the phone so that list item views can show their progress and
 * final state, caps concurrent installs, and reports outcomes to statistics. createInstallCallback
 * registers a progress callback per app id in activityCallbacks. That entry both marks the app as
 * installing and uses up one of three slots, and an InstallInfo is also recorded for the later
 * report. Views that display an installing or queued app are bound through
 * requestInstall/addInstallParam as weakly held InstallParams. Progress and result callbacks are
 * posted to mainHandler, where they update matching params and prune stale ones; the result also
 * releases the slot and the InstallInfo. Installs that find no free slot wait in waitQueue until
 * the caller polls them.
 */
package com.xiaomi.mitv.phone.tvassistant.util;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.util.Log;

import com.xiaomi.assistant.app.manager.AppOperationManager;
import com.xiaomi.mitv.phone.tvassistant.AppBaseActivity;
import com.xiaomi.mitv.phone.tvassistant.AppBaseActivity.ResultCallback;
import com.xiaomi.mitv.phone.tvassistant.MiTVAssistantApplication;
import com.xiaomi.mitv.phone.tvassistant.statistics.AssistantStatistics;
import com.xiaomi.mitv.phone.tvassistant.statistics.AssistantStatistics.AppEntry;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.AppItemBaseView;
import com.xiaomi.mitv.socialtv.common.net.app.model.AppInfo.AppOverview;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 安装app逻辑管理类。可控制安装app的最大并发数量，维护安装任务队列。
 */
@SuppressLint("UseSparseArrays")
public class AppInstallManager {

    /**
     * Bindings from item views to app ids, one param per view, so one app id may have several. A
     * param is removed when the install result arrives or when its view is recycled or destroyed.
     */
    public List<InstallParam> installParams = Collections
            .synchronizedList(new ArrayList<AppInstallManager.InstallParam>());
    /**
     * Keyed by app id. Presence means the install is in progress, and the map size is the
     * concurrency count read by hasFreeSlot. Entries are removed only in onInstallResult.
     */
    public ConcurrentHashMap<Long, AppBaseActivity.ProgressCallback> activityCallbacks = new ConcurrentHashMap<Long, AppBaseActivity.ProgressCallback>();
    /**
     * Reporting data per app id, kept from createInstallCallback until onInstallResult passes it
     * to runInstall.
     */
    public ConcurrentHashMap<Long, InstallInfo> installInfos = new ConcurrentHashMap<Long, AppInstallManager.InstallInfo>();
    /**
     * 安装队列
     */
    public ConcurrentLinkedQueue<InstallInfo> waitQueue = new ConcurrentLinkedQueue<AppInstallManager.InstallInfo>();
    /**
     * The no-argument Handler binds to the Looper of the thread that loads this class, so the
     * posted callback bodies run on that thread and can touch views.
     */
    private static final Handler mainHandler = new Handler();

    /**
     * 控制安装app的最大并发量（最多3个）。
     * return true，可继续安装，否则应该放到安装队列等待。
     */
    public boolean hasFreeSlot() {
        // With three installs registered the size is 3 and this returns false, so a fourth install
        // should go to the wait queue.
        return activityCallbacks.size() < 3;
    }

    /**
     * Rejects null; otherwise appends to the tail of the FIFO queue. Duplicates are not checked
     * here.
     */
    public boolean enqueue(InstallInfo installInfo) {
        if (installInfo == null) {
            return false;
        }
        Log.i("AppInstallManager", "putInstallQueue for appid:"
                + installInfo.overview);
        return waitQueue.add(installInfo);
    }

    public boolean hasWaitingInstall() {
        return !waitQueue.isEmpty();
    }

    /**
     * Removes and returns the head, or null when the queue is empty. The caller decides when to
     * start it.
     */
    public InstallInfo pollInstallInfo() {
        return waitQueue.poll();
    }

    /**
     * 检查AppItemBaseView 里面有没有安装app的任务，主要检查与 AppItemBaseView 对应的 appid。
     * 从而决定是否在安装app成功后更新view。
     */
    public void requestInstall(AppItemBaseView view) {
        // getUpdatedAt on the view's data is used as the app id throughout this class.
        if (view != null && view.getData() != null) {
            // The view is bound only if this app id is running or queued; otherwise no callback
            // would ever update or release the binding.
            if (isInstalling(view.getData().getUpdatedAt()) || isInWaitQueue(view.getData().getUpdatedAt())) {
                AppInstallManager.InstallParam param = createInstallParam(
                        new WeakReference<AppItemBaseView>(view), null, view.getData().getUpdatedAt());
                addInstallParam(view.getData().getUpdatedAt(), param);
            } else {
                Log.v("AppInstallManager", "not contain install appid:" + view.getData().getUpdatedAt()
                        + ",check quit");
            }
        }
    }

    public boolean addInstallParam(long appId, InstallParam param) {
        boolean isContain = false;
        if (param != null) {
            // Repeats the running-or-queued check so that direct callers get the same guard.
            if (isInstalling(appId) || isInWaitQueue(appId)) {
                for (int i = 0; i < installParams.size(); i++) {
                    InstallParam p = installParams.get(i);
                    // The duplicate test is view identity plus app id. The same view may therefore
                    // be bound again for a different app, and two views may be bound to one app.
                    if (p != null && p.getView() == param.getView() && p.getAppId() == appId) {
                        isContain = true;
                        break;
                    }
                }
                if (!isContain) {
                    // Resets the displayed state to code 0 on both the data, through
                    // setSdkVersion, and the view before any progress arrives.
                    param.getData().setSdkVersion(0);
                    param.getView().setDisplayStatus(0);
                    installParams.add(param);
                    Log.i("AppInstallManager", "addInstallParam ,appid:" + appId);
                    return true;
                } else {
                    Log.d("AppInstallManager", "installParam list has contain,quit");
                }
            } else {
                Log.d("AppInstallManager", "not contain install appid:" + appId + ",add quit");
            }
        }
        return false;
    }

    public boolean isInstalling(long appId) {
        return activityCallbacks.containsKey(appId);
    }

    /**
     * Linear scan of the queue. Entries without an overview are skipped, and the app id is
     * compared with overview.getUpdatedAt().
     */
    public boolean isInWaitQueue(long appId) {
        boolean contains = false;
        InstallInfo checkInfo = null;
        Iterator<InstallInfo> iterator = waitQueue.iterator();
        while (iterator.hasNext()) {
            checkInfo = iterator.next();
            if (checkInfo.getOverview() != null && checkInfo.getOverview().getUpdatedAt() == appId) {
                contains = true;
                Log.d("AppInstallManager", "find appid(" + appId + ") in wait queue");
                break;
            }
        }
        return contains;
    }

    /**
     * Must be called before the install starts. It registers the returned callback under appId,
     * which counts against hasFreeSlot until the result arrives.
     */
    public AppBaseActivity.ProgressCallback createInstallCallback(final Long appId,
            final AppEntry callback, final AppOverview overview, final String extra) {
        Log.i("AppInstallManager", "getAppInstallCallback for appid:" + appId);

        AppBaseActivity.ProgressCallback appCallback = new AppBaseActivity.ProgressCallback() {

            @Override
            public void onResult(final int code, final Integer result) {
                // Both callbacks hop to mainHandler because they update views and the shared list.
                // Result handling is delegated to onInstallResult.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onInstallResult(appId, overview, code, result);
                    }
                });
            }

            @Override
            public void onProgress(final int code, final int progress, final int total) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.v("AppInstallManager", "onProgressResult,installsize:"
                                + AppInstallManager.this.installParams.size() + ",code:" + code
                                + ",progress:" + progress + ",total:" + total);
                        if (AppInstallManager.this.installParams.size() > 0) {
                            InstallParam originParam;
                            Iterator<InstallParam> installIt = AppInstallManager.this.installParams
                                    .iterator();
                            while (installIt.hasNext()) {
                                originParam = installIt.next();
                                if (originParam == null || originParam.getData() == null
                                        || originParam.getView() == null) {
                                    continue;
                                }

                                Log.v("AppInstallManager", "onProgressResult: " + originParam);

                                if (!originParam.isValid()) {
                                    installIt.remove();// 如果绑定的view的附加数据与操作的appid不相等了，view很可能用来做了其它的item，应该删除掉不再操作，提高效率
                                    Log.d("AppInstallManager", "appid not valid,remove");
                                    continue;
                                }

                                if (originParam.isDestroyed()) {
                                    installIt.remove();// 绑定的view已被置为“不可用”状态，应该删除掉不再操作，提高效率
                                    Log.d("AppInstallManager", "param is destroyed,remove");
                                    continue;
                                }

                                // Both sides are Long objects, so they are unboxed with longValue;
                                // comparing the boxed values with != would compare references.
                                if (originParam.getAppId().longValue() != appId.longValue()) {
                                    Log.d("AppInstallManager", "param appid not match,quit");
                                    continue;
                                }

                                // When total is zero or negative nothing is drawn for this param,
                                // which also keeps the bar from getting a zero maximum.
                                if (!(originParam.getView() == null || total <= 0)) {// 当前item在UI上，进度按总量归一化
                                    if (originParam.getView().getProgressView().getMax() <= 0) {
                                        // The maximum is set once, on the first progress when the
                                        // bar has none, to total plus 20 percent truncated to int:
                                        // total 100 gives 120, and total 7 gives 8 (8.4
                                        // truncated). Progress is then drawn against that max, so
                                        // progress 100 of total 100 fills 100/120 of the bar.
                                        originParam.getView().getProgressView()
                                                .setMax((int) (total + (total * 0.2)));
                                        Log.v("AppInstallManager",
                                                "set total:"
                                                        + originParam.getView().getProgressView().getMax());
                                    }
                                    originParam.getView().getProgressView().setProgress(progress);
                                    // Completion is detected only by exact equality. It writes
                                    // code 6, otherwise code 3 while in progress, to both the data
                                    // through setSdkVersion and the view.
                                    if (progress == total) {// 完成安装
                                        originParam.getData().setSdkVersion(6);
                                        originParam.getView().setDisplayStatus(6);
                                    } else {// 正在安装，刷新progress
                                        originParam.getView().setDisplayStatus(3);
                                        originParam.getData().setSdkVersion(3);
                                    }
                                }
                            }
                        }
                    }
                });
            }
        };

        // The callback is stored before it is returned, so isInstalling reports the app as soon as
        // the caller holds the callback.
        this.activityCallbacks.put(appId, appCallback);

        // Without both a statistics entry and an overview, no InstallInfo is kept and runInstall
        // later reports nothing for this app.
        if (callback != null && overview != null) {
            InstallInfo installInfo = new InstallInfo();
            installInfo.callback = callback;
            installInfo.overview = overview;
            // An overview whose getInstalls() is 3 marks this as an upgrade rather than a fresh
            // install, which selects the statistics call in runInstall.
            installInfo.isUpdate = overview.getInstalls() == 3;
            installInfo.extra = extra;
            this.installInfos.put(appId, installInfo);
        }

        return appCallback;
    }

    /**
     * Runs on the handler thread. Each valid param bound to mAppId gets its ResultCallback and a
     * final status, and is then removed. Params whose view was recycled are removed too, while
     * params for other apps stay.
     */
    public void onInstallResult(long mAppId, AppOverview overview, int code, int ret) {
        Log.d("AppInstallManager", "on result list size  is :" + installParams.size() + ",appid:"
                + mAppId + ",code:" + code + ",result:" + ret);
        if (installParams.size() > 0) {
            InstallParam originParam;
            Iterator<InstallParam> installIt = installParams.iterator();
            while (installIt.hasNext()) {
                originParam = installIt.next();
                if (originParam == null || originParam.getData() == null
                        || originParam.getView() == null) {
                    continue;
                }

                Log.i("AppInstallManager", "on result: " + originParam);

                if (!originParam.isValid()) {
                    installIt.remove();// 如果绑定的view的附加数据与操作的appid不相等了，view很可能用来做了其它的item，应该删除掉不再操作，提高效率
                    Log.d("AppInstallManager", "appid not valid,remove");
                    continue;
                }
                // mAppId is a primitive, so the Long is unboxed and compared by value.
                if (originParam.getAppId() != mAppId) {
                    Log.v("AppInstallManager", "appid not match,quit");
                    continue;
                }

                if (originParam.callback != null) {
                    originParam.callback.onResult(code, ret);
                }

                // On RESULT_READY the data gets code 12 and installs 2, and the view shows the
                // data's code. Any other result writes 9 to both.
                if (ret == AppBaseActivity.RESULT_READY) {
                    originParam.getData().setSdkVersion(12);
                    originParam.getData().setInstalls(2);
                    originParam.getView().setDisplayStatus(
                            originParam.getData().getSdkVersion());
                } else {
                    originParam.getData().setSdkVersion(9);
                    originParam.getView().setDisplayStatus(9);
                }
                installIt.remove();
            }
        }

        // The InstallInfo must be read here, before it is removed below. The success flag is
        // whether ret equals RESULT_READY.
        if (ret == AppBaseActivity.RESULT_READY) {
            runInstall(installInfos.get(Long.valueOf(mAppId)), true);
        } else {
            runInstall(installInfos.get(Long.valueOf(mAppId)), false);
        }

        // Removing the callback frees a slot for hasFreeSlot and makes isInstalling false for this
        // app id. Queued installs are not started here.
        this.activityCallbacks.remove(mAppId);
        installInfos.remove(mAppId);
        Log.d("AppInstallManager",
                "reomve installParam and remove callback,install size:" + installParams.size());

    }

    private void runInstall(InstallInfo installInfo, boolean is_success) {
        // Reports only when the InstallInfo exists with an overview and a statistics entry. The
        // overview is then added to AppOperationManager's local list whether or not the install
        // succeeded.
        if (installInfo != null && installInfo.overview != null && installInfo.callback != null) {
            // isUpdate picks reportAppUpgrade over reportAppInstall. Both receive the app id,
            // name, extra and success flag.
            if (installInfo.isUpdate) {
                AssistantStatistics.getInstance(MiTVAssistantApplication.getInstance())
                        .reportAppUpgrade(installInfo.callback, Long.valueOf(installInfo.overview.getUpdatedAt()),
                                installInfo.overview.getName(), installInfo.extra,
                                is_success);
                MiTVAssistantApplication.getInstance();
            } else {
                AssistantStatistics.getInstance(MiTVAssistantApplication.getInstance())
                        .reportAppInstall(installInfo.callback, Long.valueOf(installInfo.overview.getUpdatedAt()),
                                installInfo.overview.getName(), installInfo.extra,
                                is_success);
                MiTVAssistantApplication.getInstance();
            }
            AppOperationManager.getInstance().addLocalAppOverview(installInfo.overview);
        }
    }

    /**
     * Factories for the inner classes, which need an enclosing manager instance to be created.
     */
    public InstallParam createInstallParam(
            WeakReference<AppItemBaseView> viewRef,
            ResultCallback resultCallback, long appid) {
        return new InstallParam(viewRef, resultCallback, appid);
    }

    public InstallInfo createInstallInfo(AppOverview overview,
            AppEntry callback, String extra, boolean isUpdate) {
        return new InstallInfo(overview, callback, extra, isUpdate);
    }

    /**
     * Non-static inner class, so each param refers to its manager. The view is held weakly so that
     * a param does not keep a discarded item view alive.
     */
    public class InstallParam {
        WeakReference<AppItemBaseView> view;
        ResultCallback callback;
        long appId = -1;// 数据ID
        boolean destroyed = false;// 标识这个view是否可用

        public InstallParam(WeakReference<AppItemBaseView> viewRef, ResultCallback resultCallback,
                long appId) {
            this.view = viewRef;
            this.callback = resultCallback;
            this.appId = appId;
        }

        public AppItemBaseView getView() {
            // Returns null once the view has been collected or when no reference was given. The
            // progress and result loops skip params with a null view or data.
            return view != null ? view.get() : null;
        }

        public AppOverview getData() {
            AppItemBaseView appItemView = getView();
            return appItemView != null ? appItemView.getData() : null;
        }

        /**
         * 绑定的view被复用了？如果当前itemview的data不和当前appid相同就认为已被复用了。
         *
         * @return true is ok
         */
        public boolean isValid() {
            AppOverview data = getData();
            // A collected view also makes this false, so the progress and result loops remove such
            // params.
            return data != null && data.getUpdatedAt() == this.appId;
        }

        /**
         * Once set, the next progress update for any app removes this param from installParams.
         */
        public void destroy() {
            destroyed = true;
        }

        /**
         * view是否可用。当activity要销毁时，可置一标志destroyed，
         * 这里用来控制不要再更新数据设置View显示。
         */
        public boolean isDestroyed() {
            return destroyed;
        }

        /**
         * 缓存的appid，用于在view被复用后跳过不匹配的回调。
         */
        public Long getAppId() {
            return this.appId;
        }

        @Override
        public String toString() {
            // The defaults of -1 and empty strings show when the view is gone.
            long dataId = -1;
            String appName = "";
            String pkgName = "";
            AppOverview data = getData();
            if (data != null) {
                dataId = data.getUpdatedAt();
                appName = data.getName();
                pkgName = data.getPackageName();
            }
            return "{ installParam[" + "appid:" + this.appId + "(" + "dataid:" + dataId
                    + ",packageName:" + pkgName + ",dataname:" + appName + ")" + "]" + "}";
        }

    }

    /**
     * Reporting data for one install: the overview, the statistics entry, an extra string and
     * whether it is an upgrade. It is built either by createInstallInfo or field by field in
     * createInstallCallback.
     */
    public class InstallInfo {
        AppOverview overview;
        AppEntry callback;
        String extra;
        boolean isUpdate = false;

        public InstallInfo() {

        }

        public InstallInfo(AppOverview overview, AppEntry callback,
                String extra, boolean isUpdate) {
            this.overview = overview;
            this.callback = callback;
            this.extra = extra;
            this.isUpdate = isUpdate;
        }

        public AppOverview getOverview() {
            return overview;
        }

        public AppEntry getCallback() {
            return callback;
        }

        public String getExtra() {
            return extra;
        }

    }

}
