/*
 * A Runnable that shows a short "Error downloading" toast with the owner's file name, using the
 * service as the context.
 */
package com.velterio.skynav.ui.downloads;

import android.widget.Toast;

class DownloadErrorToast implements Runnable {
    final DownloadRunnable2 owner;

    DownloadErrorToast(DownloadRunnable2 downloadRunnable2) {
        this.owner = downloadRunnable2;
    }

    @Override
    public void run() {
        Toast.makeText(this.owner.service, "Error downloading " + this.owner.file.Filename, 0).show();
    }
}
