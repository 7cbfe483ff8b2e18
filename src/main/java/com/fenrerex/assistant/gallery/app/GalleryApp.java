package com.fenrerex.assistant.gallery.app;

import com.xiaomi.mitv.assistantcommon.AssistantCommonApplication;

/**
 * 相册模块的 Application 基类；应用的 Application 由它派生，页面把 getApplication() 转成
 * AssistantCommonApplication 使用。
 */
public class GalleryApp extends AssistantCommonApplication {
}
