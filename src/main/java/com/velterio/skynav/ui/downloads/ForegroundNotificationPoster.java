/*
 * Posts the service's progress notification at 0 under id 17, the same id
 * DownloadCompletionNotifier cancels once everything finishes.
 */
package com.velterio.skynav.ui.downloads;

import android.app.NotificationManager;

class ForegroundNotificationPoster implements Runnable {
    final DownloadQueueWorker downloadTask;

    ForegroundNotificationPoster(DownloadQueueWorker downloadQueueWorker) {
        this.downloadTask = downloadQueueWorker;
    }

    @Override
    public void run() {
        ((NotificationManager) this.downloadTask.service.getSystemService("notification")).notify(17, this.downloadTask.service.buildProgressNotification(0));
    }
}
