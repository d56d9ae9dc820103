/*
 * A service that can be both started and bound. When started, it puts itself in the foreground
 * with a notification and no progress bar. When bound, it hands out a Messenger whose handler only
 * logs incoming messages. Notifications go through a "Hangup" channel on Android O and later, or
 * through NotificationCompat below O. Both builders can show an ongoing progress bar out of 100,
 * but onStartCommand always asks for the version without one.
 */
package com.nearme.game.sdk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import androidx.core.app.NotificationCompat;

import com.nearme.game.sdk.common.config.Constants;
import com.nearme.game.sdk.common.util.MainThreadHandler;
import com.nearme.plugin.framework.LogUtils;

public class HangupResUpdateService extends Service {
    private static final String TAG = "HangupResUpdateService";
    /**
     * Used both to create the channel and to build notifications, so the two must match or the
     * notification has no channel on O and later.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "Hangup";

    @Override
    public void onCreate() {
        super.onCreate();
        // Starts logging under the "GameCenterSDK" tag. The first argument depends on
        // Constants.ENV.
        LogUtils.logInit(Constants.ENV != 0, "GameCenterSDK");
        LogUtils.log(TAG, TAG + ":[onCreate]");

    }

    Handler handler = new MainThreadHandler() {
        @Override
        public void handleMessage(Message msg) {
            LogUtils.log(TAG, "msg=" + msg);
        }
    };
    /**
     * Wraps the handler. onBind returns its binder so clients can send messages to this service.
     */
    Messenger messenger = new Messenger(handler);

    @Override
    public IBinder onBind(Intent intent) {
        LogUtils.log(TAG, TAG + ":[onBind]");
        return messenger.getBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        LogUtils.log(TAG, TAG + ":[onUnbind]");
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Passing true also removes the foreground notification.
        stopForeground(true);
        LogUtils.log(TAG, TAG + ":[onDestroy]");
    }

    /**
     * Channels exist only from Android O, so the builder is chosen by API level.
     */
    private Notification createUpgradeNotification(boolean show, int progress, PendingIntent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return buildNotificationAboveAndroidO(intent, show, progress);
        } else {
            return buildNotification(intent, show, progress);
        }
    }

    private Notification buildNotificationAboveAndroidO(PendingIntent intent, boolean show, int progress) {
        NotificationManager manager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        // Creates the channel only if it is missing, so later calls reuse it.
        if (manager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null) {
            manager.createNotificationChannel(buildNotificationChannel(NOTIFICATION_CHANNEL_ID));
        }
        String packageName = this.getApplicationContext().getPackageName();
        // Removes any channel whose id is this app's package name, leaving notifications on the
        // "Hangup" channel.
        if (manager.getNotificationChannel(packageName) != null) {
            manager.deleteNotificationChannel(packageName);
        }
        Notification.Builder builder = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setContentTitle(this.getString(R.string.gcsdk_hangup_service_notify_title))
                .setContentText(this.getString(R.string.gcsdk_hangup_service_notify_content))
                .setSmallIcon(R.drawable.gcsdk_float_label)
                .setTicker(this.getString(R.string.gcsdk_hangup_service_notify_title))
                .setAutoCancel(true);
        // When show is set, the notification becomes ongoing with a bar out of 100. For example,
        // progress 40 shows 40% filled.
        if (show) {
            builder.setOngoing(true)
                    .setSmallIcon(R.drawable.gcsdk_float_label)
                    .setProgress(100, progress, false);
        }
        return builder.build();
    }

    private NotificationChannel buildNotificationChannel(String channelId) {
        NotificationChannel channel = new NotificationChannel(channelId, this.getResources().getString(R.string.gcsdk_hangup_service_notify_title, this.getPackageName()),
                NotificationManager.IMPORTANCE_DEFAULT);
        // The channel plays no sound.
        channel.setSound(null, null);
        return channel;
    }

    private Notification buildNotification(PendingIntent intent, boolean show, int progress) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setContentTitle(this.getString(R.string.gcsdk_hangup_service_notify_title))
                .setContentText(this.getString(R.string.gcsdk_hangup_service_notify_content))
                .setSmallIcon(R.drawable.gcsdk_float_label)
                .setTicker(this.getString(R.string.gcsdk_hangup_service_notify_title))
                .setAutoCancel(true);
        if (show) {
            builder.setOngoing(true)
                    .setSmallIcon(R.drawable.gcsdk_float_label)
                    .setProgress(100, progress, false);
        }
        // Only this builder attaches a content intent, and only when one is given.
        if (intent != null) {
            builder.setContentIntent(intent);
        }
        return builder.build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtils.log(TAG, TAG + ":[onStartCommand]");
        try {
            // Foreground with notification id 1, no progress bar, no ongoing flag and no content
            // intent. A failure is logged, and the service keeps running without being in the
            // foreground.
            startForeground(1, createUpgradeNotification(false, 0, null));
        } catch (Throwable e) {
            LogUtils.error(TAG, TAG + ":[onStartCommand] " + e.getMessage());
        }
        // Returns Service's default start mode.
        return super.onStartCommand(intent, flags, startId);
    }
}
