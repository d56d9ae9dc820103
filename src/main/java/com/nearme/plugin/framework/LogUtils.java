/*
 * Sends Android log output tagged with a global prefix plus the caller's tag; logInit sets the
 * prefix and debug switch, and until then the prefix is empty and debug output is off.
 */
package com.nearme.plugin.framework;

import android.util.Log;

public class LogUtils {
    private static boolean sDebug = false;
    private static String sGlobalTag = "";

    public static void logInit(boolean debug, String globalTag) {
        sDebug = debug;
        sGlobalTag = globalTag == null ? "" : globalTag;
    }

    public static void log(String tag, String msg) {
        if (sDebug) {
            Log.d(sGlobalTag + tag, msg);
        }
    }

    public static void log(String tag, String msg, Throwable t) {
        if (sDebug) {
            Log.d(sGlobalTag + tag, msg, t);
        }
    }

    /**
     * Errors ignore the debug switch.
     */
    public static void error(String tag, String msg) {
        Log.e(sGlobalTag + tag, msg);
    }

    public static void error(String tag, String msg, Throwable t) {
        Log.e(sGlobalTag + tag, msg, t);
    }
}
