/*
 * When the attached dialog is cancelled, this cancels the weather frequency load task,
 * interrupting it if it is running, and finishes the nearest-weather activity.
 */
package com.velterio.skynav.ui.map;

import android.content.DialogInterface;

class CancelWxTaskListener implements DialogInterface.OnCancelListener {
    final NearestWxActivity activity;
    final NearestWxActivity.WxFrequencyLoadTask task;
    CancelWxTaskListener(NearestWxActivity activity, NearestWxActivity.WxFrequencyLoadTask task) {
        this.activity = activity;
        this.task = task;
    }
    public void onCancel(DialogInterface dialog) {
        task.cancel(true);
        activity.finish(); }
}
