/*
 * Builds tile URLs as base URL, zoom, x and y joined by slashes plus the file ending, with y
 * flipped so rows count from the bottom.
 */
package org.osmdroid.tileprovider.tilesource;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTile;

/**
 * Tile source using the TMS scheme, where the y axis counts from the bottom.
 */
public class TMSTileSource extends XYTileSource {

	public TMSTileSource(final String aName,
			final ResourceProxy.string aResourceId, final int aZoomMinLevel,
			final int aZoomMaxLevel, final int aTileSizePixels,
			final String aImageFilenameEnding, final String... aBaseUrl) {
		super(aName, aResourceId, aZoomMinLevel, aZoomMaxLevel, aTileSizePixels,
				aImageFilenameEnding, aBaseUrl);
	}
	
	@Override
	public String getTileURLString(MapTile tile) {
		// With 2^zoom rows, row y maps to 2^zoom-1-y; at zoom 2, y=0 becomes 3 and y=3 becomes 0.
		int flippedY = (1 << tile.getZoomLevel()) - tile.getY() - 1;
		return getBaseUrl() + tile.getZoomLevel() + "/" + tile.getX() + "/" + flippedY + mImageFilenameEnding;
	}

}
