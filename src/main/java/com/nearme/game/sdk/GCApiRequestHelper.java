/*
 * Holds back API requests whose codes are on a fixed list while the remote API service is still
 * starting, then either replays them or fails them all. filterRequest caches matching requests by
 * code. flushRequestAfterInitSuccess replays them one group at a time on mExecutor.
 * flushRequestAfterInitFailure fails every cached callback on mHandler. startCheckServiceState
 * starts a timed chain of handler messages: it checks the connection after 1 s, asks for one
 * rebind if it is not connected, and fails the cache if the service does not connect, or does not
 * flush within 5 s of connecting. Both flushes drain the shared cache under flushLock.
 */
package com.nearme.game.sdk;

import android.os.Handler;
import android.os.Message;
import android.util.Pair;

import com.nearme.game.sdk.callback.ApiCallback;
import com.nearme.game.sdk.common.model.ApiRequest;
import com.nearme.game.sdk.common.util.GCExecutor;
import com.nearme.game.sdk.common.util.MainThreadHandler;
import com.nearme.game.sdk.monitor.MonitorCallback;
import com.nearme.plugin.framework.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Description: 调用GC Api服务的辅助类，主要负责ApiService启动期间Request的过滤和缓存/执行
 */
class GCApiRequestHelper {
    private static final String TAG = "GCApiRequestHelper";

    //处理ApiPlugin初始化失败后的重试机制
    private static final int MESSAGE_RETRY_BIND_SERVICE = 0x1;
    /**
     * The second step checks the connection once more, 1 s after a rebind request. The third step
     * fails the cache if no successful flush has arrived by the time it runs.
     */
    private static final int MESSAGE_WAIT_FOR_CHECK_SERVICE_STATE = 0x2;
    private static final int MESSAGE_WAIT_FOR_FLUSH_REQUEST = 0x3;

    /**
     * 1 s is the delay before each connection check. 5 s is how long a connected service has to
     * call flushRequestAfterInitSuccess before the cached requests are failed.
     */
    private static final Long MESSAGE_WAIT_SERVICE_CONNECT_TIME = 1000L;
    private static final Long MESSAGE_WAIT_SERVICE_INIT_TIME = 5 * 1000L;

    GCInternal mInternal;
    private GCExecutor mExecutor;
    /**
     * Maps each request code to its cached requests in arrival order. Only codes on the filter
     * list are ever put here.
     */
    private Map<Integer, List<Pair<ApiRequest, ApiCallback>>> mRequestCache;
    /**
     * Request codes that are held back. Its order also sets the order in which sendRequestOneByOne
     * replays the cached groups.
     */
    private static List<Integer> mRequestFilterWhiteList;
    private Handler mHandler;
    /**
     * Set by a successful flush and cleared when a new check cycle starts. The flush-timeout step
     * reads it so that it does not fail requests after a success.
     */
    private Boolean hasFlushCalled = false;
    private Boolean hasRetryBindService = false;

    /**
     * Serializes the success and failure flushes, so only one of them drains mRequestCache at a
     * time.
     */
    private final Object flushLock = new Object();

    GCApiRequestHelper(GCInternal internal,Callback callback) {
        mInternal = internal;
        mRequestFilterWhiteList = new ArrayList<>();
        mRequestFilterWhiteList.add(10004);
        mRequestFilterWhiteList.add(7012);
        mRequestFilterWhiteList.add(7011);
        mRequestFilterWhiteList.add(41013);
        mRequestFilterWhiteList.add(40002);
        mRequestFilterWhiteList.add(7017);
        mRequestFilterWhiteList.add(7016);
        mRequestCache = new HashMap<>();
        mHandler = new MainThreadHandler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // The connection state is read when the message is handled, so each decision uses
                // the state at the end of its delay.
                Boolean hasApiServiceConnected = mInternal.hasApiServiceConnected();
                switch (msg.what) {
                    case MESSAGE_RETRY_BIND_SERVICE:
                        LogUtils.log(TAG, "handleMessage - MESSAGE_RETRY_BIND_SERVICE,hasApiServiceConnected:" + hasApiServiceConnected);
                        if (hasApiServiceConnected) {
                            // The service is connected but has not flushed yet, so it gets 5 s to
                            // finish initializing.
                            sendEmptyMessageDelayed(MESSAGE_WAIT_FOR_FLUSH_REQUEST, MESSAGE_WAIT_SERVICE_INIT_TIME);
                        } else {
                            //尝试重新绑定一次
                            callback.executeRetryBindApiService();
                            // Only this step asks for a rebind. If the follow-up check still finds
                            // no connection, the cached requests are failed, so each check cycle
                            // makes at most one rebind attempt.
                            sendEmptyMessageDelayed(MESSAGE_WAIT_FOR_CHECK_SERVICE_STATE, MESSAGE_WAIT_SERVICE_CONNECT_TIME);
                            hasRetryBindService = true;
                        }
                        break;
                    case MESSAGE_WAIT_FOR_CHECK_SERVICE_STATE:
                        LogUtils.log(TAG, "handleMessage - MESSAGE_WAIT_FOR_CHECK_SERVICE_STATE,hasApiServiceConnected:" + hasApiServiceConnected);
                        if (hasApiServiceConnected) {
                            sendEmptyMessageDelayed(MESSAGE_WAIT_FOR_FLUSH_REQUEST, MESSAGE_WAIT_SERVICE_INIT_TIME);
                        } else {
                            flushRequestAfterInitFailure("Failed to connect with ApiService");
                        }
                        break;
                    case MESSAGE_WAIT_FOR_FLUSH_REQUEST:
                        LogUtils.log(TAG, "handleMessage - MESSAGE_WAIT_FOR_FLUSH_REQUEST");
                        // A success flush removes this message, so the guard only matters if the
                        // message was already being handled.
                        if (!hasFlushCalled) {
                            flushRequestAfterInitFailure("ApiService did not complete initialization..");
                        }
                        break;
                }
            }
        };
        mExecutor = new GCExecutor();
    }

    /**
     * 过滤request，如果当前请求的cmd在白名单中，则将当前的请求进行过滤并进行缓存。
     *
     * @param apiRequest  请求
     * @param apiCallback 请求回调
     * @return 是否已过滤
     */
    Boolean filterRequest(ApiRequest apiRequest, ApiCallback apiCallback) {
        Boolean filtered = false;
        int requestCode = apiRequest.requestCode;
        // For example, a request with code 7011 is on the list, so it is cached and true is
        // returned. Any other code returns false and is left to the caller.
        if (mRequestFilterWhiteList.contains(requestCode)) {
            LogUtils.log(TAG, "PluginService has not completed initialization,filter command:" + requestCode + ",cached size:" + mRequestCache.size());
            filtered = true;
            List<Pair<ApiRequest, ApiCallback>> filteredList = mRequestCache.get(requestCode);
            // The first request for a code creates its list. Later requests with the same code are
            // appended, so duplicates are all kept in order.
            if (filteredList == null) {
                filteredList = new ArrayList<>();
            }
            filteredList.add(new Pair(apiRequest, apiCallback));
            mRequestCache.put(requestCode, filteredList);
        }
        return filtered;
    }

    /**
     * 在ApiService启动成功后进行缓存的Request重新进行发送：
     * 为了保证时序性，本方法在同步锁flushLock中运行
     */
    void flushRequestAfterInitSuccess() {
        hasFlushCalled = true;
        // Cancels any pending check step so that a delayed timeout cannot fail the requests being
        // replayed.
        removeAllCheckTask();
        Runnable initFinishedRunnable = () -> {
            synchronized (flushLock) {
                if (mRequestCache.size() == 0) {
                    LogUtils.log(TAG, "no cached request start..");
                    return;
                }
                LogUtils.log(TAG, "flushRequestAfterInitSuccess() start..");
                // Index 0 starts with the first code on the filter list.
                sendRequestOneByOne(0, mRequestCache);
            }
        };
        mExecutor.execute(initFinishedRunnable);
    }

    void startCheckServiceState() {
        // A pending step means a check cycle is already running. A second call neither starts
        // another cycle nor resets hasFlushCalled.
        if (mHandler.hasMessages(MESSAGE_RETRY_BIND_SERVICE) || mHandler.hasMessages(MESSAGE_WAIT_FOR_CHECK_SERVICE_STATE)
                || mHandler.hasMessages(MESSAGE_WAIT_FOR_FLUSH_REQUEST)) {
            return;
        }
        hasFlushCalled = false;
        mHandler.sendEmptyMessageDelayed(MESSAGE_RETRY_BIND_SERVICE, MESSAGE_WAIT_SERVICE_CONNECT_TIME);
    }

    private void removeAllCheckTask() {
        mHandler.removeMessages(MESSAGE_RETRY_BIND_SERVICE);
        mHandler.removeMessages(MESSAGE_WAIT_FOR_CHECK_SERVICE_STATE);
        mHandler.removeMessages(MESSAGE_WAIT_FOR_FLUSH_REQUEST);
    }

    /**
     * 递归实现，循环发送缓存中的request
     *
     * @param index      缓存队列中已发送的下标
     * @param requestMap 缓存队列
     */
    private void sendRequestOneByOne(int index, Map<Integer, List<Pair<ApiRequest, ApiCallback>>> requestMap) {
        if (requestMap.isEmpty()) {
            return;
        }
        // The index wraps around the list. With 7 codes, index 7 gives 7 % 7 = 0 and maps back to
        // 10004. Codes with no cached group are skipped without a remote call.
        int requestCode = mRequestFilterWhiteList.get(index % mRequestFilterWhiteList.size());
        // Removing the group means each one is sent only once. The map shrinks to empty, and that
        // ends the recursion.
        List<Pair<ApiRequest, ApiCallback>> requestList = requestMap.remove(requestCode);
        if (requestList == null || requestList.isEmpty()) {
            LogUtils.log(TAG, "sendRequestOneByOne()::" + String.valueOf(requestCode) + "request null");
            sendRequestOneByOne(index + 1, requestMap);
            return;
        }
        // Only the first request of the group goes to the service. Its single result is handed to
        // every callback in the group.
        ApiRequest request = requestList.get(0).first;
        LogUtils.log(TAG, "sendRequestOneByOne() ApiRequest.code:" + request.requestCode);
        ApiCallback callback = new ApiCallback() {
            @Override
            public void onSuccess(String resultMsg) {
                LogUtils.log(TAG, "---->onSuccess() ApiRequest.code:" + request.requestCode + ",resultMsg:" + resultMsg);
                // Throwables from caller callbacks are caught, so the chain still moves on to the
                // next group.
                try {
                    for (Pair<ApiRequest, ApiCallback> pair : requestList) {
                        ApiCallback callback = pair.second;
                        if (callback != null) {
                            callback.onSuccess(resultMsg);
                        }
                    }
                } catch (Throwable e) {
                    LogUtils.error(TAG, "onSuccess() occur an error, msg:" + e.getMessage());
                }
                // The next group is sent only after this one's reply, so groups go out strictly
                // one at a time.
                sendRequestOneByOne(index + 1, requestMap);
            }

            @Override
            public void onFailure(String resultMsg, int resultCode) {
                LogUtils.log(TAG, "---->onFailure() ApiRequest.code:" + request.requestCode + ",resultCode:" + resultCode + ",resultMsg:" + resultMsg);
                try {
                    for (Pair<ApiRequest, ApiCallback> pair : requestList) {
                        ApiCallback callback = pair.second;
                        if (callback != null) {
                            callback.onFailure(resultMsg, resultCode);
                        }
                    }
                } catch (Throwable e) {
                    LogUtils.error(TAG, "onFailure() occur an error, msg:" + e.getMessage());
                }
                sendRequestOneByOne(index + 1, requestMap);
            }
        };
        mInternal.sendApiRequestToRemoteService(request, callback);
    }


    /**
     * 在ApiService启动失败后执行：
     * 通知所有的请求的对应的ApiCallback，本次请求失败
     * 为了保证时序性，本方法在同步锁flushLock中运行
     */
    void flushRequestAfterInitFailure(String errorMsg) {
        Runnable initFailedRunnable = () -> {
            synchronized (flushLock) {
                LogUtils.log(TAG, "flushRequestAfterInitFailure() start..");
                // Iterates over a copy of the keys because notifyAllApiRequest removes entries
                // from mRequestCache as it goes.
                Set<Integer> keySet = new HashSet<>(mRequestCache.keySet());
                notifyAllApiRequest(errorMsg, keySet);
                LogUtils.log(TAG, "flushRequestAfterInitFailure() finish..");
            }
        };
        // Unlike the success flush, which runs on mExecutor, the failure flush runs through
        // mHandler.
        mHandler.post(initFailedRunnable);
    }

    private void notifyAllApiRequest(String errorMsg, Set<Integer> keySet) {
        for (Integer key : keySet) {
            // Removing the group means a later flush will not notify it again. The value is null
            // if another flush already took that key.
            List<Pair<ApiRequest, ApiCallback>> requestList = mRequestCache.remove(key);
            if (requestList == null) {
                //该requestList为空不需要执行
                continue;
            }
            for (Pair<ApiRequest, ApiCallback> pair : requestList) {
                final ApiRequest request = pair.first;
                ApiCallback callback = pair.second;
                if (callback == null) {
                    continue;
                }
                // Each non-null callback is wrapped in a MonitorCallback built from the context
                // and the request code, then told of the failure with code 1010.
                MonitorCallback monitorCallback = new MonitorCallback(mInternal.mContext, request.requestCode, callback);
                monitorCallback.onFailure(errorMsg, 1010);
            }
        }
    }

   /**
    * The owner implements this. It is called at most once per check cycle, when the service is not
    * connected at the first check.
    */
   interface Callback{
        void executeRetryBindApiService();
    }
}
