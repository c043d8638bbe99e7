/*
 * Cancelling the dialog this listener is attached to cancels the given load task, allowing its
 * thread to be interrupted, and then finishes the given activity.
 */
package com.velterio.skynav.ui.map;

import android.content.DialogInterface;

class NearestUserWPCancelListener implements DialogInterface.OnCancelListener
{
    final NearestUserWPActivity activity;
    final NearestUserWPActivity.UserWaypointLoadTask task;

    NearestUserWPCancelListener(NearestUserWPActivity _activity, NearestUserWPActivity.UserWaypointLoadTask _task)
    {
        activity = _activity;
        task = _task;
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        task.cancel(true);
        activity.finish();
    }
};
