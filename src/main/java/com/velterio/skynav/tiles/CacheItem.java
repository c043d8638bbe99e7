/*
 * Holds a cached Bitmap, its creation time and a short of flags; age gives milliseconds since
 * creation, and the no-argument constructor leaves createdAt at 0.
 */
package com.velterio.skynav.tiles;

import android.graphics.Bitmap;

// Cache item containing a Bitmap
public class CacheItem {
	public Bitmap bitmap;
	public long createdAt;
	
	public short flags;	
		
	public CacheItem() {}
	public CacheItem(Bitmap b) {
		this.bitmap = b;
		this.createdAt = System.currentTimeMillis();
	}
	
	public CacheItem(Bitmap b, short flags) {
		this.bitmap = b;
		this.flags = flags;
		this.createdAt = System.currentTimeMillis();
	}
	
	// Returns the age in milliseconds
	public int age() {
		return (int)(System.currentTimeMillis() - this.createdAt);
	}
}
