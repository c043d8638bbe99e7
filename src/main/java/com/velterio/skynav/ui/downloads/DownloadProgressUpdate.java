/*
 * Writes the given install progress into the DownloadInfo at the owner's position, then notifies
 * the adapter so that row redraws with the new value.
 */
package com.velterio.skynav.ui.downloads;

import com.velterio.skynav.webservices.DownloadInfo;

class DownloadProgressUpdate implements Runnable {
    final DownloadRunnable owner;
    final int progress;

    DownloadProgressUpdate(DownloadRunnable downloadRunnable, int runProgress) {
        this.owner = downloadRunnable;
        this.progress = runProgress;
    }

    @Override
    public void run() {
        ((DownloadInfo) this.owner.adapter.getItem(this.owner.position)).installProgress = this.progress;
        this.owner.adapter.notifyDataSetChanged();
    }
}
