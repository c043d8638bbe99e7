/*
 * Runs on the service's handler. Once no downloads are active or pending, it swaps the ongoing
 * progress notification (id 17) for a completion notification (id 23) that reopens MainActivity.
 * It then stops the foreground service, reinitializes tile data and ends the app's own process.
 */
package com.velterio.skynav.ui.downloads;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.velterio.skynav.MainActivity;
import com.velterio.skynav.R;
import com.velterio.skynav.ui.map.tileserver.TileServerFactory;

class DownloadCompletionNotifier implements Runnable {
    final DownloadService service;

    DownloadCompletionNotifier(DownloadService downloadService) {
        this.service = downloadService;
    }

    @Override
    public void run() {
        // Both collections must be empty; while any file is still downloading or queued the call
        // does nothing, so posting it early has no effect.
        if (this.service.activeDownloads.size() == 0 && this.service.pendingQueue.size() == 0) {
            NotificationManager notificationManager = (NotificationManager) this.service.getSystemService("notification");
            notificationManager.cancel(17);
            Bitmap largeIcon = BitmapFactory.decodeResource(this.service.getResources(), R.drawable.icon);
            notificationManager.notify(23, new NotificationCompat.Builder(this.service,"naviator_notification_channel").setSmallIcon(android.R.drawable.stat_sys_download_done).setLargeIcon(largeIcon).setTicker("Naviator: Update Completed").setContentTitle("Naviator Data Updates").setContentText("The selected updates have finished installing").setWhen(System.currentTimeMillis()).setOngoing(false).setAutoCancel(true).setContentIntent(PendingIntent.getActivity(this.service, 0, new Intent(this.service, MainActivity.class), 0)).setPriority(2).build());
            this.service.stopForeground(true);
            this.service.stopSelf();
            TileServerFactory.initializeTileData();

            // killProcess on the app's own pid ends the whole process, including any activity on
            // screen, so nothing after this line runs.
            android.os.Process.killProcess(android.os.Process.myPid());

        }
    }
}
