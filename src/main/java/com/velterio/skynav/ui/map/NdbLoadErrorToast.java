/*
 * Runnable that shows a short toast with the message of an exception raised while loading navaids,
 * using the load task's activity as context.
 */
package com.velterio.skynav.ui.map;

import android.widget.Toast;

class NdbLoadErrorToast implements Runnable {
    final NearestNDBActivity.NavaidLoadTask task;
    final Exception error;

    NdbLoadErrorToast(NearestNDBActivity.NavaidLoadTask task, Exception error) {
        this.task = task;
        this.error = error;
    }

    @Override
    public void run() {
        Toast.makeText(task.activity.getBaseContext(), "Error: " + error.getMessage(), Toast.LENGTH_SHORT).show();
    }
}
