/*
 * Empties three cache folders under the app data directory on a worker thread. It then hands
 * itself to a DismissDialogTask posted to the UI thread, since the held dialog can only be touched
 * there.
 */
package com.velterio.skynav;

import android.app.Activity;
import android.app.ProgressDialog;

import java.io.File;

final class CacheClearRunnable implements Runnable {

    final Activity activity;
    final ProgressDialog dialog;

    CacheClearRunnable(Activity activity, ProgressDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        Utility.deleteDirContents(new File(Application.getInstance().dataDir + "/.cache/"));
        Utility.deleteDirContents(new File(Application.getInstance().dataDir + "/.cache2/"));
        Utility.deleteDirContents(new File(Application.getInstance().dataDir + "/.terraincache/"));

        activity.runOnUiThread(new DismissDialogTask(this));
    }

}
