/*
 * Serves tiles from a single TileDatabase, which also sets the zoom limits. Each request flips the
 * row to the database's bottom-up numbering, reads the margin tile and the chart tile, and stacks
 * them on a transparent 256×256 bitmap with the chart tile drawn over the margin. The stored tile
 * source is replaced by setTileSource, but tiles are read only from the database.
 */
package com.velterio.skynav.ui.map.tileprovider.modules;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.velterio.skynav.Application;
import com.velterio.skynav.ui.map.tileserver.TileDatabase;

import java.util.concurrent.atomic.AtomicReference;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileRequestState;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;

public class SingleChartTileProvider extends MapTileModuleProviderBase  {

	private TileDatabase tileDatabase;
	private AtomicReference<ITileSource> tileSource = new AtomicReference<ITileSource>();

	public SingleChartTileProvider(final ITileSource pTileSource, final TileDatabase tileDatabase) {
		super(4, 256);
		this.tileSource.set(pTileSource);
		this.tileDatabase = tileDatabase;
	}

	@Override
	public int getMaximumZoomLevel() {
		return tileDatabase.getMaximumZoom();
	}

	@Override
	public int getMinimumZoomLevel() {
		return tileDatabase.getMinimumZoom();
	}

	@Override
	protected String getName() {
		return "Single Chart Tile Provider";
	}

	@Override
	protected String getThreadGroupName() {
		return "SingleDatabase";
	}

	@Override
	protected Runnable getTileLoader() {
		return new SingleChartTileLoader();
	}

	@Override
	public boolean getUsesDataConnection() {
		return false;
	}

	@Override
	public void setTileSource(final ITileSource aTileSource) {
		tileSource.set(aTileSource);
	}

	private class SingleChartTileLoader extends MapTileModuleProviderBase.TileLoader {

		@Override
		public Drawable loadTile(MapTileRequestState aState) throws CantContinueException {
			try {
				if (tileDatabase == null) {
					return null;
				}

				MapTile aTile = aState.getMapTile();

				// the chart database counts rows from the bottom
				int y = (int) Math.pow(2, aTile.getZoomLevel()) - aTile.getY() - 1;
				// Either bitmap may be null, and a missing one is simply not drawn.
				Bitmap marginTile = tileDatabase.getMarginTile(aTile.getZoomLevel(), aTile.getX(), y);
				Bitmap tile = tileDatabase.getTile(aTile.getZoomLevel(), aTile.getX(), y);

				// A drawable is returned even when both bitmaps are missing, in which case the
				// tile is fully transparent rather than null.
				Bitmap composite = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
				composite.eraseColor(Color.TRANSPARENT);
				Canvas compositeCanvas = new Canvas(composite);

				if (marginTile != null) {
					compositeCanvas.drawBitmap(marginTile, 0, 0, null);
					// Each bitmap is freed as soon as it has been drawn onto the composite.
					marginTile.recycle();
				}

				if (tile != null) {
					compositeCanvas.drawBitmap(tile, 0, 0, null);
					tile.recycle();
				}

				return new BitmapDrawable(Application.getInstance().getResources(), composite);
			} catch (final OutOfMemoryError e) {
				e.printStackTrace();
				throw new CantContinueException(e);
			} catch (final Exception e) {
				e.printStackTrace();
				return null;
			}
		}
	}
}
