/*
 * Holds one traffic report plus the relative fields TrafficManager derives from it, and classifies
 * the target by range and height as an alert, an advisory or neither.
 */
package com.velterio.skynav.traffic;

public class TrafficTarget {
	public int					targetId;
	
	/**
	 * Integer.MIN_VALUE marks that no altitude was reported; validAltitude tests for it.
	 */
	public int					altitude						= Integer.MIN_VALUE;
	public boolean				isPressureAltitude				= false;
	
	public int					bearing;
	public float				rangeMiles;
	public int					relativeAltitude;
	
	/**
	 * NaN until a position arrives; TrafficManager skips relative updates while either coordinate
	 * is NaN.
	 */
	public double				latitude						= Double.NaN;
	public double				longitude						= Double.NaN;

	public double				predictedLatitude				= Double.NaN;
	public double				predictedLongitude				= Double.NaN;
	
	public long					firstSeenTime;
	public long					lastUpdateTime;
	public float				speed;
	public float				track;

	public boolean				climbing;
	public boolean				descending;

	public boolean				isOwnship						= false;
	public boolean				isExcluded						= false;

	public String				callsign;

	public boolean validAltitude() {		
		return altitude != Integer.MIN_VALUE;
	}
	
	public boolean isAdvisory() {
		// An advisory is within 2.5 nm and 1000 ft but not an alert, for example 2.0 nm and 800 ft
		// above.
		return !isExcluded && !isAlert() && rangeMiles <= 2.5 && Math.abs(relativeAltitude) <= 1000;
	}
	
	public boolean isAlert() {
		// Alerts need 1.5 nm or less and 700 ft either way; excluded targets are never alerts or
		// advisories.
		return  !isExcluded && rangeMiles <= 1.5f && Math.abs(relativeAltitude) <= 700f;
	}

	@Override
	public String toString() {
		// speed is stored in metres per second; 1.94384 converts it to knots for display.
		float knots = speed * 1.94384f;
		return String.format("Traffic:\n\tIdent: %s\n\tSpeed: %.2f\n\tRange: %.2f\n\tAlt: %d (%s)\n\tRelative Alt: %d\n\tBearing: %d\n\tClimbing? %B\n\tDescending? %B\n\n", callsign, knots, rangeMiles, altitude, isPressureAltitude ? "P" : "G", relativeAltitude, bearing, climbing, descending);
	}
}
