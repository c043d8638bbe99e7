/*
 * When the attached dialog is cancelled, this cancels the VOR load task, interrupting it if it is
 * running, and finishes the nearest VOR activity.
 */
package com.velterio.skynav.ui.map;

import android.content.DialogInterface;

class VorTaskCancelListener implements DialogInterface.OnCancelListener {
    final NearestVORActivity activity;
    final NearestVORActivity.NavaidLoadTask task;
    VorTaskCancelListener(NearestVORActivity activity, NearestVORActivity.NavaidLoadTask task) {
        this.activity = activity;
        this.task = task;
    }
    public void onCancel(DialogInterface dialog) {
        task.cancel(true);
        activity.finish();
    }
}
