/*
 * Opens the edit screen for the user waypoint shown in the quick-info activity, then finishes the
 * quick-info activity.
 */
package com.velterio.skynav.ui.map;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.velterio.skynav.ui.waypoints.EditUserWaypointActivity;

class EditUserWaypointClickListener implements View.OnClickListener {
	
	final UserWaypointQuickInfoActivity activity;
	
	EditUserWaypointClickListener(UserWaypointQuickInfoActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) {
		Intent intent = new Intent(activity, EditUserWaypointActivity.class);
		Bundle b = new Bundle();
		// The extras pass mode 0 and the waypoint's id; the edit activity reads them under these
		// keys.
		b.putInt("mode", 0);
		b.putInt("id", activity.userWaypoint.getId());
		intent.putExtras(b);
		activity.startActivity(intent);
		// Finishing here keeps the quick-info screen from remaining on the back stack behind the
		// editor.
		activity.finish();
	}
}
