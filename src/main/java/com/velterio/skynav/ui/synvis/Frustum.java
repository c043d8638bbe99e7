/*
 * Six clipping planes taken from a combined column-major model-view-projection matrix, with tests
 * for points, spheres and boxes. A point counts as inside when its signed distance to every plane
 * is zero or more. setFromMVP, called directly or through the array constructor, must run before
 * testing, since default planes have all-zero coefficients and accept everything.
 */
package com.velterio.skynav.ui.synvis;

public class Frustum
{
	public Plane planes[] = new Plane[6];

	public Frustum()
	{
		for (int i = 0; i < 6; i++)
			planes[i] = new Plane();
	}
	
	public Frustum(float m[], boolean normalize)
	{
		for (int i = 0; i < 6; i++)
			planes[i] = new Plane();

		setFromMVP(m, normalize);
	}
	
	private float dot(float ax, float ay, float az, float bx, float by, float bz)
	{
		return ax * bx + ay * by + az * bz;
	}

	/**
	 * Tests this bounding box against the frustum.
	 * 
	 * @param aabb
	 *            axis-aligned bounding box object
	 * @return false if all corners of the box lie behind one of the planes
	 */
	public boolean aabbInFrustum(AABB aabb)
	{
		// A box is rejected only when all eight corners lie behind a single plane, so some boxes
		// outside the frustum near its edges still pass.
		int insideCount = 0;

		Vec3 corners[] = aabb.getCorners();

		for (int i = 0; i < 6; i++)
		{
			int out = 8;
			boolean allIn = true;
			
			// count how many corners are behind this plane
			for (int j = 0; j < 8; j++)
				if (planes[i].distance(corners[j].x, corners[j].y, corners[j].z) < 0)
				{
					out--;
					allIn = false;
				}

			if (out == 0)
				return false; // all corners are behind this plane

			if(allIn)
				insideCount++;
		}

		return true;
	}

	public boolean pointInFrustum(float x, float y, float z)
	{
		for (int i = 0; i < 6; i++)
		{
			if (planes[i].distance(x, y, z) < 0)
				return false;
		}

		return true;
	}

	public void setFromMVP(float m[], boolean normalize)
	{
		// Each plane is row 3 plus or minus row 0, 1 or 2 of the matrix, with elements 0, 4, 8 and
		// 12 forming row 0: 0 right, 1 left, 2 bottom, 3 top, 4 far, 5 near.
		planes[0].set(m[3] - m[0], m[7] - m[4], m[11] - m[8], m[15] - m[12]);
		planes[1].set(m[3] + m[0], m[7] + m[4], m[11] + m[8], m[15] + m[12]);
		planes[2].set(m[3] + m[1], m[7] + m[5], m[11] + m[9], m[15] + m[13]);
		planes[3].set(m[3] - m[1], m[7] - m[5], m[11] - m[9], m[15] - m[13]);
		planes[4].set(m[3] - m[2], m[7] - m[6], m[11] - m[10], m[15] - m[14]);
		planes[5].set(m[3] + m[2], m[7] + m[6], m[11] + m[10], m[15] + m[14]);

		// sphereInFrustum compares distances to a radius, which holds only with normalized planes;
		// the point and box tests need only the sign.
		if (normalize)
		{
			for (int i = 0; i < 6; i++)
			{
				planes[i].normalize();
			}
		}
	}

	public boolean sphereInFrustum(float x, float y, float z, float radius)
	{
		for (int i = 0; i < 6; i++)
		{
			if (dot(planes[i].normalX, planes[i].normalY, planes[i].normalZ, x, y, z) + planes[i].offset < -radius)
				return false;
		}

		return true;
	}

	public static class Plane
	{
		float normalX;
		float normalY;
		float normalZ;
		float offset;

		public float distance(float x, float y, float z)
		{
			return normalX * x + normalY * y + normalZ * z + offset;
		}

		public void normalize()
		{
			float mag = (float) Math.sqrt(normalX * normalX + normalY * normalY + normalZ * normalZ);

			normalX /= mag;
			normalY /= mag;
			normalZ /= mag;

			offset /= mag;
		}

		public void set(float x, float y, float z, float off)
		{
			normalX = x;
			normalY = y;
			normalZ = z;
			offset = off;
		}
	}
}
