/*
 * Foreground service that keeps downloads run by app.offline going under an ongoing low-importance
 * notification. Each start command enters the foreground, takes a partial wake lock the first
 * time, asks app.offline to start queued work and then schedules refresh, which stops the service
 * once app.offline reports nothing active. app.offline.service is compared against this instance,
 * so only the registered instance stops itself or unregisters. Timeout, a failed start and
 * destruction of the registered instance all pause every download.
 */
package de.brirolio.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

public final class DownloadService extends Service {
    static final String CHANNEL = "offline-downloads";
    static final int ID = 103;
    BrirolioApp app;
    PowerManager.WakeLock wakeLock;
    final Handler handler = new Handler(Looper.getMainLooper());

    @Override public void onCreate() {
        super.onCreate();
        app = (BrirolioApp) getApplication();
        getSystemService(NotificationManager.class).createNotificationChannel(
            new NotificationChannel(CHANNEL, "Offline-Downloads", NotificationManager.IMPORTANCE_LOW));
    }

    Notification notification() {
        // Tapping opens MainActivity without stacking a second copy; pending intents need
        // FLAG_IMMUTABLE or FLAG_MUTABLE from Android 12 on.
        PendingIntent page = PendingIntent.getActivity(this, ID,
            new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle("Brirolio · Offline-Downloads")
            .setContentText("Medien werden auf diesem Gerät gespeichert. Fortschritt und Abbrechen unter Profil → Downloads.")
            .setContentIntent(page)
            .setOngoing(true)
            .setProgress(0, 0, true)
            .build();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // The overload that takes a foreground service type exists only from API 29; older
            // devices use the untyped call.
            if (Build.VERSION.SDK_INT >= 29)
                startForeground(ID, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            else startForeground(ID, notification());
            if (wakeLock == null) {
                wakeLock = getSystemService(PowerManager.class)
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Brirolio:Downloads");
                // Taken only on the first start, the lock also expires by itself after six hours.
                wakeLock.acquire(6 * 60 * 60 * 1000L);
            }
            app.offline.startQueued(this);
            refresh();
        } catch (RuntimeException exception) {
            // If entering the foreground or starting queued downloads throws, all downloads are
            // paused and the service stops.
            app.offline.pauseAll();
            stopSelf();
        }
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    void refresh() {
        // Posted to the main looper, so the check runs after the current work; it stops only the
        // instance that is still registered.
        handler.post(() -> {
            if (app.offline.service == this && !app.offline.active()) {
                stopForeground(STOP_FOREGROUND_REMOVE);
                stopSelf();
            }
        });
    }

    /**
     * The system calls this when the foreground time limit for the service type runs out.
     */
    @Override public void onTimeout(int startId, int type) {
        app.offline.pauseAll();
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    @Override public void onDestroy() {
        // A stale instance being destroyed leaves the registered instance's downloads running.
        if (app.offline.service == this) {
            app.offline.pauseAll();
            app.offline.service = null;
        }
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
