/*
 * Defines what the map needs from a tile source: get a tile bitmap by x, y and zoom, drop cached
 * tiles, and clear any queue of tiles to generate.
 */
package com.velterio.skynav.tiles;

import android.graphics.Bitmap;

public interface ITileServer {
	
	/**
	 * Gets the tile at the specified x,y,zoom
	 * @param x
	 * @param y
	 * @param zoom
	 * @return
	 */
	public Bitmap getTile(final int x, final int y, final int zoom);	
	
	/** Clears all cached tiles. */
	public void clearCache();
	
	/** Clears the queue of tiles to generate. */
	public void clearGenerateQueue();
	
}
