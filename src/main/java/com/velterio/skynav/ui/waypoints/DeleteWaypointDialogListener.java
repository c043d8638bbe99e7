/*
 * Handles the answer to the delete-waypoint confirmation. Accepting deletes the activity's
 * waypoint, confirms with a toast and closes the activity; rejecting does nothing.
 */
package com.velterio.skynav.ui.waypoints;

import android.util.Log;
import android.widget.Toast;

import com.velterio.skynav.ConfirmDialogFragment;
import com.velterio.skynav.data.UserWaypointData;

class DeleteWaypointDialogListener implements ConfirmDialogFragment.OnDialogResultListener {
	final EditUserWaypointActivity activity;

	DeleteWaypointDialogListener(EditUserWaypointActivity activity) {

		this.activity = activity;
	}

	@Override
	public void onAccept() {
		try {
			UserWaypointData data = new UserWaypointData();
			data.deleteUserWaypoint(this.activity.waypoint);
			Toast.makeText(this.activity, "The waypoint has been deleted", Toast.LENGTH_SHORT).show();
			this.activity.finish();
		} catch (Exception e) {
			Log.e("SkyNav", e.toString());
			Toast.makeText(this.activity, "An error occured while deleting the waypoint", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onReject() {

	}
}
