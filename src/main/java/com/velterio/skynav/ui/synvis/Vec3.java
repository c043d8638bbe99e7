/*
 * Mutable three-component float vector, with in-place copy and normalize and with cross and clone
 * returning new instances.
 */
package com.velterio.skynav.ui.synvis;

public class Vec3 {
	public float x, y, z;

	public Vec3() {
	}

	public Vec3(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public Vec3(Vec3 that) {
		this.x = that.x;
		this.y = that.y;
		this.z = that.z;
	}

	@Override
	public Vec3 clone() {
	   return new Vec3(this);
	}

	public void copy(Vec3 that) {
		this.x = that.x;
		this.y = that.y;
		this.z = that.z;
	}

	public Vec3 cross(Vec3 that) {
		Vec3 result = new Vec3();
		// Cross product of this and that; for example, the x axis crossed with the y axis gives
		// (0, 0, 1).
		result.x = this.y * that.z - that.y * this.z;
		result.y = this.z * that.x - that.z * this.x;
		result.z = this.x * that.y - that.x * this.y;
		return result;
	}

	public float distance(Vec3 that) {
		return (float)Math.sqrt((that.x - this.x) * (that.x - this.x) +
            (that.y - this.y) * (that.y - this.y) + (that.z - this.z) * (that.z - this.z));
	}

	public float dot(Vec3 that) {
		return this.x * that.x + this.y * that.y + this.z * that.z;
	}

	public float length() {
		return (float) Math.sqrt(x * x + y * y + z * z);
	}

	public void normalize() {
		// A zero-length vector divides 0 by 0, leaving all three components NaN.
		float len = length();
		x /= len;
		y /= len;
		z /= len;
	}
}
