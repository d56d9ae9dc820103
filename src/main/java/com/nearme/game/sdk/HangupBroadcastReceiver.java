/*
 * Reacts to a broadcast that names which game package should keep the resource-update service
 * alive. If that package is not this app, this app's own HangupResUpdateService is stopped; the
 * service is then started in the named package. Start and stop both first ask the system whether a
 * HangupResUpdateService is running, matched by class name. A service connection is also defined
 * that holds a Messenger to a bound service and drops it when the binding ends.
 */
package com.nearme.game.sdk;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

import com.nearme.plugin.framework.LogUtils;

public class HangupBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "HangupBroadcastReceiver";
    /**
     * Action of the start and stop intents. setPackage limits each intent to the named app.
     */
    private static final String ACTION_RES_UPDATE = "com.nearme.game.res_update";
    private static final String EXTRA_KEEP_ALIVE_PACKAGE = "user_choose_keep_alive_package";
    private static final String ACTION_HANGUP_UPDATE = "com.nearme.game.sdk.HANGUP_UPDATE";
    private String mTargetPkg;
    private Context mContext;
    private Messenger mBuoyMessenger;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Kept for the helper methods called during this same onReceive.
        mContext = context;
        if (ACTION_HANGUP_UPDATE.equals(intent.getAction())) {
            String currentPkg = context.getPackageName();
            mTargetPkg = intent.getStringExtra(EXTRA_KEEP_ALIVE_PACKAGE);
            LogUtils.log(TAG, "Received keep alive package: "
                    + mTargetPkg + " current=" + currentPkg);
            // TextUtils.equals accepts null, so a missing extra counts as a different package and
            // stops the local service.
            if (!TextUtils.equals(mTargetPkg, currentPkg)) {
                stopKeepGameAliveService(context.getPackageName());
            }
            // The start goes to the target package whether or not it is this app.
            startKeepGameAliveService(mTargetPkg);
        }
    }

    private void startKeepGameAliveService(String pkgName) {
        try {
            // Skips the start if any running service has this class name, whatever package the
            // intent names.
            if (!isServiceRunning(mContext, HangupResUpdateService.class)) {
                Intent service = new Intent(ACTION_RES_UPDATE);
                service.setPackage(pkgName);
                LogUtils.log(TAG, "startKeepGameAliveService pkgName: " + pkgName);
                // From Android O a background start needs startForegroundService. The started
                // service must then call startForeground, which HangupResUpdateService does in
                // onStartCommand.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    mContext.startForegroundService(service);
                } else {
                    mContext.startService(service);
                }
            }
        } catch (Throwable e) {
            LogUtils.error(TAG, "startKeepGameAliveService error: " + e.getMessage());
        }
    }

    private void stopKeepGameAliveService(String pkgName) {
        try {
            if (isServiceRunning(mContext, HangupResUpdateService.class)) {
                Intent service = new Intent(ACTION_RES_UPDATE);
                service.setPackage(pkgName);
                LogUtils.log(TAG, "stopKeepGameAliveService pkgName: " + pkgName);
                mContext.getApplicationContext().stopService(service);
            }
        } catch (Throwable e) {
            LogUtils.error(TAG, "stopKeepGameAliveService error: " + e.getMessage());
        }
    }

    private boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE puts no cap on how many running services are listed.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps a Messenger to the bound service. It is cleared on disconnect or binder death so that
     * a messenger to a dead service is not kept.
     */
    private final ServiceConnection mBuoyConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBuoyMessenger = new Messenger(service);
            try {
                service.linkToDeath(new IBinder.DeathRecipient() {
                    @Override
                    public void binderDied() {
                        mBuoyMessenger = null;
                        LogUtils.log(TAG, "service died--- pkg=" + mTargetPkg);
                    }
                }, 0);
            } catch (RemoteException e) {

            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBuoyMessenger = null;
        }
    };
}
