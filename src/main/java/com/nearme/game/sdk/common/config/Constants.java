package com.nearme.game.sdk.common.config;

public class Constants {
    /** 0 = release, otherwise test environment (debug logs on). */
    public static final int ENV = 0;
}
