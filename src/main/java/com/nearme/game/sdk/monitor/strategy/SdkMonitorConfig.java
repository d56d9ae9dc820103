/*
 * Holds a process-wide monitoring flag that starts off and is switched on by doInit; it is
 * volatile, so every thread sees the change.
 */
package com.nearme.game.sdk.monitor.strategy;

/**
 * 监控策略：初始化后开启接口调用监控
 */
public class SdkMonitorConfig {
    private static volatile boolean sEnabled = false;

    public static void doInit() {
        sEnabled = true;
    }

    public static boolean isEnabled() {
        return sEnabled;
    }
}
