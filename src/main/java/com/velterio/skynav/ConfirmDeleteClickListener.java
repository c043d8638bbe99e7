/*
 * Confirm handler for the reset dialog. It shows an indeterminate progress dialog on the parent's
 * activity, then starts a new thread running DeleteFilesRunnable, passing it both this listener
 * and the dialog.
 */
package com.velterio.skynav;

import android.app.ProgressDialog;
import android.content.DialogInterface;

class ConfirmDeleteClickListener implements DialogInterface.OnClickListener {

    final MasterResetClickListener parent;

    ConfirmDeleteClickListener(MasterResetClickListener parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        ProgressDialog dialog = ProgressDialog.show(parent.activity, "Please Wait", "Deleting files...", true);
        new Thread(new DeleteFilesRunnable(this, dialog)).start();
    }
}
