/*
 * A value key for a cached tile made of x, y, zoom and product type, with equals comparing all
 * four fields.
 */
package com.velterio.skynav.xm;

public class CacheKey
{
	// instance
	public int x;
	public int y;
	public int zoom;
	public XMManager.XMProductType productType;

	public CacheKey(int x, int y, int zoom, XMManager.XMProductType productType)
	{
		this.x = x;
		this.y = y;
		this.zoom = zoom;
		this.productType = productType;
	}

	@Override
	public boolean equals(Object o)
	{
		if (o instanceof CacheKey)
		{
			CacheKey ck = (CacheKey) o;
			return this.x == ck.x && this.y == ck.y && this.zoom == ck.zoom && this.productType == ck.productType;
		}

		return false;
	}

	@Override
	public int hashCode()
	{
		// Sums the fields, so (x=1, y=2) and (x=2, y=1) at the same zoom share a hash but stay
		// distinct through equals.
		return this.zoom + this.x + this.y + this.productType.ordinal();
	}
}
