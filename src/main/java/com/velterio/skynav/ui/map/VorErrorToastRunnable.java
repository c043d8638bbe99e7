/*
 * Shows a short toast reading "Error: " plus the exception's message, using the base context of
 * the VOR load task's activity.
 */
package com.velterio.skynav.ui.map;

import android.widget.Toast;

class VorErrorToastRunnable implements Runnable {
    final NearestVORActivity.NavaidLoadTask task;
    final Exception error;
    VorErrorToastRunnable(NearestVORActivity.NavaidLoadTask task, Exception error) {
        this.task = task;
        this.error = error;
    }
    public void run() { Toast.makeText(task.activity.getBaseContext(), "Error: " + error.getMessage(), Toast.LENGTH_SHORT).show(); }
}
