/*
 * Binds to the main looper explicitly, so messages run on the main thread whichever thread
 * constructs it.
 */
package com.nearme.game.sdk.common.util;

import android.os.Handler;
import android.os.Looper;

/**
 * 主线程Handler，可在任意线程创建
 */
public class MainThreadHandler extends Handler {
    public MainThreadHandler() {
        super(Looper.getMainLooper());
    }
}
