/*
 * Moves the chart, procedure, terrain and map cache folders from the cache root to another storage
 * root, posting a progress message to the UI thread before each step. It first compares the total
 * size of the four folders with the free space at the destination, and if they do not fit it shows
 * a message and stops. Each folder is copied and then has its source contents deleted inside its
 * own try block, so one failure does not stop the later steps. Finally it dismisses the progress
 * dialog and posts the storage location update.
 */
package com.velterio.skynav;

import android.app.ProgressDialog;
import android.os.StatFs;

import java.io.File;

class StorageCleanupTask implements Runnable {
    final SelectStorageDriveActivity selectActivity;
    final ProgressDialog progressDialog;
    final String storageRoot;
    final String cacheRoot;

    StorageCleanupTask(SelectStorageDriveActivity activity, ProgressDialog dialog, String root, String folder) {
        selectActivity = activity;
        progressDialog = dialog;
        storageRoot = root;
        cacheRoot = folder;
    }

    @Override
    public void run() {
        selectActivity.runOnUiThread(new DiskSpaceMessageRunnable(this));

        // Check if we have enough space to migrate the current files...
        try {
            StatFs statFs = new StatFs(storageRoot);
            // Both factors are widened to long before multiplying. For example, 4096-byte blocks
            // times 1,000,000 free blocks is 4,096,000,000, which is beyond the int range.
            long availableBytesToWrite = ((long)statFs.getBlockSize()) * ((long)statFs.getAvailableBlocks());
            long currentCacheSize =
                    selectActivity.getDirectorySize(new File(cacheRoot + "/charts")) +
                            selectActivity.getDirectorySize(new File(cacheRoot + "/dtpp")) +
                            selectActivity.getDirectorySize(new File(cacheRoot + "/terrain")) +
                            selectActivity.getDirectorySize(new File(cacheRoot + "/.cache2"));
            // Equal sizes also count as not fitting; the dialog is dismissed and no folder is
            // touched.
            if (currentCacheSize >= availableBytesToWrite) {
                selectActivity.runOnUiThread(new ShowInsufficientSpaceTask(this, currentCacheSize, availableBytesToWrite));

                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return;
            }
        } catch (Exception e) {
            // If the space check itself throws, the move goes ahead without it.
            e.printStackTrace();
        }

        // Move the charts folder
        selectActivity.runOnUiThread(new ChartFilesMessageUpdater(this));
        try {
            File internalChartsFolder = new File(cacheRoot + "/charts");
            File externalChartsFolder = new File(storageRoot + "/charts");
            selectActivity.copyDirectory(internalChartsFolder, externalChartsFolder);
            // Deletion follows the copy inside the same try, so a copy that throws leaves the
            // source files in place.
            Utility.deleteDirContents(internalChartsFolder);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Move the procedure charts folder
        selectActivity.runOnUiThread(new ApproachPlatesMessageUpdater(this));
        try {
            File internalDtppFolder = new File(cacheRoot + "/dtpp");
            File externalDtppFolder = new File(storageRoot + "/dtpp");
            selectActivity.copyDirectory(internalDtppFolder, externalDtppFolder);
            Utility.deleteDirContents(internalDtppFolder);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Move the terrain folder
        selectActivity.runOnUiThread(new TerrainMoveProgressUpdater(this));
        try {
            File internalTerrainFolder = new File(cacheRoot + "/terrain");
            File externalTerrainFolder = new File(storageRoot + "/terrain");
            selectActivity.copyDirectory(internalTerrainFolder, externalTerrainFolder);
            Utility.deleteDirContents(internalTerrainFolder);
            // The .terraincache folder is only cleared, not copied.
            Utility.deleteDirContents(new File(cacheRoot + "/.terraincache"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Move the cache file
        selectActivity.runOnUiThread(new BaseMapMoveProgressUpdater(this));
        try {
            File internalCacheFile = new File(cacheRoot + "/.cache2");
            File externalCacheFile = new File(storageRoot + "/.cache2");
            selectActivity.copyDirectory(internalCacheFile, externalCacheFile);
            Utility.deleteDirContents(internalCacheFile);
            Utility.deleteDirContents(new File(cacheRoot + "/.cache2"));
        } catch(Exception e) {
            e.printStackTrace();
        }

        // Close the progress dialog
        try {
            progressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The location update is posted only after every move step has run, whether or not each
        // step succeeded.
        selectActivity.runOnUiThread(new StorageLocationUpdater(this));
    }
}
