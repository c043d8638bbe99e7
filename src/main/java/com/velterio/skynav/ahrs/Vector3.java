/*
 * A mutable three-float vector whose arithmetic methods change the receiver and return it, so
 * calls can be chained.
 */
package com.velterio.skynav.ahrs;

/**
 * A three component float vector, the 3-D twin of com.velterio.skynav.Vector2.
 * The operations change this vector in place and return it.
 */
public final class Vector3 {

	/**
	 * Shared unit axes. Because the operations change their receiver, call cpy() before doing
	 * arithmetic on one of these, or every user of it sees the change.
	 */
	public static final Vector3 X = new Vector3(1, 0, 0);
	public static final Vector3 Y = new Vector3(0, 1, 0);
	public static final Vector3 Z = new Vector3(0, 0, 1);

	public float x;
	public float y;
	public float z;

	public Vector3() {
	}

	public Vector3(final float x, final float y, final float z) {
		set(x, y, z);
	}

	public Vector3(final Vector3 v) {
		set(v.x, v.y, v.z);
	}

	public Vector3 set(final float x, final float y, final float z) {
		this.x = x;
		this.y = y;
		this.z = z;
		return this;
	}

	public Vector3 cpy() {
		return new Vector3(this);
	}

	public Vector3 add(final Vector3 v) {
		return set(x + v.x, y + v.y, z + v.z);
	}

	public Vector3 sub(final Vector3 v) {
		return set(x - v.x, y - v.y, z - v.z);
	}

	public Vector3 mul(final float scalar) {
		return set(x * scalar, y * scalar, z * scalar);
	}

	public float dot(final Vector3 v) {
		return x * v.x + y * v.y + z * v.z;
	}

	/**
	 * Example: X.cpy().crs(Y) gives (0, 0, 1).
	 */
	public Vector3 crs(final Vector3 v) {
		return set(y * v.z - z * v.y, z * v.x - x * v.z, x * v.y - y * v.x);
	}

	public float len() {
		return (float) Math.sqrt(x * x + y * y + z * z);
	}

	/**
	 * A zero vector stays zero instead of becoming NaN through 1 / 0.
	 */
	public Vector3 nor() {
		final float len = len();
		if (len != 0) {
			mul(1 / len);
		}
		return this;
	}
}
