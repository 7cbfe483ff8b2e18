package com.fenrerex.assistant.tools.page;

/** 可释放的页面：被换下时清掉输入和错误状态。 */
public interface ReleasablePage {
    void release();
}
