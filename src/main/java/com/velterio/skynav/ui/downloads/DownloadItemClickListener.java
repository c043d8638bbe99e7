/*
 * Decides what a tap on a download row does. It matches the tapped view against the activity's
 * four lists to pick the item list and adapter. Items being installed are ignored, downloading
 * items get a cancel prompt, uninstalled items get a download prompt after a free-space check, and
 * installed items get a delete prompt. Each prompt's confirming button gets a listener built from
 * the same items, position and adapter.
 */
package com.velterio.skynav.ui.downloads;

import android.app.AlertDialog;
import android.os.Environment;
import android.os.StatFs;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.velterio.skynav.DownloadComponent;
import com.velterio.skynav.R;
import com.velterio.skynav.webservices.DownloadInfo;

import java.util.ArrayList;

//  Create handlers for download item clicks.

class DownloadItemClickListener implements AdapterView.OnItemClickListener {
    /**
     * Supplies the four list views and item lists compared on each tap, and serves as the dialog
     * and toast context.
     */
    final MyDownloadsActivity2 activity;

    DownloadItemClickListener(MyDownloadsActivity2 activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        DownloadComponent component = new DownloadComponent();

        final ArrayList items;
        final MyDownloadsActivity2.DownloadInfoListAdapter adapter;
        // The tapped AdapterView is compared by identity with each list, so the chosen items and
        // adapter come from the same section.
        if (parent == activity.sectionalList) {
            items = activity.sectionalDownloads;
            adapter = (MyDownloadsActivity2.DownloadInfoListAdapter)activity.sectionalList.getAdapter();
        } else if (parent == activity.tacList) {
            items = activity.tacDownloads;
            adapter = (MyDownloadsActivity2.DownloadInfoListAdapter)activity.tacList.getAdapter();
        } else if (parent == activity.ifrList) {
            items = activity.ifrDownloads;
            adapter = (MyDownloadsActivity2.DownloadInfoListAdapter)activity.ifrList.getAdapter();
        } else if (parent == activity.dbList) {
            items = activity.dbDownloads;
            adapter = (MyDownloadsActivity2.DownloadInfoListAdapter)activity.dbList.getAdapter();
        } else {
            items = null;
            adapter = null;
        }

        // if already installing, don't do anything
        if (((DownloadInfo)items.get(position)).IsInstalling)
            return;

        // prompt the user on what they want to do
        if (!component.isInstalled((DownloadInfo)items.get(position))) {
            // if already downloading, prompt to cancel download
            if (((DownloadInfo)items.get(position)).IsDownloading) {
                new AlertDialog.Builder(activity)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle("Cancel Download?")
                        .setMessage("Do you really want to cancel the download?")
                        .setPositiveButton("Yes", new CancelDownloadListener(this, items, position, adapter))
                        .setNegativeButton("No!", null)
                        .show();
            } else {
                // Free space on external storage is available blocks times block size; the cast to
                // double comes first, so the product is computed in double rather than int.
                StatFs stats = new StatFs(Environment.getExternalStorageDirectory().getPath());
                double bytesFree = (double)stats.getAvailableBlocks() * stats.getBlockSize();
                // Space needed is the file size plus a 5 MB margin of 5,242,880 bytes. A
                // 20,000,000-byte file needs 25,242,880 bytes free; with less, a toast is shown
                // and no prompt opens.
                double bytesNeeded = 5 * 1024 * 1024 + ((DownloadInfo)items.get(position)).FileSize;
                if (bytesFree < bytesNeeded) {
                    Toast.makeText(activity, "The SD card is full", Toast.LENGTH_LONG).show();
                    return;
                }

                // prompt to start download
                String message = "Do you want to download '" + ((DownloadInfo) items.get(position)).ProductName + "'?";
                // Type 8 replaces the message with the tfr_warning text and relabels the button I
                // Understand; type 7 swaps only the message for dtpp_info and keeps Yes.
                String okText = "Yes";

                if (((DownloadInfo) items.get(position)).ProductTypeID == 8) {
                    message = activity.getString(R.string.tfr_warning);
                    okText = "I Understand";
                } else if (((DownloadInfo) items.get(position)).ProductTypeID == 7) {
                    message = activity.getString(R.string.dtpp_info);
                }

                // show does not block, so the two resets below run as soon as the prompt appears,
                // whichever button the user later presses.
                new AlertDialog.Builder(activity)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle("Start Download?")
                        .setMessage(message)
                        .setPositiveButton(okText, new StartDownloadListener(this, items, position, adapter))
                        .setNegativeButton("Cancel", null)
                        .show();

                ((DownloadInfo)items.get(position)).bytesDownloaded = 0;
                ((DownloadInfo)items.get(position)).installProgress = 0;
            }
        } else {
            // prompt to delete the file
            new AlertDialog.Builder(activity)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("Delete Item?")
                    .setMessage("Do you really want to delete " + ((DownloadInfo)items.get(position)).Title + "?")
                    .setPositiveButton("Yes", new DeleteItemListener(this, items, position, adapter))
                    .setNegativeButton("No!", null)
                    .show();
        }
    }
}
