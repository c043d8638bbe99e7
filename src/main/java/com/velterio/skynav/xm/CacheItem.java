/*
 * Pairs a cached bitmap with its creation time so that callers can read its age in milliseconds.
 */
package com.velterio.skynav.xm;

import android.graphics.Bitmap;

public class CacheItem
{
	public Bitmap bitmap;
	private long timestamp;

	public CacheItem(Bitmap bm)
	{
		bitmap = bm;
		timestamp = System.currentTimeMillis();
	}
	
	public long getAge()
	{
		return (System.currentTimeMillis() - timestamp);
	}
}
