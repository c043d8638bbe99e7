/*
 * Downloads one file on a worker thread for DownloadService and installs it. run looks up the URL,
 * then downloadFile streams the response into a .temp file, renames it into place, records it with
 * DownloadableData and runs per-type steps such as unpacking or clearing caches. Progress goes to
 * service.reportProgress as byte deltas, and most paths end with service.reportFinished so the
 * service drops the file from its active list. The service's running flag is checked before,
 * during and after the transfer to stop early.
 */
package com.velterio.skynav.ui.downloads;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import com.velterio.skynav.Application;
import com.velterio.skynav.DownloadComponent;
import com.velterio.skynav.R;
import com.velterio.skynav.Utility;
import com.velterio.skynav.data.DownloadableData;
import com.velterio.skynav.webservices.Downloadable;
import com.velterio.skynav.webservices.DownloadableFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadRunnable2 implements Runnable {
    /**
     * Used for the URL lookup in run and for the Downloadable lookup after the transfer.
     */
    private DownloadComponent component = new DownloadComponent();
    DownloadableFile file;
    DownloadService service;

    public DownloadRunnable2(DownloadService service, DownloadableFile file) {
        this.service = service;
        this.file = file;
    }

    /**
     * Posts or replaces a terrain-install notification keyed by the file's id, not the service's
     * id, so it can be cancelled by that same id; progress is out of 100.
     */
    private void showInstallNotification(int fileId, int progress, String title) {
        // Tapping the notification opens UpdateNotificationActivity.
        PendingIntent emptyIntent = PendingIntent.getActivity(service, 0, new Intent(service, UpdateNotificationActivity.class), 0);
        Bitmap icon = BitmapFactory.decodeResource(service.getResources(), R.drawable.icon);
        Notification n = new NotificationCompat.Builder(service)
                .setChannelId("naviator_notification_channel")
                .setLargeIcon(icon)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("Installing " + title)
                .setContentTitle("Naviator")
                .setContentText("Installing terrain")
                .setProgress(100, progress, false)
                .setWhen(System.currentTimeMillis())
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(emptyIntent)
                .setPriority(Notification.PRIORITY_DEFAULT)
                .build();

        NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(fileId, n);
    }

    private void downloadFile(String urlStr) {
        Log.i("SkyNav", "Starting download: " + file.Filename);

        // If the service stopped before the transfer began, nothing is fetched and the file's full
        // size is reported as progress in place of the bytes it would have added.
        if (!DownloadService.isServiceRunning()) {
            Log.i("SkyNav", "Canceling download for " + file.Filename);
            service.reportProgress(file.FileSize);
        } else if (!urlStr.equals("")) {
            try {
                URL url = new URL(urlStr);
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                c.setRequestMethod("GET");
                c.setDoOutput(false);
                // Connect and read timeouts are 15 minutes each, 15 × 60 × 1000 = 900,000 ms.
                c.setConnectTimeout(15 * 60 * 1000);
                c.setReadTimeout(15 * 60 * 1000);
                c.connect();

                BufferedInputStream in;
                BufferedOutputStream out;
                File tempFile;
                // Files ending .chart2, .zip, .tpp or .dcs go under the data directory and all
                // others under external storage. The basePath test below repeats this and must
                // stay in step, or the rename would cross roots.
                if (file.InstallLocation.endsWith(".chart2") || file.InstallLocation.endsWith(".zip") ||
                    file.InstallLocation.endsWith(".tpp") || file.InstallLocation.endsWith(".dcs")) {
                    tempFile = new File(Application.getInstance().dataDir, file.InstallLocation + ".temp");
                } else {
                    tempFile = new File(Application.getInstance().externalDir, file.InstallLocation + ".temp");
                }
                // make sure directory exists (may need to make new directories)
                File containingFolder = tempFile.getParentFile();
                // Each directory-creation failure posts a different toast, reports the full file
                // size and finishes the file before returning.
                if (!containingFolder.getParentFile().exists()) {
                    if (!containingFolder.getParentFile().mkdirs()) {
                        service.getHandler().post(new DownloadErrorToast(this));
                        service.reportProgress(file.FileSize);
                        service.reportFinished(file);
                        return;
                    }
                }
                if (!containingFolder.exists()) {
                    if (!containingFolder.mkdirs()) {
                        service.getHandler().post(new DownloadFailedToast(this));
                        service.reportProgress(file.FileSize);
                        service.reportFinished(file);
                        return;
                    }
                }
                // A leftover .temp from an earlier attempt is removed first, because createNewFile
                // returns false when the file already exists.
                if (tempFile.exists()) {
                    tempFile.delete();
                }
                // now create the file
                if (!tempFile.createNewFile()) {
                    service.getHandler().post(new DownloadFileErrorToast(this));
                    service.reportProgress(file.FileSize);
                    service.reportFinished(file);
                    return;
                }

                // The temp file is opened in overwrite mode; the network stream gets a 32 KB
                // buffer, while reads go through an 8 KB array.
                out = new BufferedOutputStream(new FileOutputStream(tempFile, false));
                in = new BufferedInputStream(c.getInputStream(), 32 * 1024);
                byte[] buffer = new byte[8192];
                int len = 0;
                int totalDownloaded = 0;
                long lastReportTime = System.currentTimeMillis();
                // The loop ends at end of stream or as soon as the service stops running,
                // whichever comes first.
                while (DownloadService.isServiceRunning() && (len = in.read(buffer, 0, 8192)) > 0) {
                    out.write(buffer, 0, len);
                    totalDownloaded += len;
                    // At most one report every two seconds. totalDownloaded holds only the bytes
                    // since the last report and is then reset, so the service can add it to its
                    // own total. For example, reads of 8192, 8192 and 4000 bytes within one window
                    // report 20,384.
                    if (lastReportTime + 2000 < System.currentTimeMillis()) {
                        // progress is reported as the bytes read since the last report
                        service.reportProgress(totalDownloaded);
                        lastReportTime = System.currentTimeMillis();
                        totalDownloaded = 0;
                    }
                }

                out.close();
                in.close();

                c.disconnect();

                // A stop during the transfer discards the partial temp file and leaves the method
                // here.
                if (!DownloadService.isServiceRunning()) {
                    Log.i("SkyNav", "Canceling download for " + file.Filename);
                    tempFile.delete();
                    return;
                }

                // The Downloadable record supplies the product type and id that pick the
                // post-install steps below.
                Downloadable download = component.getDownloadable(file.DownloadableID);

                // check if we are installing a TFR db, in which case we want to delete the old file
                if (download.ProductTypeID == 8) {
                    File tfrFile = new File(Application.getInstance().externalDir + "/tfrs.db");
                    if (tfrFile.exists()) {
                        tfrFile.delete();
                    }
                }

                // attempt to move the temp file to the actual file
                File basePath = null;
                if (file.InstallLocation.endsWith(".chart2") || file.InstallLocation.endsWith(".zip") ||
                    file.InstallLocation.endsWith(".tpp") || file.InstallLocation.endsWith(".dcs")) {
                    basePath = Application.getInstance().dataDir;
                } else {
                    basePath = Application.getInstance().externalDir;
                }
                File newFile = new File(basePath, file.InstallLocation);

                // renameTo signals failure by returning false rather than throwing. On failure a
                // notice is posted and the file is finished with no further progress report.
                if (!tempFile.renameTo(newFile)) {
                    service.getHandler().post(new DownloadErrorNotice(this));
                    service.reportFinished(file);
                    return;
                }

                // download successful!
                DownloadableData.getInstance().addRecord(download, file);

                // DTPP packages are unpacked and the archive removed
                if (download.ProductTypeID == 13) {
                    File zippedDtppPath = new File(Application.getInstance().dataDir, file.InstallLocation);
                    Utility.unpackDTPPFile(service, zippedDtppPath);
                    zippedDtppPath.delete();
                }
                else if (download.ProductTypeID == 17) {
                    // Type 17 follows the same unpack-then-delete pattern through unpackDCSFile.
                    File zippedDcsPath = new File(Application.getInstance().dataDir, file.InstallLocation);
                    Utility.unpackDCSFile(service, zippedDcsPath);
                    zippedDcsPath.delete();
                }
                // downloadable 62 requires the tile caches to be cleared
                else if (download.DownloadableID == 62) {
                    Utility.deleteDirContents(new File(Application.getInstance().dataDir + "/.cache"));
                    Utility.deleteDirContents(new File(Application.getInstance().dataDir + "/.terraincache"));
                }
                // terrain files need to be unzipped and the zip file deleted
                else if (download.ProductTypeID == 10) {
                    // first, remove interpolated terrain tiles
                    File terrainPath = new File(Application.getInstance().dataDir + "/terrain/");
                    Utility.deleteInterpolatedTerrainTiles(terrainPath);

                    // now unpack the downloaded terrain file
                    File zippedTerrainPath = new File(Application.getInstance().dataDir, file.InstallLocation);
                    // The install notification starts at 0%, and UnzipProgressNotifier receives
                    // unzip progress for this download. The notification is cancelled by the file
                    // id only after installTerrain returns on this worker thread.
                    showInstallNotification(file.FileID, 0, download.Title);
                    Utility.installTerrain(zippedTerrainPath, new UnzipProgressNotifier(this, download));
                    zippedTerrainPath.delete();

                    // clear the terrain install notification
                    NotificationManager notificationManager = (NotificationManager)service.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(file.FileID);
                }
            } catch (Exception e) {
                // Any exception here is logged and toasted through the service handler, then falls
                // through to reportFinished below; the unread bytes are not reported as progress.
                Log.e("SkyNav", "Error downloading file: " + e.toString());
                e.printStackTrace();

                // report the failure on the service's handler
                service.getHandler().post(new DownloadErrorDetailToast(this, e));
            }
        } else {
            Log.e("SkyNav", "File download failed for " + file.Filename);
            service.reportProgress(file.FileSize);
        }

        // notify the service that we've completed this file
        service.reportFinished(file);
    }

    @Override
    public void run() {
        String urlStr = "";

        try {
            // get the download URL
            urlStr = component.getDownloadUrl(file.FileID);
        } catch (Exception e) {
            Log.e("SkyNav", e.toString());
            e.printStackTrace();
        }

        // When getDownloadUrl threw or gave no URL, the file's full size is reported and the file
        // is finished without a download attempt.
        if (!urlStr.equals("")) {
            downloadFile(urlStr);
        } else {
            Log.e("SkyNav", "Error getting download URL for " + file.Filename);
            service.reportProgress(file.FileSize);
            service.reportFinished(file);
        }
    }
}
