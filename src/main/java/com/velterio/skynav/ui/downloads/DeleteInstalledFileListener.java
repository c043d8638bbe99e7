/*
 * Handles the confirm button of a delete dialog for an installed data file. It shows a toast with
 * the file's display name, then deletes a companion file chosen by the file's extension, then
 * deletes the file itself. Finally it drops the row at the stored position and refreshes the
 * installed-files list adapter.
 */
package com.velterio.skynav.ui.downloads;

import android.content.DialogInterface;
import android.widget.Toast;

import com.velterio.skynav.Application;

import java.io.File;

class DeleteInstalledFileListener implements DialogInterface.OnClickListener {
    final DeleteFileItemClickListener activity;
    final File file;
    final String fileName;
    /**
     * Index into the activity's installedFiles list, captured when the dialog was built; it must
     * still point at this file's row when the dialog is confirmed, or another row is removed.
     */
    final int position;

    DeleteInstalledFileListener(DeleteFileItemClickListener deleteFileItemClickListener, File itemFile, String runFileName, int runPosition) {
        this.activity = deleteFileItemClickListener;
        this.file = itemFile;
        this.fileName = runFileName;
        this.position = runPosition;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Toast.makeText(this.activity.activity, "Deleted '" + this.activity.activity.displayName(this.file.getName()) + "'", 0).show();
        File deleteFile;
        if (this.file.getName().endsWith(".chart")) {
            // For a .chart file with fileName "x", the companion is <dataDir>/charts/x.bounds.
            // The capacity argument only presizes the builder.
            deleteFile = new File(new StringBuilder(String.valueOf(Application.getInstance().dataDir).length() + 15).append(Application.getInstance().dataDir).append("/charts/").toString(), String.valueOf(this.fileName) + ".bounds");
            deleteFile.delete();
        } else if (this.file.getName().endsWith(".db")) {
            // For a .db file the companion is <externalDir>/<fileName>.db.dat.
            deleteFile = new File(Application.getInstance().externalDir, this.fileName + ".db.dat");
            deleteFile.delete();
        }
        // A file ending in neither .chart nor .db has no companion, so only this delete runs for
        // it.
        this.file.delete();
        this.activity.activity.installedFiles.remove(this.position);
        ((InstalledFilesActivity.FileListAdapter) this.activity.activity.getListView().getAdapter()).notifyDataSetChanged();
    }
}
