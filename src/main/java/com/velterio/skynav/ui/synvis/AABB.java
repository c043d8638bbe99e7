/*
 * Axis-aligned box held as opposite corners min and max, tested by Frustum through its eight
 * corners.
 */
package com.velterio.skynav.ui.synvis;

public class AABB
{
	public Vec3 min;
	public Vec3 max;
	
	public AABB()
	{
		min = new Vec3();
		max = new Vec3();
	}
	
	public AABB(Vec3 min, Vec3 max)
	{
		this.min = min;
		this.max = max;
	}
	
	/**
	 * Bits 0, 1 and 2 of index i choose max.y, max.x and max.z; corner 0 is min itself, not a
	 * copy.
	 */
	public Vec3[] getCorners()
	{
		Vec3 corners[] = new Vec3[8];
		
		corners[0] = min;
		
		// cube
		corners[1] = new Vec3(min.x, max.y, min.z);
		corners[2] = new Vec3(max.x, min.y, min.z);
		corners[3] = new Vec3(max.x, max.y, min.z);
		
		corners[4] = new Vec3(min.x, min.y, max.z);
		corners[5] = new Vec3(min.x, max.y, max.z);
		corners[6] = new Vec3(max.x, min.y, max.z);
		
		corners[7] = new Vec3(max.x, max.y, max.z);

		return corners;
	}
}
