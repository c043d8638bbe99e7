/*
 * Saves the waypoint from the editor and closes it, but refuses with a toast when the name is
 * empty.
 */
package com.velterio.skynav.ui.waypoints;

import android.view.View;
import android.widget.Toast;

class SaveWaypointClickListener implements View.OnClickListener {
	final EditUserWaypointActivity activity;

	SaveWaypointClickListener(EditUserWaypointActivity activity) {

		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		if (this.activity.nameEdit.getText().length() == 0) {
			Toast.makeText(this.activity, "Enter a name for the waypoint", Toast.LENGTH_SHORT).show();
			return;
		}

		// Mode 1 creates a new waypoint and mode 0 updates the existing one; any other mode saves
		// nothing but still closes the editor.
		if (this.activity.mode == 1) {
			this.activity.saveNewWaypoint();
		} else if (this.activity.mode == 0) {
			this.activity.updateWaypoint();
		}

		this.activity.finish();
	}
}
