/*
 * Worker-thread step of the reset. It empties the external and internal data directories, then
 * posts a RestartAfterDeleteRunnable to the UI thread of the activity reached through
 * parent.parent.
 */
package com.velterio.skynav;

import android.app.ProgressDialog;

class DeleteFilesRunnable implements Runnable {

    final ConfirmDeleteClickListener parent;
    final ProgressDialog dialog;

    DeleteFilesRunnable(ConfirmDeleteClickListener parent, ProgressDialog dialog) {
        this.parent = parent;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        Utility.deleteDirContents(Application.getInstance().externalDir);
        Utility.deleteDirContents(Application.getInstance().dataDir);

        // Posting, rather than calling directly, keeps the dialog and activity calls on the UI
        // thread.
        parent.parent.activity.runOnUiThread(new RestartAfterDeleteRunnable(this));
    }

}
