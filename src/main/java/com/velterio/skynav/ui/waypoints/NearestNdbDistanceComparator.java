/*
 * Sorts waypoints nearest-first by distance from a fixed origin, turning each waypoint's
 * coordinates into a temporary Location and measuring with Location.distanceTo.
 */
package com.velterio.skynav.ui.waypoints;

import android.location.Location;

import com.velterio.skynav.entities.Waypoint;

import java.util.Comparator;

class NearestNdbDistanceComparator implements Comparator<Waypoint>
{
	private final Location origin;
	private final NearestNDBFragment.NavaidLoadTask owner;
	
	NearestNdbDistanceComparator(NearestNDBFragment.NavaidLoadTask owner, Location origin)
	{
		this.owner = owner;
		this.origin = origin;
	}
	
	@Override
	public int compare(Waypoint wp1, Waypoint wp2)
	{
		Location loc = new Location("");
		// Coordinates keep latitude in y and longitude in x.
		loc.setLatitude(wp1.getCoordinates().y);
		loc.setLongitude(wp1.getCoordinates().x);
		
		Location loc2 = new Location("");
		loc2.setLatitude(wp2.getCoordinates().y);
		loc2.setLongitude(wp2.getCoordinates().x);
				
		float d1 = origin.distanceTo(loc);
		float d2 = origin.distanceTo(loc2);
		
		// Ascending order: with d1 = 1200 m and d2 = 800 m this returns 1, so wp2 sorts ahead of
		// wp1; equal distances return 0.
		if (d1 < d2) return -1;
		if (d1 > d2) return 1;
		return 0;
	}
}
