/*
 * Mutable pair of doubles with a plane distance, a degrees-and-minutes text form and value
 * equality. distance is straight Euclidean hypot on x and y, so it is in the units of the
 * coordinates themselves, not metres on the globe.
 */
package com.velterio.skynav.entities;

import com.velterio.skynav.Utility;

import java.io.Serializable;

/**
 * A point on a plane: longitude in x and latitude in y, or the Mercator x and y of the map.
 */
public class Coordinate implements Serializable {

	private static final long serialVersionUID = 1L;

	public double x;
	public double y;

	public Coordinate() {
	}

	public Coordinate(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public double distance(Coordinate c) {
		return distance(c.x, c.y);
	}

	public double distance(double x, double y) {
		return Math.hypot(this.x - x, this.y - y);
	}

	/**
	 * Latitude then longitude, each in degrees and decimal minutes.
	 */
	public String toLongString() {
		// y goes first as latitude and x second as longitude.
		return Utility.dd2dms(y, true) + " " + Utility.dd2dms(x, false);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Coordinate)) {
			return false;
		}
		Coordinate c = (Coordinate) o;
		// Exact comparison of both fields, so values that differ only by rounding are not equal.
		return x == c.x && y == c.y;
	}

	@Override
	public int hashCode() {
		return Double.hashCode(x) * 31 + Double.hashCode(y);
	}

	@Override
	public String toString() {
		return x + ", " + y;
	}
}
