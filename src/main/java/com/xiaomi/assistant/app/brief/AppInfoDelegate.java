package com.xiaomi.assistant.app.brief;

/**
 * 列表中的一个app：商店信息加上在电视上的安装状态
 */
public class AppInfoDelegate implements AppBriefInfo, AppInstallInfo {
    private final ExtendedAppBriefInfo app;
    private InstallState installState = InstallState.INSTALL;

    public AppInfoDelegate(DbAppBriefInfo app) {
        this.app = app;
    }

    public AppInfoDelegate(SfAppBriefInfo app) {
        this.app = app;
    }

    public boolean isStoreApp() {
        return app instanceof SfAppBriefInfo;
    }

    public String getAppId() {
        return app.getId();
    }

    public String getName() {
        return app.getAppName();
    }

    public int getVersionCode() {
        return app.getAppCode();
    }

    public String getCategory() {
        return app instanceof DbAppBriefInfo ? ((DbAppBriefInfo) app).getCategory()
                : ((SfAppBriefInfo) app).getCategory();
    }

    public String getDescription() {
        return app instanceof DbAppBriefInfo ? ((DbAppBriefInfo) app).getDescription()
                : ((SfAppBriefInfo) app).getDescription();
    }

    @Override
    public String getVersionName() {
        return app.getVersionName();
    }

    @Override
    public String getAppName() {
        return app.getAppName();
    }

    @Override
    public String getIconUrl() {
        return app.getIconUrl();
    }

    @Override
    public String getPackageName() {
        return app.getPackageName();
    }

    @Override
    public String getSize() {
        return app.getSize();
    }

    @Override
    public int getAppCode() {
        return app.getAppCode();
    }

    @Override
    public InstallState getInstallState() {
        return installState;
    }

    @Override
    public void setInstallState(InstallState state) {
        this.installState = state;
    }
}
