/*
 * When the NearestNDBActivity progress dialog is cancelled, this stops the navaid load task and
 * closes the activity.
 */
package com.velterio.skynav.ui.map;

import android.content.DialogInterface;

class NearestNDBCancelListener implements DialogInterface.OnCancelListener {
    final NearestNDBActivity activity;
    final NearestNDBActivity.NavaidLoadTask task;
    NearestNDBCancelListener(NearestNDBActivity activity, NearestNDBActivity.NavaidLoadTask task){
        this.activity = activity;
        this.task = task;
    }
    @Override
    public void onCancel(DialogInterface dialog) {
        // Passing true interrupts the worker if it is running, and a cancelled AsyncTask skips
        // onPostExecute.
        task.cancel(true);
        activity.finish();
    }
}
