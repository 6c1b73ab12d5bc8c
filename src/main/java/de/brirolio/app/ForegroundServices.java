/*
 * Static helpers that pass a notification id, a notification and a foreground service type on to
 * startForeground, with one overload for each of the two service classes; the private constructor
 * keeps the class from being instantiated.
 */
package de.brirolio.app;

import android.app.Notification;

final class ForegroundServices {
    static void startForeground(
            final BackgroundTaskService service,
            final int id,
            final Notification notification,
            final int type
    ) {
        service.startForeground(id, notification, type);
    }

    static void startForeground(
            final DownloadService service,
            final int id,
            final Notification notification,
            final int type
    ) {
        service.startForeground(id, notification, type);
    }

    private ForegroundServices() {
    }
}
