/*
 * Marks a failed download in the list. It clears IsDownloading on the DownloadInfo at the owner's
 * stored position and refreshes the adapter so the row redraws. It then shows a long toast with
 * the exception message in the application context.
 */
package com.velterio.skynav.ui.downloads;

import android.widget.Toast;

import com.velterio.skynav.Application;
import com.velterio.skynav.webservices.DownloadInfo;

class DownloadFailureUpdate implements Runnable {
    final Exception exception;
    final DownloadRunnable owner;

    DownloadFailureUpdate(DownloadRunnable downloadRunnable, Exception runException) {
        this.owner = downloadRunnable;
        this.exception = runException;
    }

    @Override
    public void run() {
        ((DownloadInfo) this.owner.adapter.getItem(this.owner.position)).IsDownloading = false;
        this.owner.adapter.notifyDataSetChanged();
        Toast.makeText(Application.getInstance().getApplicationContext(), "Error:" + this.exception.getMessage(), 1).show();
    }
}
