package com.xiaomi.assistant.app.brief;

/**
 * app在电视上的安装状态
 */
public interface AppInstallInfo {

    enum InstallState {
        INSTALL, UPDATE, OPEN, INSTALLING, WAITING
    }

    InstallState getInstallState();

    void setInstallState(InstallState state);
}
