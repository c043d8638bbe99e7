/*
 * Orders ARTCC frequency entries by distance from one fixed location, nearest first, reading each
 * entry's coords as y latitude and x longitude.
 */
package com.velterio.skynav.ui.waypoints;

import android.location.Location;

import com.velterio.skynav.entities.ArtccFrequency;

import java.util.Comparator;

class NearestArtccDistanceComparator implements Comparator<ArtccFrequency> {

	final NearestArtccFragment.ArtccLoadTask holder;
	final Location location;
	
	NearestArtccDistanceComparator(NearestArtccFragment.ArtccLoadTask holder, Location location) {
		this.holder = holder;
		this.location = location;
	}
	
	public int compare(ArtccFrequency lhs, ArtccFrequency rhs) {
		Location locA = new Location("");
		locA.setLatitude(lhs.coords.y);
		locA.setLongitude(lhs.coords.x);
		
		Location locB = new Location("");
		locB.setLatitude(rhs.coords.y);
		locB.setLongitude(rhs.coords.x);
		
		// Equal distances return 0; e.g. 8,000 m against 3,000 m returns 1, so the second entry
		// sorts first.
		return (location.distanceTo(locA) < location.distanceTo(locB)) ? -1 :
			(location.distanceTo(locA) > location.distanceTo(locB)) ? 1 : 0;
	}
	
}
