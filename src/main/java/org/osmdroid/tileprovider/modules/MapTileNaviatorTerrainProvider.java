/*
 * Produces terrain tiles by drawing them, not by reading stored images. For each request it fills
 * a 256x256 bitmap with a base colour and has the terrain server apply hillshading from data under
 * the application's data directory. It then saves a PNG copy through the tile writer and returns
 * the bitmap as a drawable. There are no archives, so media events do nothing. The tile source is
 * held in an atomic reference so it can be replaced while loads run.
 */
package org.osmdroid.tileprovider.modules;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.velterio.skynav.Application;
import com.velterio.skynav.tiles.TerrainTileServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.atomic.AtomicReference;

import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileRequestState;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is an implementation of a {@link MapTileModuleProviderBase} that renders hillshaded
 * terrain tiles and stores them with a {@link NaviatorTileWriter}.
 */
public class MapTileNaviatorTerrainProvider extends MapTileFileStorageProviderBase {
	// ===========================================================
	// Constants
	// ===========================================================

	private static final Logger logger = LoggerFactory.getLogger(MapTileNaviatorTerrainProvider.class);

	// ===========================================================
	// Fields
	// ===========================================================

	private final AtomicReference<ITileSource> tileSource = new AtomicReference<ITileSource>();

	/**
	 * Writes each rendered tile as a PNG under the application's data directory, at the path the
	 * tile source gives.
	 */
	private final NaviatorTileWriter tileWriter;
	/**
	 * Draws hillshading onto a supplied bitmap for one tile. It is created once and shared by all
	 * loader threads.
	 */
	private final TerrainTileServer terrainServer;

	// ===========================================================
	// Constructors
	// ===========================================================

	/**
	 * Creates an {@link MapTileNaviatorTerrainProvider} with a specified {@link ITileSource}.
	 */
	public MapTileNaviatorTerrainProvider(final IRegisterReceiver pRegisterReceiver,
			final ITileSource pTileSource) {
		super(pRegisterReceiver, 8, 256);
		setTileSource(pTileSource);
		this.terrainServer = new TerrainTileServer();
		this.tileWriter = new NaviatorTileWriter();
	}

	// ===========================================================
	// Methods from super Classes
	// ===========================================================

	@Override
	public void detach() {
		super.detach();
	}

	@Override
	public int getMaximumZoomLevel() {
		final ITileSource tileSource = this.tileSource.get();
		return tileSource != null ? tileSource.getMaximumZoomLevel() :  16;
	}

	@Override
	public int getMinimumZoomLevel() {
		final ITileSource tileSource = this.tileSource.get();
		return tileSource != null ? tileSource.getMinimumZoomLevel() : 4;
	}

	@Override
	protected String getName() {
		return "Naviator Chart Provider";
	}

	@Override
	protected String getThreadGroupName() {
		return "naviatorchart";
	}

	@Override
	protected Runnable getTileLoader() {
		return new TerrainTileLoader();
	}

	@Override
	public boolean getUsesDataConnection() {
		return false;
	}

	@Override
	protected void onMediaMounted() {}

	@Override
	protected void onMediaUnmounted() {}

	@Override
	public void setTileSource(final ITileSource tileSource) {
		this.tileSource.set(tileSource);
	}

	// ===========================================================
	// Inner and Anonymous Classes
	// ===========================================================

	private class TerrainTileLoader extends TileLoader {
		@Override
		public Drawable loadTile(final MapTileRequestState aState) {

			// Captured once so the render and the save use the same source, even if setTileSource
			// runs during the load.
			final ITileSource tileSource = MapTileNaviatorTerrainProvider.this.tileSource.get();
			if (tileSource == null) {
				return null;
			}

			final MapTile tile = aState.getMapTile();

			// if there's no sdcard then don't do anything
			if (!getSdCardAvailable()) {
				return null;
			}

			Bitmap b = null;
			try {
				// Flips the row index to count from the opposite edge. For example, at zoom 3
				// there are 8 rows, so y=2 gives yt=8-2-1=5.
				int yt = (1 << tile.getZoomLevel()) - tile.getY() - 1;
				// RGB_565 has no alpha channel, so every tile is fully opaque.
				b = Bitmap.createBitmap(256, 256, Bitmap.Config.RGB_565);
				// Fills the bitmap first so any pixels the hillshade pass does not touch still
				// have a defined opaque colour.
				b.eraseColor(0xff80aeff);
				// The directory path is passed with a trailing slash added. The tile is addressed
				// by x, the flipped row and the zoom level.
				terrainServer.applyHillshade(b, Application.getInstance().dataDir.getPath() + "/",
						tile.getX(), yt, tile.getZoomLevel());
			} catch (OutOfMemoryError | Exception e) {
				logger.error("Error loading tile", e);
			}

			if(b != null && !b.isRecycled()) {
				try {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					// PNG is lossless, so the quality value has no effect. The encoded bytes are
					// what gets written to disk.
					b.compress(Bitmap.CompressFormat.PNG, 100, baos);
					byte[] bb = baos.toByteArray();
					ByteArrayInputStream inputStream = new ByteArrayInputStream(bb);
					if(tileWriter != null) {
						// A false result from saveFile does not stop the tile from being shown. A
						// thrown error skips the return and falls through to null.
						tileWriter.saveFile(tileSource, tile, inputStream);
						inputStream.reset();
					}
					// Returns the in-memory bitmap itself, not a decode of the saved PNG.
					return new BitmapDrawable(Application.getInstance().getApplicationContext().getResources(), b);
				} catch (Throwable e) {
					logger.error("Error loading tile", e);
				}
			}

			return null;
		}
	}
}
