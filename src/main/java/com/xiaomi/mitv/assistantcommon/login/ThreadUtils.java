package com.xiaomi.mitv.assistantcommon.login;

/**
 * 线程工具。
 */
public class ThreadUtils {

    /** 睡眠 millis 毫秒，被打断时恢复中断标记后返回。 */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
