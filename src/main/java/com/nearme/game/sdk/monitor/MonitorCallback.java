/*
 * Wraps a result callback. Each success or failure is first logged with the request code when
 * monitoring is enabled, then forwarded unchanged to the wrapped callback if there is one. A
 * success is logged with code 0.
 */
package com.nearme.game.sdk.monitor;

import android.content.Context;

import com.nearme.game.sdk.callback.ApiCallback;
import com.nearme.game.sdk.monitor.strategy.SdkMonitorConfig;
import com.nearme.plugin.framework.LogUtils;

/**
 * 接口调用监控：记录请求结果后转发给业务回调
 */
public class MonitorCallback implements ApiCallback {
    private static final String TAG = "MonitorCallback";
    private final Context mContext;
    private final int mRequestCode;
    private final ApiCallback mCallback;

    public MonitorCallback(Context context, int requestCode, ApiCallback callback) {
        mContext = context;
        mRequestCode = requestCode;
        mCallback = callback;
    }

    @Override
    public void onSuccess(String resultMsg) {
        // Logging happens before forwarding, so the log line is written even if the wrapped
        // callback throws.
        record(true, 0, resultMsg);
        if (mCallback != null) {
            mCallback.onSuccess(resultMsg);
        }
    }

    @Override
    public void onFailure(String resultMsg, int resultCode) {
        record(false, resultCode, resultMsg);
        if (mCallback != null) {
            mCallback.onFailure(resultMsg, resultCode);
        }
    }

    private void record(boolean success, int resultCode, String resultMsg) {
        // The flag is read on every result, so turning monitoring on later also affects callbacks
        // created earlier.
        if (SdkMonitorConfig.isEnabled()) {
            LogUtils.log(TAG, "request:" + mRequestCode + ",success:" + success + ",code:" + resultCode + ",msg:" + resultMsg);
        }
    }
}
