/*
 * Tile provider module that reads map tiles from the app's data directory. The base class runs
 * CachedTileLoader for each request. A null result means this module has no tile, so the next
 * provider is asked. Tiles older than the maximum age are still returned, with the expired state
 * set.
 */
package org.osmdroid.tileprovider.modules;

import android.graphics.drawable.Drawable;

import com.velterio.skynav.Application;

import java.io.File;

import org.osmdroid.tileprovider.ExpirableBitmapDrawable;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTileRequestState;
import org.osmdroid.tileprovider.tilesource.BitmapTileSourceBase.LowMemoryException;
import org.osmdroid.tileprovider.tilesource.ITileSource;

/**
 * The disk cache in front of the map's tile providers: reads the tiles NaviatorTileWriter saves,
 * under the app data directory at the tile source's relative file name. A tile older than the
 * maximum age is still shown, marked expired, so the next provider fetches a fresh one.
 */
public class AppDataFilesystemProvider extends MapTileFilesystemProvider {

	private final ITileSource tileSource;
	private final long maximumCachedFileAge;

	public AppDataFilesystemProvider(final IRegisterReceiver pRegisterReceiver, final ITileSource pTileSource,
			final long pMaximumCachedFileAge) {
		super(pRegisterReceiver, pTileSource, pMaximumCachedFileAge);
		this.tileSource = pTileSource;
		this.maximumCachedFileAge = pMaximumCachedFileAge;
	}

	@Override
	protected Runnable getTileLoader() {
		return new CachedTileLoader();
	}

	private class CachedTileLoader extends MapTileModuleProviderBase.TileLoader {
		@Override
		public Drawable loadTile(final MapTileRequestState pState) throws CantContinueException {
			// When the base class reports no SD card, no file is read and null is returned.
			if (!getSdCardAvailable()) {
				return null;
			}

			final File file = new File(Application.getInstance().dataDir,
					tileSource.getTileRelativeFilenameString(pState.getMapTile()));
			if (!file.exists()) {
				return null;
			}

			try {
				final Drawable drawable = tileSource.getDrawable(file.getPath());
				// For example, with a maximum age of one day, a file written 25 hours ago is
				// returned marked expired, and one written 23 hours ago is returned as is. A
				// decode that gives null is returned as null, the same as a missing file.
				if (drawable != null && file.lastModified() < System.currentTimeMillis() - maximumCachedFileAge) {
					drawable.setState(new int[] { ExpirableBitmapDrawable.EXPIRED });
				}
				return drawable;
			} catch (final LowMemoryException e) {
				// Low memory becomes CantContinueException, the only checked exception loadTile
				// declares.
				throw new CantContinueException(e);
			}
		}
	}
}
