/*
 * Public entry point that ties app installs and the local app list to the assistant connection. A
 * lazily created singleton registers itself with AssistantDelegate, reloads the local list when
 * authentication succeeds, and clears install state when it fails. Install calls go to
 * AppInstallManager and local-app calls go to AppLocalManager, and onDelegateReleased clears both.
 */
package com.xiaomi.assistant.app.manager;

import android.os.Parcelable;
import android.util.Pair;

import com.evlerio.remotecontroller.phone.connection.RemoteControlManager;
import com.xiaomi.assistant.app.brief.AppBriefInfo;
import com.xiaomi.mitv.phone.tvassistant.service.AssistantDelegate;
import com.xiaomi.mitv.phone.tvassistant.udt.SocialRequestManager;
import com.xiaomi.mitv.rpc.Callback2;
import com.xiaomi.mitv.net.udt.UdtClient;
import com.xiaomi.mitv.socialtv.common.net.app.model.AppInfo;

import java.util.ArrayList;
import java.util.List;

public class AppOperationManager implements AssistantDelegate.DelegateListener {

    /**
     * Element type of the "apps" extra in local app change broadcasts; each entry carries the
     * app's fields and whether it was added, updated or deleted.
     */
    public interface LocalChangeApp extends Parcelable, AppBriefInfo {

        enum ChangeType {
            UPDATE, DELETE, ADD
        }

        ChangeType getChangeType();
    }

    private AppOperationManager() {
        // Field initializers run before this body, so connectionListener and both managers already
        // exist when they are registered; the delegate must exist on the first getInstance call.
        AssistantDelegate.getExistingInstance().addListener(this);
        AssistantDelegate.getExistingInstance().addCallback(connectionListener);
    }

    private static class SingletonHolder {
        /**
         * Built when SingletonHolder is first loaded, which happens on the first getInstance call;
         * the JVM initializes that class once, so every caller gets the same instance.
         */
        private static final AppOperationManager INSTANCE = new AppOperationManager();
    }

    public static AppOperationManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private RemoteControlManager.VideoEventListener connectionListener
            = new RemoteControlManager.VideoEventListener() {
        @Override
        public void onError(String s) {

        }

        @Override
        public void onAuthSuccess() {
            // Each successful authentication reloads the TV's app list, which broadcasts the
            // differences.
            localAppManager.requestUpdate();
        }

        @Override
        public void onAuthFailure() {
            // Drops queued and running install state and every install listener; the local app
            // list is kept.
            installManager.clear();
        }
    };

    private AppInstallManager installManager = new AppInstallManager();
    private AppLocalManager localAppManager = new AppLocalManager();

    public void openApp2(String appId, Callback2 cb) {
        SocialRequestManager manager = AssistantDelegate.getExistingInstance().getUdtManager();
        UdtClient client = manager.getRemoteTarget();
        // The reply goes straight to the caller's callback, and nothing is cached here.
        manager.getSocialRequest().openApp(appId, "").send(client, cb);
    }

    public void addInstallListener(InstallListener listener) {
        installManager.addListener(listener);
    }

    /**
     * 添加安装监听，
     *
     * @param packageName 包名
     */
    public void addInstallListener(String packageName, InstallListener listener) {
        // The listener attaches only to a package already requested through installApp and still
        // unfinished.
        installManager.addInstallListener(packageName, listener);
    }

    /**
     * 根据appId安装,注意在安装中要实现InstalListener用于检查结果
     *
     * @param packageName 包名，用于检查安装结果
     * @param appId       第三方应用对应的app Id
     * @see InstallListener
     */
    public void installApp(String packageName, String appId, int flag) {
        // The boolean from installApp2 is discarded, so a request with an empty package or appId
        // is dropped without notice.
        installManager.installApp2(packageName, appId, flag);
    }

    /**
     * 是否含有此app，即是否是被安装过
     */
    public boolean containsLocalApp(String packageName) {
        return localAppManager.containsApp(packageName);
    }

    /**
     * 是否是老的app
     */
    public boolean isLocalAppOutdated(String packageName, int appCode) {
        return localAppManager.isOlderThan(packageName, appCode);
    }

    /**
     * app是否正在安装
     *
     * @param packageName app包名
     */
    public boolean isInstalling(String packageName) {
        // Also returns true while the install is only queued and has not started.
        return installManager.isInstallingOrInstalled(packageName);
    }

    /**
     * 获得安装app进度
     *
     * @param packageName 包名
     */
    public Pair<Integer, Integer> getInstallProgress(String packageName) {
        // The pair is (total, progress), or null when the package is not running.
        return installManager.getProgress(packageName);
    }

    /**
     * 更新本地app信息
     */
    public void addLocalAppOverview(AppInfo.AppOverview app) {
        // Overviews are keyed by getName(), which AppRecord uses as the package name.
        if (app != null && app.getName() != null) {
            localAppManager.updateApp(new AppLocalManager.AppRecord(app));
        }
    }

    public void addLocalApp(AppBriefInfo app) {
        localAppManager.updateApp(app);
    }

    public void addLocalAppOverviews(List<AppInfo.AppOverview> app) {
        ArrayList<AppBriefInfo> list = new ArrayList<AppBriefInfo>();
        // The list must not be null; items without a name are skipped, and the accepted ones go
        // out in one broadcast.
        for (AppInfo.AppOverview item : app) {
            if (item != null && item.getName() != null) {
                list.add(new AppLocalManager.AppRecord(item));
            }
        }
        localAppManager.updateApps(list);
    }

    /**
     * 删除本地app
     */
    public void removeLocalApp(String packageName) {
        localAppManager.removeApp(packageName);
    }

    /**
     * 获取本地app
     */
    public void requestLocalAppUpdate() {
        localAppManager.requestUpdate();
    }

    @Override
    public void onDelegateReleased() {
        // The singleton stays alive with its listener field nulled; registration happens only in
        // the constructor, so it is not repeated.
        clearAll();
        connectionListener = null;
    }

    public void clearAll() {
        localAppManager.clearApps();
        installManager.clear();
    }
}
