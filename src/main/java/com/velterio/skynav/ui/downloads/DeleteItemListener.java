/*
 * Handles the Yes button of the delete prompt. It shows a toast naming the product, deletes the
 * item's install path under both the external and the data directory, deletes a companion file
 * chosen by extension, and asks the adapter to redraw.
 */
package com.velterio.skynav.ui.downloads;

import android.content.DialogInterface;
import android.widget.Toast;

import com.velterio.skynav.Application;
import com.velterio.skynav.webservices.DownloadInfo;

import java.io.File;
import java.util.ArrayList;

//  Positive response in download file deletion dialog.

class DeleteItemListener implements DialogInterface.OnClickListener {
    final DownloadItemClickListener outer;
    final ArrayList items;
    final int position;
    final MyDownloadsActivity2.DownloadInfoListAdapter adapter;

    DeleteItemListener(DownloadItemClickListener outer, ArrayList items, int position, MyDownloadsActivity2.DownloadInfoListAdapter adapter) {
        this.outer = outer;
        this.items = items;
        this.position = position;
        this.adapter = adapter;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        Toast.makeText(outer.activity, "Deleted " + ((DownloadInfo) items.get(position)).ProductName, Toast.LENGTH_SHORT).show();

        // The same relative InstallLocation is tried under both roots, because the item may sit in
        // either; File.delete just returns false where nothing exists.
        new File(Application.getInstance().externalDir, ((DownloadInfo) items.get(position)).InstallLocation).delete();
        new File(Application.getInstance().dataDir, ((DownloadInfo) items.get(position)).InstallLocation).delete();

        // Example: for maps/a.chart the data-directory file maps/a.bounds is removed; for x.db the
        // external-directory file x.db.dat is removed; any other extension has no companion.
        if (((DownloadInfo) items.get(position)).InstallLocation.endsWith(".chart")) {
            File boundsFile = new File(Application.getInstance().dataDir, ((DownloadInfo) items.get(position)).InstallLocation.replace(".chart", ".bounds"));
            boundsFile.delete();
        } else if (((DownloadInfo) items.get(position)).InstallLocation.endsWith(".db")) {
           File databaseVersionInfoFile = new File(Application.getInstance().externalDir, ((DownloadInfo) items.get(position)).InstallLocation + ".dat");
           databaseVersionInfoFile.delete();
        }
        adapter.notifyDataSetChanged();
    }
}
