/*
 * Keeps one shared instance that stores a GCInternal once init gets a non-null one, then sets up
 * an id helper with its context and the monitor config. doGeneralRequest forwards to the stored
 * object; before a successful init, callers get failure code -1030 instead.
 */
package com.nearme.game.sdk;

import com.nearme.game.sdk.callback.ApiCallback;
import com.nearme.game.sdk.monitor.strategy.SdkMonitorConfig;
import com.nearme.game.sdk.monitor.util.HeytapIdUtil;
import com.nearme.plugin.framework.LogUtils;

public class InternalSDKApi {

    private static InternalSDKApi internalSDK = new InternalSDKApi();

    GCInternal internal = null;


    public static InternalSDKApi getInstance() {
        return internalSDK;
    }

    public void init(GCInternal gcInternal) {
        try {
            LogUtils.log("InternalSDKApi", "init:" + gcInternal);
            if (gcInternal != null) {
                // Assigned before the helper setup, so requests still forward even if a later step
                // throws, since the catch ignores it.
                internal = gcInternal;
                HeytapIdUtil.init(gcInternal.mContext);
                SdkMonitorConfig.doInit();
            }
        } catch (Throwable throwable) {

        }
    }

    public void doGeneralRequest(int requestCode, Object params, ApiCallback apiCallback) {
        if (internal != null) {
            internal.doGeneralRequest(requestCode, params, apiCallback);
        } else {
            // With a null callback the request is dropped with no signal.
            if (apiCallback != null) {
                apiCallback.onFailure("internal is null", -1030);
            }
        }
    }
}
