/*
 * Sorts METAR reports nearest first by their Location.distanceTo distance from origin, reusing one
 * scratch LocationData instead of building a location per comparison.
 */
package com.velterio.skynav;

import com.velterio.skynav.entities.LocationData;
import com.velterio.skynav.webservices.Metar;

import java.util.Comparator;

class MetarDistanceComparator implements Comparator<Metar> {

	final WxComponent component;
	/**
	 * Every compare call overwrites this, so one comparator instance must not serve two sorts at
	 * once.
	 */
	final LocationData scratch;
	final LocationData origin;
	
	MetarDistanceComparator(WxComponent component, LocationData scratch, LocationData origin) {
		this.component = component;
		this.scratch = scratch;
		this.origin = origin;
	}
	
	@Override
	public int compare(Metar m1, Metar m2) {
		
		// distanceTo is in meters; convert to nautical miles
		
		scratch.location.setLatitude(m1.Latitude.floatValue());
		scratch.location.setLongitude(m1.Longitude.floatValue());
		
		// The factor scales both distances equally, so the ordering matches plain meters; for
		// example, 1852 m becomes 1.0.
		double distance1 = origin.location.distanceTo(scratch.location) * 0.000539956803;
		
		scratch.location.setLatitude(m2.Latitude.floatValue());
		scratch.location.setLongitude(m2.Longitude.floatValue());
			
		double distance2 = origin.location.distanceTo(scratch.location) * 0.000539956803;
		
		if(distance1 < distance2) return -1;
		else if(distance1 > distance2) return 1;
		else return 0;
	}
	
}
