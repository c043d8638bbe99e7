/*
 * Handles a confirmation dialog's result: on accept it calls UserWaypointData.deleteWaypoints and
 * reloads the activity's list so it reflects the deletion; on reject it does nothing.
 */
package com.velterio.skynav.ui.waypoints;

import com.velterio.skynav.ConfirmDialogFragment;
import com.velterio.skynav.data.UserWaypointData;

class DeleteWaypointsListener implements ConfirmDialogFragment.OnDialogResultListener {

    final ListUserWaypointsActivity activity;

    DeleteWaypointsListener(ListUserWaypointsActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onAccept() {
        new UserWaypointData().deleteWaypoints();
        activity.loadWaypoints();
    }

    @Override
    public void onReject() {
    }
}
