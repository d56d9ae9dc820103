/*
 * Stand-in for the game centre app's remote ApiService (another APK, not part of this SDK).
 * It speaks the Messenger protocol of GCInternal: it answers the init message with success and each request
 * with a result computed from the request code and params it received.
 */
package com.nearme.gamecenter;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Handler;

import com.nearme.game.sdk.GCInternal;

public class ApiService extends Service {
    private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Message reply = Message.obtain(null, msg.what, msg.arg1, 0);
            Bundle data = new Bundle();
            if (msg.what == GCInternal.MSG_REQUEST) {
                Bundle request = msg.getData();
                data.putString(GCInternal.KEY_MSG, "code=" + request.getInt(GCInternal.KEY_CODE)
                        + ";params=" + request.getString(GCInternal.KEY_PARAMS));
            }
            reply.setData(data);
            try {
                msg.replyTo.send(reply);
            } catch (Exception ignored) {
            }
        }
    });

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }
}
