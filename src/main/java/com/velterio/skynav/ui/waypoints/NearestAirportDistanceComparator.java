/*
 * Orders waypoints by straight-line distance from one fixed location, nearest first, for sorting
 * the nearest-airports list. Each comparison builds two Location objects from the waypoints'
 * coordinates, y as latitude and x as longitude.
 */
package com.velterio.skynav.ui.waypoints;

import android.location.Location;

import com.velterio.skynav.entities.Waypoint;

import java.util.Comparator;

class NearestAirportDistanceComparator implements Comparator<Waypoint> {

	final NearestAirportsFragment.AirportLoadTask holder;
	final Location location;
	
	NearestAirportDistanceComparator(NearestAirportsFragment.AirportLoadTask holder, Location location) {
		this.holder = holder;
		this.location = location;
	}
	
	public int compare(Waypoint lhs, Waypoint rhs) {
		Location locA = new Location("");
		locA.setLatitude(lhs.getCoordinates().y);
		locA.setLongitude(lhs.getCoordinates().x);
		
		Location locB = new Location("");
		locB.setLatitude(rhs.getCoordinates().y);
		locB.setLongitude(rhs.getCoordinates().x);
		
		// Distances are in meters; e.g. 5,000 against 12,000 returns -1, putting the first
		// waypoint earlier.
		return (location.distanceTo(locA) < location.distanceTo(locB)) ? -1 :
			(location.distanceTo(locA) > location.distanceTo(locB)) ? 1 : 0;
	}
	
}
