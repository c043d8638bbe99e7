/*
 * Runs one product download off the UI thread. Type 8 goes straight to a fixed service URL. Every
 * other type first triggers a server job, then polls it once a second until it is ready, fails or
 * is stopped. downloadFile streams the result into a ".temp" file under externalDir, deletes the
 * old database for the product type, writes a ".dat" file holding the file ID for types 1, 2, 7
 * and 8, and then renames the temp file into place. Every UI change is posted through the handler
 * as a small runnable. The IsDownloading field on the shared DownloadInfo acts as a stop signal
 * for both polling and streaming.
 */
package com.velterio.skynav.ui.downloads;

import android.os.Handler;
import android.util.Log;

import com.velterio.skynav.Application;
import com.velterio.skynav.DownloadComponent;
import com.velterio.skynav.Utility;
import com.velterio.skynav.webservices.DownloadInfo;
import com.velterio.skynav.webservices.DownloadStatus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadRunnable implements Runnable, IInstallProgressCallback {

    private DownloadInfo downloadInfo;
    private DownloadComponent component = null;
    private Handler handler = null;
    MyDownloadsActivity2.DownloadInfoListAdapter adapter;

    int position;

    // Keep the item and create the component used to talk to the download service
    public DownloadRunnable(DownloadInfo item, MyDownloadsActivity2.DownloadInfoListAdapter adapter, int position, Handler handler) {
        downloadInfo = item;
        this.adapter = adapter;
        this.position = position;
        this.handler = handler;
        component = new DownloadComponent();
    }

    /**
     * Resolves both paths canonically and walks up from the target's parent directory. It throws
     * unless baseDir is an ancestor. For example, "charts/a.db" passes, while "../a.db", or a
     * location that resolves to baseDir itself, walks up to null and throws.
     */
    private static void checkInstallLocation(String baseDir, String location) throws IOException {
        File base = new File(baseDir).getCanonicalFile();
        File parent = new File(base, location).getCanonicalFile().getParentFile();
        while (parent != null && !parent.equals(base))
            parent = parent.getParentFile();
        if (parent == null)
            throw new IOException("Invalid install location: " + location);
    }

    private void downloadFile(DownloadStatus status) {

        // Attempt to download the file
        if (status == null)
            return;

        try {

            // The location is checked before any connection is made or any file is created.
            checkInstallLocation(String.valueOf(Application.getInstance().externalDir), downloadInfo.InstallLocation);

            //open connection
            HttpURLConnection c = (HttpURLConnection) new URL(status.DownloadUrl).openConnection();
            c.setRequestMethod("GET");
            c.setDoOutput(true);
            c.connect();

            //create a temp file
            File downloadFile = new File(Application.getInstance().externalDir, downloadInfo.InstallLocation + ".temp");
            downloadFile.getParentFile().getParentFile().mkdirs();
            downloadFile.getParentFile().mkdirs();

            // A leftover temp file from an earlier attempt is removed before writing.
            if (downloadFile.exists())
                downloadFile.delete();

            //create a new file, specifying the path, and the filename which we want to save the file as.
            FileOutputStream outputStream = new FileOutputStream(downloadFile, false);

            InputStream inputStream = c.getInputStream();
            // getContentLength returns -1 when the server does not send a length, which triggers
            // the fallback below.
            int totalSize = c.getContentLength();

            // Fall back to the size from the download info when no content length is given
            if (totalSize <= 0)
                totalSize = downloadInfo.FileSize;

            // This spaces about 50 progress updates over the file; for example, 10,000,000 bytes
            // gives an update every 200,000 bytes, and a size under 50 gives 0, so every chunk
            // reports.
            long progressInterval = totalSize / 50;
            int downloadProgress = 0;
            int lastProgress = 0;
            int buffered = 0;
            byte[] buffer = new byte[64 * 1024];

            handler.post(new ResetProgressRunnable(this));

            while ((buffered = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, buffered);
                downloadProgress += buffered;

                // Checked after each chunk. Clearing the flag deletes the partial temp file and
                // returns without posting anything.
                if (!downloadInfo.IsDownloading) {
                    outputStream.close();
                    inputStream.close();
                    downloadFile.delete();
                    return;
                }

                if (downloadProgress > lastProgress + progressInterval) {
                    //report the updated download progress
                    handler.post(new ProgressSetRunnable(this,downloadProgress));
                    lastProgress = downloadProgress;
                }
            }

            //close buffered file
            outputStream.close();
            inputStream.close();

            // If the user is updating their navdata with this new version,
            // delete the old database
            if (downloadInfo.ProductTypeID == 2) {
                File old = new File(Application.getInstance().externalDir + "/navdata.db");
                if (old.exists())
                    old.delete();
            }

            // If the user is updating their base map, delete the old database.
            if (downloadInfo.ProductTypeID == 1) {
                File old = new File(Application.getInstance().externalDir + "/basemap.db");
                if (old.exists())
                    old.delete();
            }

            if (downloadInfo.ProductTypeID == 8) {
                File old = new File(Application.getInstance().externalDir + "/tfrs.db");
                if (old.exists())
                    old.delete();
            }

            // If the user is updating digital terminal procedures, first delete old database and any extracted
            // files from it.
            if (downloadInfo.ProductTypeID == 7) {

                // Delete the database
                File old = new File(Application.getInstance().externalDir + "/dtpp.db");
                if (old.exists())
                    old.delete();

                // Delete the additional DTPP files and their subdirectories (one level deep)
                File dtppPath = new File(Application.getInstance().externalDir + "/dtpp/");
                // Files inside each subdirectory are deleted before the subdirectory itself, since
                // a directory must be empty to be deleted.
                File[] files = dtppPath.listFiles();

                if (files != null)
                    for (File dir : files) {

                        if (dir.isDirectory()) {

                            // If this is a subdirectory, loop through the files
                            for (File file : dir.listFiles())
                                file.delete();
                        }

                        dir.delete();
                    }

                dtppPath.delete();
            }

            // write a metadata file holding the installed file ID
            if (downloadInfo.ProductTypeID == 1 || downloadInfo.ProductTypeID == 2 || downloadInfo.ProductTypeID == 7 || downloadInfo.ProductTypeID == 8) {

                try {
                    File infoFile = new File(Application.getInstance().externalDir, downloadInfo.InstallLocation + ".dat");
                    ObjectOutputStream objectOutputStream = new ObjectOutputStream(new FileOutputStream(infoFile, false));
                    objectOutputStream.writeInt(downloadInfo.FileID);
                    objectOutputStream.close();
                } catch (Exception e) {
                    Log.e("SkyNav", "Error: " + e.getMessage());
                }
            }

            File newFile = new File(Application.getInstance().externalDir, downloadInfo.InstallLocation);
            // The final name appears only after the download and clean-up steps have finished.
            downloadFile.renameTo(newFile);

            handler.post(new DownloadResetRunnable(this));

        } catch (Exception e) {

            // Any failure, including a rejected install location, is logged and reported through
            // the handler.
            Log.e("SkyNav", "Error downloading file: " + e.toString());
            handler.post(new DownloadFailureUpdate(this,e));
        }
    }

    /**
     * On an exception the loop breaks and downloadFile gets the last status, which may be null
     * (downloadFile then does nothing) or not yet ready.
     */
    private void pollDownloadStatus(String downloadJobId) {

        boolean done = false;
        DownloadStatus status = null;

        while (!done) {

            try {

                status = component.queryDownloadJobStatus(downloadJobId);

                // A null status is retried at once, without the one-second sleep.
                if (status == null) continue;

                done = status.IsReady;

                if (!done) {
                    if (status.IsError) {
                        handler.post(new DownloadItemErrorRunnable(this));
                        return;
                    } else {
                        //sleep for 1 second between status polls
                        Thread.sleep(1000);

                        // Clearing IsDownloading from the UI ends polling with no further posts.
                        if (!downloadInfo.IsDownloading) {
                            return;
                        }
                    }
                }
            } catch (Exception e) {
                break;
            }
        }

        //download the file specified in the status
        downloadFile(status);
    }

    @Override
    public void reportProgress(int Progress) {
        // Progress callbacks may come from a worker thread, so the update is posted through the
        // handler.
        handler.post(new DownloadProgressUpdate(this,Progress));
    }

    @Override
    public void run() {

        String downloadJobId = "";
        Application instance = Application.getInstance();

        // TFR files skip the job and polling steps; a ready status is built from the service URL
        // and the file ID.
        if (downloadInfo.ProductTypeID == 8) {

            DownloadStatus status = new DownloadStatus();
            status.DownloadUrl = Application.getInstance().serviceUrl + "/download.ashx?type=tfr&id=" + downloadInfo.FileID;
            status.IsReady = true;
            status.IsError = false;

            downloadFile(status);

        } else {

            try {
                // The device is identified by the MD5 of the IMEI concatenated with the unique ID.
                downloadJobId = component.triggerDownload(
                        instance.uid,
                        instance.password,
                        "null",
                        Utility.md5(instance.getImei() + instance.getUniqueId()),
                        downloadInfo);
            } catch (Exception e) {
                Log.e("SkyNav", e.toString());
                // An empty ID makes the branch below post the initialization error toast.
                downloadJobId = "";
            }

            if (downloadJobId.compareTo("") != 0) {

                // update the states
                downloadInfo.IsDownloading = true;
                downloadInfo.bytesDownloaded = 0;

                //begin to poll the download status
                pollDownloadStatus(downloadJobId);
            } else {
                handler.post(new InitErrorToastRunnable(this));
            }
        }
    }
}
