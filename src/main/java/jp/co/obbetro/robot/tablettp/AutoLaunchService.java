/*
 * Runs as a foreground service that listens for ACTION_USER_PRESENT, the broadcast sent when the
 * user unlocks the device, and brings MainActivity up if the app's process is not in the
 * foreground. onStartCommand registers that receiver, creates the notification channel, promotes
 * the service to the foreground and returns START_STICKY, so the system recreates it after killing
 * it. If overlay drawing is no longer allowed on API above 28, the receiver stops the service
 * instead of launching. onDestroy unregisters the receiver, and LocalBinder hands the instance to
 * bound clients, which can read isAutoLaunchService.
 */
package jp.co.obbetro.robot.tablettp;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import java.util.List;

public class AutoLaunchService extends Service {

    static final String TAG = "[AutoLaunchService]";

    /**
     * At most one is registered: each start replaces it, and onDestroy clears it.
     */
    private BroadcastReceiver autoLaunchReceiver;
    /**
     * True from the moment startForeground has been called until onDestroy.
     */
    private boolean isStartService = false;
    private final IBinder binder = new LocalBinder();

    public AutoLaunchService(){}

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "AutoLaunchService: onCreate");
    }

    /**
     * NotificationChannel and startForeground with a channel-based notification need API 26.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "AutoLaunchService: onStartCommand");

        // 画面ON検知
        // Each start (AppSetting, every MainActivity start) comes here: drop the receiver of the last one.
        if(autoLaunchReceiver != null) {
            unregisterReceiver(autoLaunchReceiver);
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_USER_PRESENT);
        autoLaunchReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // No launch when the app is already in front, so an unlock does not restart the
                // screen that is showing.
                if(!isForeground()) {
                    if(Settings.canDrawOverlays(context) || Build.VERSION.SDK_INT <= 28) {
                        Intent liveIntent;
                        liveIntent = new Intent(context, MainActivity.class);
                        // NEW_TASK is needed from a non-activity context; CLEAR_TASK removes the
                        // existing task so MainActivity starts fresh as its root.
                        liveIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        context.startActivity(liveIntent);
                    }else {
                        // stopSelf leads to onDestroy, which unregisters this receiver.
                        stopSelf();
                    }
                }
            }
        };
        registerReceiver(autoLaunchReceiver, filter);

        String channel = getString(R.string.notification_auto_launch_title);
        NotificationChannel serviceChannel = new NotificationChannel("autoLaunchService", channel, NotificationManager.IMPORTANCE_HIGH);
        NotificationManager manager = getSystemService(NotificationManager.class);
        serviceChannel.setShowBadge(false);
        // Creating a channel whose ID already exists does not reset the importance the user may
        // have changed.
        manager.createNotificationChannel(serviceChannel);

        Notification notification = new NotificationCompat.Builder(this, "autoLaunchService")
                .setContentTitle(getString(R.string.dialog_auto_start_up_switch_msg))
                .setSmallIcon(R.drawable.outline_precision_manufacturing_24)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .build();

        // This must happen soon after startForegroundService, or the system stops the app; 2 is
        // the notification ID.
        startForeground(2, notification);
        isStartService = true;

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "AutoLaunchService: onDestroy");

        // The flag is reset only when a receiver was registered, which is the case after any
        // completed onStartCommand.
        if(autoLaunchReceiver != null) {
            unregisterReceiver(autoLaunchReceiver);
            autoLaunchReceiver = null;
            isStartService = false;
        }
    }

    /**
     * TP画面前面化チェック
     * @return 前面化該否チェック
     */
    private boolean isForeground() {
        // True only for a process named exactly as the package with IMPORTANCE_FOREGROUND;
        // suffixed processes of the app don't count.
        ActivityManager am = (ActivityManager) getSystemService(Service.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> proInfo = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo info : proInfo) {
            // TPアプリが動いているか確認する。
            if(info.processName.equals(getPackageName()) && info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    /**
     * サービスバインドクラス
     */
    public class LocalBinder extends Binder{
        AutoLaunchService getService() {
            return AutoLaunchService.this;
        }
    }

    public boolean isAutoLaunchService() {
        return isStartService;
    }
}
