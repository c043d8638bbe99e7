/*
 * Dialog button handler that sets the HSI course to the magnetic bearing from the active route's
 * previous waypoint to its next one.
 */
package com.velterio.skynav.ui.hsi;

import android.content.DialogInterface;

import com.velterio.skynav.Application;
import com.velterio.skynav.entities.Waypoint;

class SetCourseClickListener implements DialogInterface.OnClickListener {
	final HsiView hsiView;
	
	SetCourseClickListener(HsiView hsiView) {
		this.hsiView = hsiView;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		Waypoint nextWpt = Application.getInstance().getActiveRoute().getNextWaypoint();
		Waypoint prevWpt = Application.getInstance().getActiveRoute().getPreviousWaypoint();

		// Both waypoints and a last known location are required; if any is missing, the click
		// leaves the course unchanged.
		if (prevWpt != null && nextWpt != null && Application.getInstance().getLastLocation() != null) {
			// The bearing comes back as a Double, so it is unboxed to double before narrowing to
			// float for setCourse.
			HsiView.setCourse((float) (double) HsiView.getMagneticBearing(prevWpt.getLocation(), nextWpt.getLocation()));
		}
	}
}
