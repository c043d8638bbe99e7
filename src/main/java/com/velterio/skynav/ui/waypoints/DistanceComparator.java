/*
 * Orders weather frequency entries by their straight-line distance from a fixed reference
 * location, nearest first, so sorting with it puts the closest station at the head.
 */
package com.velterio.skynav.ui.waypoints;

import android.location.Location;

import com.velterio.skynav.data.AirportData;

import java.util.Comparator;

class DistanceComparator implements Comparator<AirportData.WxCommFrequency> {

	final NearestWxFragment.WxLoadTask owner;
	final Location location;

	DistanceComparator(NearestWxFragment.WxLoadTask owner, Location location) {

		this.owner = owner;
		this.location = location;
	}

	@Override
	public int compare(AirportData.WxCommFrequency o1, AirportData.WxCommFrequency o2) {
		Location loc1 = new Location("");
		loc1.setLatitude(o1.coordinates.y);
		loc1.setLongitude(o1.coordinates.x);

		Location loc2 = new Location("");
		loc2.setLatitude(o2.coordinates.y);
		loc2.setLongitude(o2.coordinates.x);

		// Equal distances give 0, so a stable sort such as Collections.sort keeps tied entries in
		// their input order.
		return this.location.distanceTo(loc1) < this.location.distanceTo(loc2) ?
				-1 :
				this.location.distanceTo(loc1) > this.location.distanceTo(loc2) ?
						1 :
						0;
	}
}
