/*
 * A Runnable that shows a long toast with the failed file's name and the exception's message,
 * using the owning download's service as the context.
 */
package com.velterio.skynav.ui.downloads;

import android.widget.Toast;

class DownloadErrorDetailToast implements Runnable {
    final DownloadRunnable2 owner;
    final Exception runE;

    DownloadErrorDetailToast(DownloadRunnable2 downloadRunnable2, Exception runException) {
        this.owner = downloadRunnable2;
        this.runE = runException;
    }

    @Override
    public void run() {
        Toast.makeText(this.owner.service, "Error downloading " + this.owner.file.Filename + "\n" + this.runE.getMessage(), 1).show();
    }
}
