/*
 * Handles the confirming button of the start-download prompt. It marks the item as downloading,
 * redraws the list and starts a DownloadRunnable for it.
 */
package com.velterio.skynav.ui.downloads;

import android.content.DialogInterface;
import android.os.Handler;

import com.velterio.skynav.webservices.DownloadInfo;

import java.util.ArrayList;

class StartDownloadListener implements DialogInterface.OnClickListener {
    final DownloadItemClickListener outer;
    final ArrayList items;
    final int position;
    final MyDownloadsActivity2.DownloadInfoListAdapter adapter;

    StartDownloadListener(DownloadItemClickListener outer, ArrayList items, int position, MyDownloadsActivity2.DownloadInfoListAdapter adapter) {
        this.outer = outer;
        this.items = items;
        this.position = position;
        this.adapter = adapter;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        ((DownloadInfo)items.get(position)).IsDownloading = true;
        adapter.notifyDataSetChanged();

        // start the download in a background thread
        new Thread(new DownloadRunnable((DownloadInfo)items.get(position), adapter, position, new Handler())).start();
    }
}
