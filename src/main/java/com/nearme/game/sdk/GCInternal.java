/*
 * Binds to a service found by action and package, then talks to it through Messengers. On connect
 * it sends MSG_INIT. A reply with arg2 of 0 marks the service ready and lets GCApiRequestHelper
 * flush the requests it held; any other reply flushes them as failures. Each request is stored in
 * mPending under a fresh call id and sent as MSG_REQUEST. The reply carrying that id in arg1 ends
 * the request with onSuccess or onFailure. A disconnect fails every pending callback and sends
 * later requests back through the helper.
 */
package com.nearme.game.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.SparseArray;

import com.nearme.game.sdk.callback.ApiCallback;
import com.nearme.game.sdk.common.model.ApiRequest;
import com.nearme.game.sdk.common.util.MainThreadHandler;
import com.nearme.plugin.framework.LogUtils;

/**
 * SDK核心：绑定游戏中心的ApiService，通过Messenger发送请求；服务启动期间的请求交给GCApiRequestHelper缓存
 */
public class GCInternal implements GCApiRequestHelper.Callback {
    private static final String TAG = "GCInternal";
    public static final String API_SERVICE_ACTION = "com.nearme.game.service.ACTION_API";
    public static final String GAME_CENTER_PACKAGE = "com.nearme.gamecenter";
    /** client -> service: init; the reply carries arg2 = 0 on success */
    public static final int MSG_INIT = 1;
    /** client -> service: request (arg1 = call id, data: KEY_CODE, KEY_PARAMS); the reply carries arg2 = result code, 0 = success */
    public static final int MSG_REQUEST = 2;
    public static final String KEY_CODE = "requestCode";
    public static final String KEY_PARAMS = "params";
    public static final String KEY_MSG = "msg";

    Context mContext;
    private final GCApiRequestHelper mHelper;
    private final SparseArray<ApiCallback> mPending = new SparseArray<>();
    private int mNextCallId = 0;
    /**
     * Both fields are written by the connection and reply handlers and read from request callers,
     * so they are volatile.
     */
    private volatile Messenger mService;
    private volatile boolean mServiceInited = false;

    /**
     * Init replies are recognised by their what value and never touch mPending; every other reply
     * is matched to its caller by arg1.
     */
    private final Messenger mReplyTo = new Messenger(new MainThreadHandler() {
        @Override
        public void handleMessage(Message msg) {
            String resultMsg = msg.getData().getString(KEY_MSG);
            if (msg.what == MSG_INIT) {
                LogUtils.log(TAG, "ApiService init result:" + msg.arg2);
                if (msg.arg2 == 0) {
                    mServiceInited = true;
                    mHelper.flushRequestAfterInitSuccess();
                } else {
                    mHelper.flushRequestAfterInitFailure(resultMsg);
                }
                return;
            }
            ApiCallback callback;
            // Lookup and removal happen under the same lock that the disconnect path uses, so each
            // callback fires at most once, from either the reply or the disconnect.
            synchronized (mPending) {
                callback = mPending.get(msg.arg1);
                mPending.remove(msg.arg1);
            }
            if (callback == null) {
                return;
            }
            if (msg.arg2 == 0) {
                callback.onSuccess(resultMsg);
            } else {
                callback.onFailure(resultMsg, msg.arg2);
            }
        }
    });

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = new Messenger(service);
            // replyTo routes the init answer to mReplyTo, where a success unblocks the queued
            // requests.
            Message init = Message.obtain(null, MSG_INIT);
            init.replyTo = mReplyTo;
            try {
                mService.send(init);
            } catch (Exception e) {
                mHelper.flushRequestAfterInitFailure("init ApiService failed: " + e.getMessage());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
            // Clearing the flag sends new requests back through the helper until another init
            // reply succeeds.
            mServiceInited = false;
            SparseArray<ApiCallback> pending;
            synchronized (mPending) {
                // The callbacks are copied and cleared under the lock and failed outside it, so no
                // callback runs while mPending is held.
                pending = mPending.clone();
                mPending.clear();
            }
            for (int i = 0; i < pending.size(); i++) {
                if (pending.valueAt(i) != null) {
                    pending.valueAt(i).onFailure("ApiService is not connected", 1010);
                }
            }
        }
    };

    public GCInternal(Context context) {
        // Uses the application context when there is one, so the binding does not depend on the
        // lifetime of the context that was passed in.
        mContext = context.getApplicationContext() == null ? context : context.getApplicationContext();
        // mHelper is assigned before binding, and its state check starts after, because both the
        // connection handler and the reply handler call into it.
        mHelper = new GCApiRequestHelper(this, this);
        bindApiService();
        mHelper.startCheckServiceState();
    }

    private void bindApiService() {
        Intent intent = new Intent(API_SERVICE_ACTION).setPackage(GAME_CENTER_PACKAGE);
        try {
            mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        } catch (Throwable e) {
            LogUtils.error(TAG, "bind ApiService failed: " + e.getMessage());
        }
    }

    boolean hasApiServiceConnected() {
        return mService != null;
    }

    @Override
    public void executeRetryBindApiService() {
        bindApiService();
    }

    void doGeneralRequest(int requestCode, Object params, ApiCallback apiCallback) {
        ApiRequest request = new ApiRequest(requestCode, params);
        // Before init succeeds, the helper may take the request (filterRequest returns true); the
        // state check is then restarted and nothing is sent now. Otherwise the request goes
        // straight out, and it fails with code 1010 when no service is bound.
        if (!mServiceInited && mHelper.filterRequest(request, apiCallback)) {
            mHelper.startCheckServiceState();
            return;
        }
        sendApiRequestToRemoteService(request, apiCallback);
    }

    void sendApiRequestToRemoteService(ApiRequest request, ApiCallback apiCallback) {
        // Reading the volatile field once keeps the null check and the send on the same Messenger,
        // even if a disconnect clears the field in between.
        Messenger service = mService;
        if (service == null) {
            if (apiCallback != null) {
                apiCallback.onFailure("ApiService is not connected", 1010);
            }
            return;
        }
        int callId;
        synchronized (mPending) {
            // Ids start at 1 and rise with each request; the service echoes the id in arg1 so the
            // reply finds this callback.
            callId = ++mNextCallId;
            mPending.put(callId, apiCallback);
        }
        Message msg = Message.obtain(null, MSG_REQUEST, callId, 0);
        Bundle data = new Bundle();
        data.putInt(KEY_CODE, request.requestCode);
        // Params travel as their string form; a null value stays null.
        data.putString(KEY_PARAMS, request.params == null ? null : String.valueOf(request.params));
        msg.setData(data);
        msg.replyTo = mReplyTo;
        try {
            service.send(msg);
        } catch (Exception e) {
            // The entry is dropped before the callback fails with the exception message, so no
            // later reply or disconnect can reach this callback a second time.
            synchronized (mPending) {
                mPending.remove(callId);
            }
            if (apiCallback != null) {
                apiCallback.onFailure(e.getMessage(), 1010);
            }
        }
    }
}
