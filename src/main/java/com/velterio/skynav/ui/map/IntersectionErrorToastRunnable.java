/*
 * Carries an exception out of IntersectionLoadTask so that its message can be shown later as a
 * toast. The context comes from the task's outer activity.
 */
package com.velterio.skynav.ui.map;

import android.widget.Toast;

/**
 * Shows the message of an exception from NearestINTActivity's load task as a short toast. Run it
 * on the UI thread.
 */
class IntersectionErrorToastRunnable implements Runnable {

    final NearestINTActivity.IntersectionLoadTask task;
    final Exception exception;
    IntersectionErrorToastRunnable(NearestINTActivity.IntersectionLoadTask task, Exception exception){
        this.task = task;
        this.exception = exception;
    }
    @Override
    public void run() {
        // If getMessage returns null, string concatenation makes the text "Error: null".
        Toast.makeText(task.outer.getBaseContext(),
                "Error: " + exception.getMessage(), Toast.LENGTH_SHORT).show();
    }
}
