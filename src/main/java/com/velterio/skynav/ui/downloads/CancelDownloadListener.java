/*
 * Handles the Yes button of the cancel-download prompt. It clears the tapped item's downloading
 * flag and byte count, then asks the list adapter to redraw.
 */
package com.velterio.skynav.ui.downloads;

import android.content.DialogInterface;

import com.velterio.skynav.webservices.DownloadInfo;

import java.util.ArrayList;

//  Positive response in cancel download dialog.

class CancelDownloadListener implements DialogInterface.OnClickListener {
    final DownloadItemClickListener outer;
    final ArrayList items;
    /**
     * Index into items captured when the prompt opened. The item must still be at this index when
     * Yes is pressed.
     */
    final int position;
    final MyDownloadsActivity2.DownloadInfoListAdapter adapter;

    CancelDownloadListener(DownloadItemClickListener outer, ArrayList items, int position, MyDownloadsActivity2.DownloadInfoListAdapter adapter) {
        this.outer = outer;
        this.items = items;
        this.position = position;
        this.adapter = adapter;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        ((DownloadInfo)items.get(position)).IsDownloading = false;
        ((DownloadInfo)items.get(position)).bytesDownloaded = 0;
        adapter.notifyDataSetChanged();
    }
}
