/*
 * Renders NEXRAD map tiles locally from ADS-B FIS-B block data held by ADSBDataManager instead of
 * fetching them. Each request runs NexradTileLoader.loadTile on the provider's worker threads. It
 * checks the data manager connection and the current tile source, flips the tile row, and renders
 * a 256x256 bitmap: the cross-hatch background first, then coarse blocks, then fine blocks above
 * zoom 6. The bitmap is then PNG-encoded. With a filesystem cache the PNG is saved there and the
 * callback gets null; without one the bitmap goes back as a drawable. The tile source sits in an
 * AtomicReference so it can be replaced while loaders run.
 */
package org.osmdroid.tileprovider.modules;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.velterio.skynav.Application;
import com.velterio.skynav.MercatorProjection;
import com.velterio.skynav.R;
import com.velterio.skynav.adsb.ADSBDataManager;
import com.velterio.skynav.entities.Coordinate;
import com.velterio.skynav.entities.PointD;
import com.velterio.skynav.entities.RectD;
import com.velterio.skynav.tiles.TileUtility;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileRequestState;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MapTileAdsbNexradProvider extends MapTileModuleProviderBase {

	// ===========================================================
	// Constants
	// ===========================================================

	private static final Logger log = LoggerFactory.getLogger(MapTileAdsbNexradProvider.class);

	// ===========================================================
	// Fields
	// ===========================================================
	private final AtomicReference<ITileSource> tileSource = new AtomicReference<ITileSource>();

	/**
	 * May be null (the single-argument constructor passes null); whether it is null decides if
	 * tiles are saved or returned directly.
	 */
	private final IFilesystemCache cache;

	/**
	 * Decoded once here and drawn as the base layer of every rendered tile.
	 */
	private Bitmap crossHatchBitmap;

	// ===========================================================
	// Constructors
	// ===========================================================

	public MapTileAdsbNexradProvider(final IFilesystemCache pCache,
			final int pThreadPoolSize, final int pPendingQueueSize,
			final ITileSource pTileSource) {
		super(pThreadPoolSize, pPendingQueueSize);
		this.cache = pCache;
		this.setTileSource(pTileSource);
		crossHatchBitmap = BitmapFactory.decodeResource(Application.getInstance().getResources(), R.drawable.cross_hatch);
	}

	public MapTileAdsbNexradProvider(final IFilesystemCache pCache,
			final INetworkAvailabilityCheck aNetworkAvailablityCheck,
			final ITileSource aTileSource) {
		// Defaults to 4 worker threads and a pending queue of 256 requests.
		this(pCache, 4, 256, aTileSource);
	}

	public MapTileAdsbNexradProvider(final IFilesystemCache pCache,
			final ITileSource aTileSource) {
		this(pCache, (INetworkAvailabilityCheck) null, aTileSource);
	}

	public MapTileAdsbNexradProvider(final ITileSource aTileSource) {
		// No cache, so rendered tiles go straight back to the map as drawables.
		this(null, (INetworkAvailabilityCheck) null, aTileSource);
	}

	// ===========================================================
	// Methods from SuperClass/Interfaces
	// ===========================================================

	@Override
	public int getMaximumZoomLevel() {
		// Together with the minimum below, tiles are rendered only for zoom levels 4 through 16.
		return 16;
	}

	@Override
	public int getMinimumZoomLevel() {
		return 4;
	}

	@Override
	protected Runnable getTileLoader() {
		return new NexradTileLoader();
	}

	@Override
	public boolean getUsesDataConnection() {
		// Tiles come from already received ADS-B data, so this provider reports no use of a data
		// connection.
		return false;
	}

	@Override
	protected String getName() {
		return "ADS-B Nexrad Tile Provider";
	}

	@Override
	protected String getThreadGroupName() {
		return "adsb nexrad tile provider";
	}

	@Override
	public void setTileSource(final ITileSource pTileSource) {
		// An atomic set, so a loader thread reading the source for its next tile sees the new
		// value.
		tileSource.set(pTileSource);
	};

	// ===========================================================
	// Inner and Anonymous Classes
	// ===========================================================

	/**
	 * Renders NEXRAD tiles from the ADS-B FIS-B block data and saves them to
	 * the filesystem cache.
	 */
	private class NexradTileLoader extends TileLoader {

		/**
		 * Semi-transparent grey (alpha 0x88) marks coarse cells whose value is 0; such cells are
		 * not drawn.
		 */
		private final int blankColor = 0x88555555;
		private Paint fillPaint = new Paint();
		private Paint strokePaint = new Paint();
		/**
		 * SRC replaces destination pixels, alpha included, so a fill with color 0 erases the cross
		 * hatch below it instead of drawing nothing.
		 */
		private PorterDuffXfermode xferMode = new PorterDuffXfermode(PorterDuff.Mode.SRC);

		@Override
		public Drawable loadTile(final MapTileRequestState aState)
		{
			// Without a connection nothing is rendered or cached and the request completes with
			// null.
			if (ADSBDataManager.getInstance().isConnected() == false) return null;

			ITileSource tileSource = MapTileAdsbNexradProvider.this.tileSource.get();
			if (tileSource == null)
				return null;

			final MapTile tile = aState.getMapTile();

			// Mirrors the row index within the 2^zoom rows, e.g. zoom 3, y 2 gives 8 - 2 - 1 = 5.
			final int tileY = (1 << tile.getZoomLevel()) - tile.getY() - 1;

			try {
				// If renderTile returns null after running out of memory, the compress call below
				// throws, and the catch logs it and returns null.
				Bitmap bmp = renderTile(tile.getX(), tileY, tile.getZoomLevel());

				// Save the data to the filesystem cache
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// PNG is lossless, so the quality value of 100 has no effect.
				bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
				byte[] bytes = baos.toByteArray();
				ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
				if (cache != null) {
					cache.saveFile(tileSource, tile, bais);
					bais.reset();
				}

				// With a cache the rendered bitmap reaches the map only through the filesystem
				// cache; without one it is returned directly.
				return cache == null ? new BitmapDrawable(Application.getInstance().getResources(), bmp) : null;
			} catch (final Throwable e) {
				// Catches Throwable, so any failure in rendering, encoding or saving ends as a
				// logged error and a null tile.
				log.error("Error loading tile", e);
			}

			return null;
		}

		private Bitmap renderTile(int tileX, int tileY, int tileZoom) {
			Bitmap bitmap = null;
			// The paint is set up again on every render because the drawing methods change its
			// color and alpha for each cell.
			fillPaint.setAntiAlias(false);
			fillPaint.setStyle(Paint.Style.FILL);
			fillPaint.setXfermode(xferMode);
			try {
				bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
				// Starts fully transparent so areas not covered by the cross hatch or the blocks
				// stay see-through.
				bitmap.eraseColor(0);
				Canvas c = new Canvas(bitmap);
				// Blend the cross hatch with NEXRAD coverage
				c.drawBitmap(crossHatchBitmap, 0, 0, null);

				RectD tileBounds = TileUtility.tileBounds(tileX, tileY, tileZoom);
				// Tile bounds are in mercator space.  Need to be converted to lat/lon
				// for use by the rendering code
				tileBounds.bottom = MercatorProjection.yToLat(tileBounds.bottom);
				tileBounds.top = MercatorProjection.yToLat(tileBounds.top);
				tileBounds.left = MercatorProjection.xToLon(tileBounds.left);
				tileBounds.right = MercatorProjection.xToLon(tileBounds.right);

				// Asks for the blocks within the rectangle from the south-west corner (left,
				// bottom) to the north-east corner (right, top), in degrees.
				List<Integer> blocks = ADSBDataManager.getInstance().getFISBBlocks(new PointD(tileBounds.left, tileBounds.bottom),
						new PointD(tileBounds.right, tileBounds.top));
				// One byte per cell, 4 rows of 32, reused for every block in both passes.
				byte[] blockData = new byte[32*4];

				drawFisbBlocks(tileX, tileY, tileZoom, bitmap, c, blocks, blockData);
				// The detailed pass draws over the coarse pass, and only at zoom 7 and above.
				if (tileZoom > 6) drawFisbBlocksDetailed(tileX, tileY, tileZoom, bitmap, c, blocks, blockData);
			} catch (OutOfMemoryError e1) {
				// Out of memory is only logged, so the caller may get a null or partly drawn
				// bitmap.
				Log.e("SkyNav", "OutOfMemoryError creating bitmap");
			} catch (Exception e1) {
				e1.printStackTrace();
				Log.e("SkyNav", "Error getting ADS-B nexrad tile: " + e1.toString());
			}

			return bitmap;
		}

		private void drawFisbBlocks(int tileX, int tileY, int tileZoom, Bitmap bitmap, Canvas c, List<Integer> blocks, byte[] blockData) {
			for (int blockNumber: blocks) {
				// Blocks for which this lookup returns true are skipped entirely in the coarse
				// pass.
				boolean conus = ADSBDataManager.getInstance().getFISBBlockDataConus(blockNumber, blockData);
				if (conus) continue;

				boolean empty = ADSBDataManager.getInstance().isConusFISBBlockEmpty(blockNumber);

				// blockLoc is the block's south-west corner: x is longitude and y is latitude, and
				// cells extend north and east from it.
				Coordinate blockLoc = ADSBDataManager.convertBlockNumberToLatLon(blockNumber);

				// CONUS resolution is 0.125E/W by 0.083N/S below 60N/S
				float nmWidth = 0.125f;
				float nmHeight = 0.0833333333f;
				// At 60 degrees or more, cells are twice as wide, so a block spans 32 * 0.25 = 8
				// degrees of longitude instead of 4; its height stays 4 * 0.0833 = 0.333 degrees.
				if (Math.abs(blockLoc.y) >= 60) {
					nmWidth = 0.25f;
				}

				// An empty block is cleared over its whole 32 by 4 cell area with a transparent
				// SRC fill, which removes the cross hatch there.
				if (empty) {
					float nmTop = (float)MercatorProjection.latToY(blockLoc.y);
					float nmLeft = (float)MercatorProjection.lonToX(blockLoc.x);
					float nmBottom = (float)MercatorProjection.latToY(blockLoc.y + nmHeight*4);
					float nmRight = (float)MercatorProjection.lonToX(blockLoc.x + nmWidth*32);
					Point redTopLeft = TileUtility.metersToTilePixels(nmLeft, nmTop, tileX, tileY, tileZoom);
					Point redBottomRight = TileUtility.metersToTilePixels(nmRight, nmBottom, tileX, tileY, tileZoom);
					fillPaint.setStyle(Paint.Style.FILL);
					fillPaint.setColor(0x00000000);
					// nmTop is computed from the southern latitude and nmBottom from the northern
					// one, so the rectangle's top is redBottomRight.y and its bottom is
					// redTopLeft.y.
					c.drawRect(redTopLeft.x, redBottomRight.y, redBottomRight.x, redTopLeft.y, fillPaint);
				}
				else if (!conus) {
					// 4 rows of 32 cells, top row first
					for (int row = 3; row >= 0; row--) {
						double loopLatDegs = blockLoc.y + row * nmHeight;
						for (int col = 0; col < 32; col++) {
							double loopLonDegs = blockLoc.x + col * nmWidth;
							int color = 0;
							// Value 1 and any value not listed leave color 0, and such cells are
							// still drawn, clearing the hatch under them.
							switch(blockData[(3 - row) * 32 + col]) {
							case 0: color = blankColor; break;
							case 2: color = 0xFF00FF00; break;// green
							case 3: color = 0xFFFFFF00; break;// yellow
							case 4: color = 0xFFFFC400; break;// orange
							case 5: color = 0xFFB80000; break;// dark red
							case 6: color = 0xFFFF0000; break;// red
							case 7: color = 0xFFFF00FF; break;// violet
							}
							fillPaint.setStyle(Paint.Style.FILL);
							fillPaint.setColor(color);
							// Alpha 190 replaces the alpha of every non-zero color, so all cells
							// drawn with a color share the same translucency; color 0 stays fully
							// transparent.
							if (color != 0) {
								fillPaint.setAlpha(190);
							}
							// Cells with value 0 are skipped so the cross hatch still shows
							// through there.
							if (color != blankColor) {
								float nmTop = (float)MercatorProjection.latToY(loopLatDegs);
								float nmLeft = (float)MercatorProjection.lonToX(loopLonDegs);
								float nmBottom = (float)MercatorProjection.latToY(loopLatDegs + nmHeight);
								float nmRight = (float)MercatorProjection.lonToX(loopLonDegs + nmWidth);
								Point redTopLeft = TileUtility.metersToTilePixels(nmLeft, nmTop, tileX, tileY, tileZoom);
								Point redBottomRight = TileUtility.metersToTilePixels(nmRight, nmBottom, tileX, tileY, tileZoom);
								c.drawRect(redTopLeft.x, redBottomRight.y, redBottomRight.x, redTopLeft.y, fillPaint);
							}
						}
					}
				}
			}
		}

		/**
		 * Fine-resolution pass: it has its own lookup and empty test, treats value 1 as coverage,
		 * and draws every cell, including those with color 0.
		 */
		private void drawFisbBlocksDetailed(int tileX, int tileY, int tileZoom, Bitmap bitmap, Canvas c, List<Integer> blocks, byte[] blockData) {
			for (int blockNumber: blocks) {
				// Cells are drawn only when this lookup returns false and the block is not empty.
				boolean result = ADSBDataManager.getInstance().getFISBBlockData(blockNumber, blockData);
				boolean empty = ADSBDataManager.getInstance().isFISBBlockEmpty(blockNumber);

				Coordinate blockLoc = ADSBDataManager.convertBlockNumberToLatLon(blockNumber);

				// NEXRAD resolution is 0.025E/W by 0.01667N/S below 60N/S
				float nmWidth = 0.025f;
				// A block spans 32 * 0.025 = 0.8 degrees of longitude by 4 * 0.0167 = 0.0667
				// degrees of latitude, or 1.6 degrees wide at 60 degrees or more.
				float nmHeight = 0.0166666666667f;
				if (Math.abs(blockLoc.y) >= 60) {
					nmWidth = 0.05f;
				}

				if (empty) {
					float nmTop = (float)MercatorProjection.latToY(blockLoc.y);
					float nmLeft = (float)MercatorProjection.lonToX(blockLoc.x);
					float nmBottom = (float)MercatorProjection.latToY(blockLoc.y + nmHeight*4);
					float nmRight = (float)MercatorProjection.lonToX(blockLoc.x + nmWidth*32);
					Point redTopLeft = TileUtility.metersToTilePixels(nmLeft, nmTop, tileX, tileY, tileZoom);
					Point redBottomRight = TileUtility.metersToTilePixels(nmRight, nmBottom, tileX, tileY, tileZoom);
					fillPaint.setStyle(Paint.Style.FILL);
					fillPaint.setColor(0x00000000);
					c.drawRect(redTopLeft.x, redBottomRight.y, redBottomRight.x, redTopLeft.y, fillPaint);
				}
				else if (!result) {
					// 4 rows of 32 cells, top row first
					for (int row = 3; row >= 0; row--) {
						double loopLatDegs = blockLoc.y + row * nmHeight;
						for (int col = 0; col < 32; col++) {
							double loopLonDegs = blockLoc.x + col * nmWidth;
							int color = 0;
							// Value 0 and any value not listed give color 0, which with SRC clears
							// whatever the coarse pass drew in that cell.
							switch(blockData[(3 - row) * 32 + col]) {
							case 1: color = 0xFF29C429;	break;// Coverage (green)
							case 2: color = 0xFF00FF00; break;// green
							case 3: color = 0xFFFFFF00; break;// yellow
							case 4: color = 0xFFFFC400; break;// orange
							case 5: color = 0xFFB80000; break;// dark red
							case 6: color = 0xFFFF0000; break;// red
							case 7: color = 0xFFFF00FF; break;// violet
							}
							fillPaint.setStyle(Paint.Style.FILL);
							fillPaint.setColor(color);
							if (color != 0) {
								fillPaint.setAlpha(190);
							}
							float nmTop = (float)MercatorProjection.latToY(loopLatDegs);
							float nmLeft = (float)MercatorProjection.lonToX(loopLonDegs);
							float nmBottom = (float)MercatorProjection.latToY(loopLatDegs + nmHeight);
							float nmRight = (float)MercatorProjection.lonToX(loopLonDegs + nmWidth);
							Point redTopLeft = TileUtility.metersToTilePixels(nmLeft, nmTop, tileX, tileY, tileZoom);
							Point redBottomRight = TileUtility.metersToTilePixels(nmRight, nmBottom, tileX, tileY, tileZoom);
							c.drawRect(redTopLeft.x, redBottomRight.y, redBottomRight.x, redTopLeft.y, fillPaint);
						}
					}
				}
			}
		}

		/**
		 * Removes the tile from the pending queues before reporting, so the same tile can be
		 * requested again.
		 */
		@Override
		protected void tileLoaded(MapTileRequestState aState,
				Drawable result) {
			removeTileFromQueues(aState.getMapTile());
			// With a cache the callback gets null even if a drawable was produced; without one it
			// receives the rendered drawable.
			aState.getCallback().mapTileRequestCompleted(aState,cache != null ? null : result);
		}
	}
}
