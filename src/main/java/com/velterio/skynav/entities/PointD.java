/*
 * Mutable 2-D point of doubles. sub and perp return new points, while normalize changes this one.
 */
package com.velterio.skynav.entities;

/**
 * A point or vector of doubles on the map plane.
 */
public class PointD {

	public double x;
	public double y;

	public PointD() {
	}

	public PointD(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public PointD sub(PointD p) {
		return new PointD(x - p.x, y - p.y);
	}

	public double dot(PointD p) {
		return x * p.x + y * p.y;
	}

	public double length() {
		return Math.hypot(x, y);
	}

	public double distance(PointD p) {
		return Math.hypot(x - p.x, y - p.y);
	}

	/**
	 * Scales this vector to unit length, in place.
	 */
	public void normalize() {
		double len = length();
		// A zero vector is left as it is rather than divided by zero.
		if (len != 0) {
			x /= len;
			y /= len;
		}
	}

	/**
	 * The vector turned a quarter to the left.
	 */
	public PointD perp() {
		// Example: (1, 0) becomes (0, 1).
		return new PointD(-y, x);
	}
}
