/*
 * Mutable two-component float vector. Most operations change this instance and return it, so calls
 * can be chained, while cpy gives an independent copy.
 */
package com.velterio.skynav;

/**
 * A simple class that does not depend on
 * LibGDX or Android.
 */
public final class Vector2 {
	
	/**
	 * One instance shared by all vectors through tmp(). Each tmp() call overwrites the values
	 * returned by the previous one.
	 */
	private static final Vector2 TMP = new Vector2();
	
	public float x;
	public float y;
	
	public Vector2() {
	}
	
	public Vector2(final float x, final float y) {
		this.x = x;
		this.y = y;
	}
	
	public Vector2(final Vector2 v) {
		set(v);
	}

	public Vector2 add(final float x, final float y) {
		this.x += x;
		this.y += y;
		return this;
	}

	public Vector2 add(final Vector2 v) {
		x += v.x;
		y += v.y;
		return this;
	}

	public Vector2 cpy() {
		return new Vector2(this);
	}

	public float dot(final Vector2 v) {
		return x * v.x + y * v.y;
	}

	/**
	 * Distance from this vector to the point (x, y), for example 5 from (0,0) to (3,4).
	 */
	public float dst(final float x, final float y) {
		final float x_d = x - this.x;
		final float y_d = y - this.y;
		return (float) Math.sqrt(x_d * x_d + y_d * y_d);
	}

	public float dst(final Vector2 v) {
		final float x_d = v.x - x;
		final float y_d = v.y - y;
		return (float) Math.sqrt(x_d * x_d + y_d * y_d);
	}

	/**
	 * Squared distance without the square root, usable for comparing distances.
	 */
	public float dst2(final Vector2 v) {
		final float x_d = v.x - x;
		final float y_d = v.y - y;
		return x_d * x_d + y_d * y_d;
	}

	public float len() {
		return (float) Math.sqrt(x * x + y * y);
	}

	public float len2() {
		return x * x + y * y;
	}

	public Vector2 mul(final float scalar) {
		x *= scalar;
		y *= scalar;
		return this;
	}

	public Vector2 nor() {
		final float len = len();
		// A zero-length vector is left unchanged rather than divided by zero.
		if (len != 0) {
			x /= len;
			y /= len;
		}
		return this;
	}

	public Vector2 set(final float x, final float y) {
		this.x = x;
		this.y = y;
		return this;
	}

	public Vector2 set(final Vector2 v) {
		x = v.x;
		y = v.y;
		return this;
	}

	public Vector2 sub(final float x, final float y) {
		this.x -= x;
		this.y -= y;
		return this;
	}

	public Vector2 sub(final Vector2 v) {
		x -= v.x;
		y -= v.y;
		return this;
	}

	public Vector2 tmp() {
		// Returns the shared TMP, not a new object, so keep the result only until the next tmp()
		// call.
		return TMP.set(this);
	}

	@Override
	public String toString() {
		return "[" + x + ":" + y + "]";
	}
}
