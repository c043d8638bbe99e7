/*
 * Sorts airspace waypoints by straight-line distance from a fixed location, nearest first, for the
 * nearest-airspace load task.
 */
package com.velterio.skynav.ui.map;

import android.location.Location;

import com.velterio.skynav.entities.Waypoint;

import java.util.Comparator;

class NearestAirspaceComparator implements Comparator<Waypoint> {
	final NearestAirspaceActivity.AirspaceLoadTask task;
	final Location location;

	NearestAirspaceComparator(NearestAirspaceActivity.AirspaceLoadTask task, Location location) {
		this.task = task;
		this.location = location;
	}

	@Override
	public int compare(Waypoint lhs, Waypoint rhs) {
		Location loc1 = new Location("");
		loc1.setLatitude(lhs.getCoordinates().y);
		loc1.setLongitude(lhs.getCoordinates().x);

		Location loc2 = new Location("");
		loc2.setLatitude(rhs.getCoordinates().y);
		loc2.setLongitude(rhs.getCoordinates().x);

		// Each call measures both points with Location.distanceTo; for example, 3 km versus 8 km
		// returns -1, 8 km versus 3 km returns 1, and a tie returns 0.
		return (location.distanceTo(loc1) < location.distanceTo(loc2) ? -1
				: (location.distanceTo(loc1) > location.distanceTo(loc2) ? 1
						: 0));
	}

}
