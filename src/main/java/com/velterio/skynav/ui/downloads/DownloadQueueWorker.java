/*
 * Background loop of the download service. It holds a partial wake lock, posts the initial
 * progress notification and fetches the auto-update products. It queues each unexpired,
 * not-yet-installed file of the selected products that have an update. It then moves files from
 * pendingQueue into worker threads until DownloadService.running turns false. pendingQueue and
 * activeDownloads are shared with the download threads, so both are locked while a file moves
 * between them.
 */
package com.velterio.skynav.ui.downloads;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import com.velterio.skynav.DownloadComponent;
import com.velterio.skynav.data.DownloadableData;
import com.velterio.skynav.webservices.Downloadable;
import com.velterio.skynav.webservices.DownloadableFile;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class DownloadQueueWorker implements Runnable {
    final DownloadService service;

    DownloadQueueWorker(DownloadService downloadService) {
        this.service = downloadService;
    }

    @Override
    public void run() {
        PowerManager pMgr = (PowerManager)service.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = pMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,"dlsvc");
        // Acquired with no timeout and released only after the loop below exits, so the CPU stays
        // awake for the whole session.
        wakeLock.acquire();
        Log.e("SkyNav", "Wakelock acquired");

        DownloadComponent downloadComponent = new DownloadComponent();
        DownloadableData downloadableData = DownloadableData.getInstance();
        List<Downloadable> downloadables = new ArrayList<Downloadable>();
        this.service.handler.post(new ForegroundNotificationPoster(this));


        // If fetching products fails, the list stays empty and nothing is queued; the service then
        // finishes as it does after the last download.
        try
        {
            downloadables = downloadComponent.getAutoUpdateProducts();
        }
        catch (Exception e)
        {
            Log.e("SkyNav", "Thread error: " + e.toString());
            e.printStackTrace();
        }



        Date currentDate = new Date(System.currentTimeMillis());
        // totalBytes is reset, then summed over the FileSize of each queued file; files of 10 MB
        // and 5 MB give 15 MB.
        this.service.totalBytes = 0;
        for (Downloadable downloadable : downloadables) {
            // A null selectedIds means no filter, so every product is considered; otherwise only
            // products whose DownloadableID is in the set are considered.
            if (!(this.service.selectedIds == null || this.service.selectedIds.contains(downloadable.DownloadableID))) {
                continue;
            }
            if (downloadableData.isUpdateAvailable(downloadable)) {
                for (DownloadableFile file : downloadable.Files) {
                    // A file is skipped when its EndDate is at or before now, or when it is
                    // already installed.
                    if ((file.EndDate == null || file.EndDate.compareTo(currentDate) > 0) && !downloadableData.isFileInstalled(file.FileID)) {
                        Log.i("SkyNav", "Adding " + downloadable.Title + " to the download queue.");
                        this.service.pendingQueue.add(file);
                        this.service.totalBytes += file.FileSize;
                    }
                }
            }
        }

        Log.i("SkyNav", "Total bytes: " + service.totalBytes);

        if (this.service.pendingQueue.isEmpty()) {
            // With nothing queued, the completion notifier is posted at once; it acts only if
            // activeDownloads is empty as well.
            this.service.handler.post(new DownloadCompletionNotifier(this.service));
        }

        // Keeps at most three downloads running at a time
        while (DownloadService.running) {
            synchronized (this.service.activeDownloads) {
                synchronized (this.service.pendingQueue) {
                    // At most one new download starts per pass and each pass sleeps one second, so
                    // filling three free slots takes up to three seconds.
                    if (this.service.activeDownloads.size() < 3) {
                        DownloadableFile downloadableFile = (DownloadableFile) this.service.pendingQueue.poll();
                        if (downloadableFile != null) {
                            this.service.activeDownloads.add(downloadableFile);
                            Thread runnable = new Thread(new DownloadRunnable2(this.service, downloadableFile));
                            runnable.setPriority(1);
                            runnable.start();
                        }
                    }
                }
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        wakeLock.release();
        Log.e("SkyNav", "Wakelock released");
    }
}
