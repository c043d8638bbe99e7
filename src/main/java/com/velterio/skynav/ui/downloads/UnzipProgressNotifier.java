/*
 * Receives unzip progress while a downloaded file installs and posts an ongoing notification for
 * it. The notification is keyed by the file's FileID, so files installing at the same time each
 * get their own, and it shows the percent done in both the ticker and the progress bar.
 */
package com.velterio.skynav.ui.downloads;

import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.BitmapFactory;

import com.velterio.skynav.R;
import com.velterio.skynav.Utility;
import com.velterio.skynav.webservices.Downloadable;

import java.util.Locale;

class UnzipProgressNotifier implements Utility.IUnzipProgressHandler {
    final Downloadable downloadable;
    final DownloadRunnable2 owner;

    UnzipProgressNotifier(DownloadRunnable2 downloadRunnable2, Downloadable downloadable2) {
        this.owner = downloadRunnable2;
        this.downloadable = downloadable2;
    }

    @Override
    public void onProgress(int totalUncompressed, int totalProgress) {
        // The percent is totalProgress / totalUncompressed * 100 in float, cut to int, so 512 of
        // 2048 gives 25. With totalUncompressed 0 the float result is NaN (cast to 0) or Infinity
        // (cast to Integer.MAX_VALUE). setOnlyAlertOnce stops the repeated updates from alerting
        // again.
        Notification notice = new android.support.v7.app.NotificationCompat.Builder(this.owner.service).setChannelId("naviator_notification_channel").setLargeIcon(BitmapFactory.decodeResource(this.owner.service.getResources(), R.drawable.icon)).setSmallIcon(android.R.drawable.stat_sys_download).setTicker(String.format(Locale.US, "%s: %d%%", this.downloadable.Title, Integer.valueOf((int) (((float) totalProgress / ((float) totalUncompressed)) * 100.0f)))).setContentTitle("Naviator").setContentText("Installing " + this.downloadable.Title).setProgress(100, (int) (((float) totalProgress / ((float) totalUncompressed)) * 100.0f), false).setWhen(System.currentTimeMillis()).setOngoing(true).setOnlyAlertOnce(true).setPriority(0).build();
        ((NotificationManager) this.owner.service.getSystemService("notification")).notify(this.owner.file.FileID, notice);
    }
}
