/*
 * Identifies a tile by x, y and zoom; equals ignores createdAt, and hashCode is the plain sum, so
 * keys such as (1,2,3) and (3,2,1) share a hash bucket but are not equal.
 */
package com.velterio.skynav.tiles;

public class CacheKey {
	private long createdAt;
	
	public int x;
	public int y;
	public int zoom;	
		
	public CacheKey(int x, int y, int zoom) {
		this.x = x;
		this.y = y;
		this.zoom = zoom;
		this.createdAt = System.currentTimeMillis();
	}
	
	// Returns the age in milliseconds
	public int age() {
		return (int)(System.currentTimeMillis() - this.createdAt);
	}
	
	@Override
	public boolean equals(Object other) {
		if (other instanceof CacheKey) {
			CacheKey ck = (CacheKey)other;
			return (this.x == ck.x && this.y == ck.y && this.zoom == ck.zoom);
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		int hash = this.zoom + this.x + this.y;
		return hash;
	}
}
