package com.xiaomi.mitv.phone.remotecontroller.common.statistics;

/**
 * 动作数据收集基类
 */
public abstract class BaseStatistics {

}
