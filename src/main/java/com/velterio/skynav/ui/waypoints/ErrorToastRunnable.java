/*
 * Shows a short toast reading "Error: " plus the exception message, using the activity of the load
 * task's fragment; it is built to be posted to the UI thread.
 */
package com.velterio.skynav.ui.waypoints;

import android.widget.Toast;

class ErrorToastRunnable implements Runnable {
    final NearestNDBFragment.NavaidLoadTask task;
    final Exception error;

    ErrorToastRunnable(NearestNDBFragment.NavaidLoadTask task, Exception e) {
        this.task = task;
        this.error = e;
    }

    @Override
    public void run() {
        Toast.makeText(task.fragment.getActivity(), "Error: " + error.getMessage(), Toast.LENGTH_SHORT).show();
    }
}
