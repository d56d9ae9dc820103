package com.nearme.game.sdk.monitor.util;

import android.content.Context;

/**
 * Keeps the application context for the monitor's id lookups. The device's open-id service is not part of
 * this SDK, so no id is read here.
 */
public class HeytapIdUtil {
    private static Context sContext;

    public static void init(Context context) {
        sContext = context == null ? null : context.getApplicationContext();
    }
}
