/*
 * Orders TAFs by their distance from origin, nearest first.
 */
package com.velterio.skynav;

import com.velterio.skynav.entities.LocationData;
import com.velterio.skynav.webservices.Taf;

import java.util.Comparator;

class TafDistanceComparator implements Comparator<Taf>
{
	WxComponent wxComponent;
	LocationData scratch;
	LocationData origin;

	TafDistanceComparator (WxComponent wxComponent, LocationData scratch, LocationData origin)
	{
		this.wxComponent = wxComponent;
		this.scratch = scratch;
		this.origin = origin;
	}

	/**
	 * Both positions are written into the shared scratch location instead of new objects, so one
	 * comparator must not be used by two threads at once; scaling both distances by the same
	 * factor leaves their order unchanged.
	 */
	public int compare (Taf lhs, Taf rhs)
	{
		// distances converted from metres to nautical miles
		scratch.location.setLatitude (lhs.Latitude.floatValue());
		scratch.location.setLongitude (lhs.Longitude.floatValue());
		final double a = origin.location.distanceTo (scratch.location) * 0.000539956803;

		scratch.location.setLatitude (rhs.Latitude.floatValue());
		scratch.location.setLongitude (rhs.Longitude.floatValue());
		final double b = origin.location.distanceTo (scratch.location) * 0.000539956803;

		if (a < b)
			return -1;
		else if (a > b)
			return 1;
		else
			return 0;
	}
}
