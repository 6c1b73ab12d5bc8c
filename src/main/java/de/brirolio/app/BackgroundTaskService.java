/*
 * Runs as a foreground data-sync service that holds a partial wake lock while BackgroundJobs has
 * tasks, and redraws one notification listing them. Each start command promotes the service,
 * handles the cancel action and calls refresh, which either redraws and schedules a tick one
 * second later or stops the service once no task is left. The tick calls BackgroundJobs.refresh,
 * whose pass posts back to refresh here, forming a polling loop on the main thread. On destroy,
 * graceful and stopRequested tell BackgroundJobs whether to cancel the remaining tasks.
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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** Foreground service that keeps user-started tasks running and shows their progress. */
public final class BackgroundTaskService extends Service {
    static final String CHANNEL = "active-tasks", CANCEL = "de.brirolio.app.CANCEL_TASKS";
    static final int ID = 104;
    BrirolioApp app;
    PowerManager.WakeLock wakeLock;
    boolean graceful;
    int lastStartId;
    boolean stopRequested;
    final Handler handler = new Handler(Looper.getMainLooper());
    final Runnable tick = () -> app.backgroundJobs.refresh();

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onCreate() {
        super.onCreate();
        app = (BrirolioApp) getApplication();
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL, "Laufende Aufgaben", NotificationManager.IMPORTANCE_LOW));
        app.backgroundJobs.service = this;
    }

    /**
     * Each task gets one line with its phase, or a pause note while playback is busy. The cancel
     * action is left out whenever any task reports committing, and tapping the notification opens
     * MainActivity.
     */
    Notification notification() {
        var open = PendingIntent.getActivity(this, ID,
                new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        var snapshot = app.backgroundJobs.snapshot();
        List<String> lines = new ArrayList<>();
        boolean committing = false;
        for (var task : snapshot) {
            JSONObject status = task.value;
            lines.add(task.label + ": "
                    + (app.playbackPriority.busy() ? "Pausiert während der Wiedergabe"
                    : status.optString("phase", "Wird vorbereitet …")));
            committing |= status.optBoolean("committing");
        }
        String text = lines.isEmpty() ? "Aufgabe wird vorbereitet …" : String.join("\n", lines);
        var builder = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle("Brirolio · Laufende Aufgaben")
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setContentIntent(open).setOngoing(true).setOnlyAlertOnce(true)
                .setProgress(0, 0, true);
        if (!committing) {
            var cancel = PendingIntent.getService(this, ID,
                    new Intent(this, BackgroundTaskService.class).setAction(CANCEL),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            builder.addAction(new Notification.Action.Builder(null,
                    "Aufgaben beenden", cancel).build());
        }
        return builder.build();
    }

    /**
     * Clearing the flags lets a start arriving after a stop request keep the service alive, since
     * refresh stops only through stopSelfResult with the newest startId. The wake lock is made
     * once per instance and expires after 6 × 60 × 60 000 ms, six hours, if never released. If
     * setup throws, all tasks are cancelled and the service stops; START_NOT_STICKY keeps Android
     * from recreating it after a kill.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        graceful = false;
        stopRequested = false;
        lastStartId = startId;
        try {
            if (Build.VERSION.SDK_INT >= 29)
                startForeground(ID, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            else startForeground(ID, notification());
            if (intent != null && CANCEL.equals(intent.getAction())) app.backgroundJobs.cancelAll();
            if (wakeLock == null) {
                wakeLock = getSystemService(PowerManager.class)
                        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Brirolio:Tasks");
                wakeLock.acquire(6 * 60 * 60_000L);
            }
            refresh();
        } catch (RuntimeException e) {
            app.backgroundJobs.cancelAll();
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    void refresh() {
        // Dropping the pending tick first keeps at most one scheduled.
        handler.removeCallbacks(tick);
        if (!app.backgroundJobs.active()) {
            graceful = true;
            stopRequested = true;
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelfResult(lastStartId);
            return;
        }
        getSystemService(NotificationManager.class).notify(ID, notification());
        handler.postDelayed(tick, 1000);
    }

    /**
     * Android calls this when the foreground service passes its time limit; graceful is set so
     * that onDestroy does not cancel the tasks a second time after cancelAll here.
     */
    @Override public void onTimeout(int startId, int foregroundServiceType) {
        graceful = true;
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
        app.store.put("background-task-notice", "Android hat die Hintergrundaufgaben angehalten."
                + " Du kannst sie in der App erneut starten.");
        app.backgroundJobs.cancelAll();
    }

    /**
     * Pending ticks are removed so no refresh runs after destruction, and the wake lock is
     * released only while still held, since a lock whose timeout has passed is no longer held.
     */
    @Override public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        app.backgroundJobs.serviceStopped(this, graceful || stopRequested);
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        super.onDestroy();
    }
}
