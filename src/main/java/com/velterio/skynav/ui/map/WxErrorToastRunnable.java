/*
 * Shows a short toast reading "Error: " plus the exception's message, using the base context of
 * the weather frequency load task's activity.
 */
package com.velterio.skynav.ui.map;

import android.widget.Toast;

class WxErrorToastRunnable implements Runnable {
    final NearestWxActivity.WxFrequencyLoadTask task;
    final Exception error;
    WxErrorToastRunnable(NearestWxActivity.WxFrequencyLoadTask task, Exception error) {
        this.task = task;
        this.error = error;
    }
    public void run() { Toast.makeText(task.activity.getBaseContext(), "Error: " + error.getMessage(), Toast.LENGTH_SHORT).show(); }
}
