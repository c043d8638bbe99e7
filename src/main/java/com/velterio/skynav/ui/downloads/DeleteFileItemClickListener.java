/*
 * When an installed file is tapped, asks for confirmation before deleting it. On "Yes" it passes
 * the file, a setting key derived from its name and the list position to
 * DeleteInstalledFileListener.
 */
package com.velterio.skynav.ui.downloads;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

import java.io.File;

class DeleteFileItemClickListener implements AdapterView.OnItemClickListener {
    final InstalledFilesActivity activity;

    DeleteFileItemClickListener(InstalledFilesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View arg1, final int position, long arg3) {

        final File selectedItem = activity.installedFiles.get(position);

        // The key is the file name with ".chart2" and ".db" removed wherever they appear; for
        // example, "sectional.chart2" becomes "sectional".
        final String installTypeSetting = selectedItem.getName()
                .replace(".chart2", "")
                .replace(".db", "");

        new AlertDialog.Builder(activity)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Delete Item?")
                .setMessage(String.format("Do you really want to delete '%s'?", activity.displayName(selectedItem.getName())))
                .setPositiveButton("Yes", new DeleteInstalledFileListener(this, selectedItem, installTypeSetting, position))
                .setNegativeButton("No!", null)
                .show();
    }
}
