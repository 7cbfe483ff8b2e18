package com.xiaomi.assistant.app.manager;

/**
 * 安装app时回调，使用时需要过滤是否是对应软件
 *
 */
public interface InstallListener {
    /**
     * 安装完成
     *
     * @param pkg 安装软件的包名
     */
    void onInstallFinished(String pkg);

    /**
     * 安装失败
     *
     * @param pkg 安装软件的包名
     */
    void onInstallFailed(String pkg, int error);

    /**
     * 安装进度
     *
     * @param pkg 安装软件的包名
     */
    void onInstallProgress(String pkg, int status, int progress, int total);
}
