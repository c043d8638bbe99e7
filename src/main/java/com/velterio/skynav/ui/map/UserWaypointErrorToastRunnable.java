/*
 * Holds the load task and the exception it met, so the toast can be posted as a Runnable.
 */
package com.velterio.skynav.ui.map;

import android.widget.Toast;

/**
 * Shows an exception from the user waypoint load task as a short toast with its message.
 */
class UserWaypointErrorToastRunnable implements Runnable
{
    final NearestUserWPActivity.UserWaypointLoadTask task;
    final Exception exception;

    UserWaypointErrorToastRunnable(NearestUserWPActivity.UserWaypointLoadTask _task, Exception _exception)
    {
        task = _task;
        exception = _exception;
    }

    @Override
    public void run()
    {
        // The base context of the task's activity is used, so that activity must still exist when
        // this runs.
        Toast.makeText(task.activity.getBaseContext(), "Error: " + exception.getMessage(), Toast.LENGTH_SHORT).show();
    }
};
