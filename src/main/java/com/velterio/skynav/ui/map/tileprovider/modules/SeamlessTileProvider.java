/*
 * Supplies osmdroid map tiles by first asking SeamlessTileFactory for a locally stored composite
 * chart tile, and falling back to an HTTP download from the current online tile source when no
 * local tile exists or the local one has transparency and online charts are enabled. A downloaded
 * tile is written to the filesystem cache and the current request is dropped, so that a later
 * request reads it from the cache. Tiles deeper than the source's own maximum zoom are cut out of
 * the parent tile and scaled up. The static flags useOnlineCharts and internetRequired are shared
 * by every instance, and the tile source sits in an AtomicReference so it can be swapped while
 * loader threads read it.
 */
package com.velterio.skynav.ui.map.tileprovider.modules;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.velterio.skynav.Application;
import com.velterio.skynav.alerts.AlertManager;
import com.velterio.skynav.tiles.TileUtility;
import com.velterio.skynav.ui.map.tileserver.TileServer;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.osmdroid.http.HttpClientFactory;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileRequestState;
import org.osmdroid.tileprovider.modules.IFilesystemCache;
import org.osmdroid.tileprovider.modules.INetworkAvailablityCheck;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.util.StreamUtils;

public class SeamlessTileProvider extends MapTileModuleProviderBase {
	// ===========================================================
	// Fields
	// ===========================================================

	private AtomicReference<ITileSource> tileSource = new AtomicReference<ITileSource>();

	private final IFilesystemCache fileSystemCache;

	/**
	 * Shared by all providers; when false, loadTile never downloads, and a tile with no local
	 * bitmap comes back as null.
	 */
	private static AtomicReference<Boolean> useOnlineCharts = new AtomicReference<Boolean>(true);

	/**
	 * loadTile posts the "internet required" alert only while this is false and then sets it to
	 * true, so the alert appears once until resetOfflineChartCheck or a new provider clears it.
	 */
	private static AtomicReference<Boolean> internetRequired = new AtomicReference<Boolean>(true);

	/**
	 * A cached tile file whose last-modified time is earlier than now minus this value is deleted
	 * instead of decoded.
	 */
	private final long cacheMaxAgeMillis;

	private final INetworkAvailablityCheck networkAvailabilityCheck;
	
	/**
	 * True once a tile has been downloaded since the last reset.
	 */
	public static boolean requiresInternetConnection() {
		return internetRequired.get();
	}
	
	public static void resetOfflineChartCheck() {
		internetRequired.set(false);
	}

	public static void setUseOnlineCharts(boolean enabled) {
		useOnlineCharts.set(enabled);
	}

	// ===========================================================
	// Constructors
	// ===========================================================

	/**
	 * Constructor
	 * 
	 * @param pTileSource
	 *            the ITileSource
	 * @param pFilesystemCache
	 *            the IFilesystemCache where scaled and downloaded tiles are saved; may be null
	 * @param pNetworkAvailablilityCheck
	 *            Pass null or a INetworkAvailablityCheck to check for network connectivity
	 * @param aCacheMaxAgeMillis
	 *            files in the local tile directory that are older than this value are deleted instead of used
	 */
	public SeamlessTileProvider(final ITileSource pTileSource, final IFilesystemCache pFilesystemCache,
			final INetworkAvailablityCheck pNetworkAvailablilityCheck, final long aCacheMaxAgeMillis) {
		// Four loader threads with a queue of up to 256 pending tile requests.
		super(4, 256);

		tileSource.set(pTileSource);
		this.fileSystemCache = pFilesystemCache;
		networkAvailabilityCheck = pNetworkAvailablilityCheck;
		cacheMaxAgeMillis = aCacheMaxAgeMillis;
		internetRequired.set(false);
	}

	// ===========================================================
	// Getter & Setter
	// ===========================================================

	@Override
	public int getMaximumZoomLevel() {
		// Fixed at 16 regardless of the tile source; the loader compares requests against the
		// source's own maximum, so levels between that and 16 are served by scaling parent tiles.
		return 16;
	}

	@Override
	public int getMinimumZoomLevel() {
		return tileSource.get().getMinimumZoomLevel();
	}

	@Override
	protected String getName() {
		return "Seamless Chart Tile Provider";
	}

	@Override
	protected String getThreadGroupName() {
		return "SeamlessDatabase";
	}

	@Override
	protected Runnable getTileLoader() {
		return new SeamlessTileLoader();
	}

	@Override
	public boolean getUsesDataConnection() {
		return false;
	}

	@Override
	public void setTileSource(final ITileSource aTileSource) {
		// Takes effect from the next request, because each loadTile call reads the source once at
		// its start.
		tileSource.set(aTileSource);
	}

	// ===========================================================
	// Inner and Anonymous Classes
	// ===========================================================

	class SeamlessTileLoader extends MapTileModuleProviderBase.TileLoader {

		/**
		 * Used only by scaleParentTile when drawing the enlarged part of the parent tile.
		 */
		private final Paint paint = new Paint();

		/**
		 * Set by downloadTile when the current request yields no drawable: loadTile then returns
		 * null, and the tile is read from the cache on a later request.
		 */
		private boolean rejected;

		@Override
		public Drawable loadTile(final MapTileRequestState aState) throws CantContinueException {
			final ITileSource source = tileSource.get();
			if (source == null) {
				return null;
			}

			Drawable result = null;
			// The loader object is reused across requests, so the flag is cleared before each one.
			rejected = false;

			final MapTile aTile = aState.getMapTile();

			try {
				// the chart database counts rows from the bottom
				final int tileY = (int) Math.pow(2.0, aTile.getZoomLevel()) - aTile.getY() - 1;
				TileServer.CompositeTile compositeTile = SeamlessTileFactory.getInstance().getCompositeTile(source.name(), aTile.getZoomLevel(),
						aTile.getX(), tileY);
				if (compositeTile == null || compositeTile.bitmap == null) {
					// File is not downloaded and user has chosen an online chart
					if (SeamlessTileProvider.useOnlineCharts.get()) {
						Bitmap bitmap = downloadTile(aState);
						// A set flag means the bytes went to the cache or only the parent tile was
						// fetched, so nothing is shown for this request.
						if (rejected) {
							return null;
						}

						if (bitmap != null) {

							if (!SeamlessTileProvider.internetRequired.get()) {
								AlertManager
										.getInstance()
										.addAlert("INTERNET REQUIRED",
												"Chart not saved for offline use, tap to download")
										.setOnDismissListener(new DownloadPromptListener(this));
							}

							SeamlessTileProvider.internetRequired.set(true);

							result = new BitmapDrawable(Application.getInstance().getResources(), bitmap);

						}
					}

				}

				else {

					// A local tile with transparent areas gets the online tile drawn underneath
					// it.
					if ((compositeTile != null && compositeTile.hasAlpha) && SeamlessTileProvider.useOnlineCharts.get()) {
						Bitmap bitmapB = downloadTile(aState);
						if (rejected) {
							return null;
						}

						if (bitmapB != null) {

							Bitmap composite = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
							composite.eraseColor(Color.TRANSPARENT);
							Canvas compositeCanvas = new Canvas(composite);

							// The online tile is drawn first so that the local chart covers it
							// wherever the chart is opaque.
							compositeCanvas.drawBitmap(bitmapB, 0, 0, null);
							compositeCanvas.drawBitmap(compositeTile.bitmap, 0, 0, null);

							bitmapB.recycle();
							compositeTile.bitmap.recycle();

							compositeTile.bitmap = composite;
						}
					}

					result = new BitmapDrawable(Application.getInstance().getResources(), compositeTile.bitmap);

				}
			}

			catch (final OutOfMemoryError e) {
				e.printStackTrace();
				throw new CantContinueException(e);
			} catch (final Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		private Bitmap scaleParentTile(Bitmap bitmap, int currentZoom, int currentX, int currentY, int parentZoom) {
			// TODO: check current zoom and current Y is correct

			Rect srcRect = new Rect();
			Rect dstRect = new Rect();

			int dZ = Math.abs(currentZoom - parentZoom);
			int scaledSize = (256) >> dZ;
			int scaleF = (1 << dZ);

			int srcX = (currentX % scaleF) * scaledSize;
			int srcY = ((((1 << currentZoom) - currentY) - 1) % scaleF) * scaledSize;

			srcRect.set(srcX, srcY, srcX + scaledSize, srcY + scaledSize);
			dstRect.set(0, 0, 256, 256);

			Bitmap result = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(result);
			canvas.drawBitmap(bitmap, srcRect, dstRect, paint);

			return result;
		}

		/**
		 * Looks for the tile file under the application's data directory at the source's relative
		 * path. If the file is missing and the zoom is beyond the source maximum, it looks for the
		 * parent tile file at that maximum instead. Any outdated file it finds is deleted, and
		 * otherwise the method returns null.
		 */
		private Bitmap loadCachedTile(MapTileRequestState aState) throws IOException {
			ITileSource source = tileSource.get();

			if (source == null) {
				return null;
			}

			Bitmap result = null;

			MapTile aTile = null;

			final String tilePath = source.getTileRelativeFilenameString(aState.getMapTile());

			File file = new File(Application.getInstance().dataDir, tilePath);
			if (file.exists()) {

				final long now = System.currentTimeMillis();
				final long lastModified = file.lastModified();
				final boolean fileIsOutdated = (lastModified < now - cacheMaxAgeMillis);
				if (!fileIsOutdated) {
					result = BitmapFactory.decodeFile(file.getPath());
				}

				else {
					file.delete();
				}
			}

			else if (aState.getMapTile().getZoomLevel() > tileSource.get().getMaximumZoomLevel()) {
				// scale up the matching part of the parent tile at the source's maximum zoom
				Point parent = TileUtility.tileParent(aState.getMapTile().getZoomLevel(), tileSource.get().getMaximumZoomLevel(), aState.getMapTile()
						.getX(), aState.getMapTile().getY());
				MapTile newTile = new MapTile(tileSource.get().getMaximumZoomLevel(), parent.x, parent.y);
				file = new File(Application.getInstance().dataDir, source.getTileRelativeFilenameString(newTile));
				if (file.exists()) {
					final long now = System.currentTimeMillis();
					final long lastModified = file.lastModified();
					final boolean fileIsOutdated = (lastModified < now - cacheMaxAgeMillis);
					if (!fileIsOutdated) {

						Bitmap parentBitmap = BitmapFactory.decodeFile(file.getPath());
						if (parentBitmap != null) {
							// Converts to the bottom-counted row that scaleParentTile expects.
							int y = (int) Math.pow(2, aState.getMapTile().getZoomLevel()) - aState.getMapTile().getY() - 1;
							result = scaleParentTile(parentBitmap, aState.getMapTile().getZoomLevel(), aState.getMapTile().getX(), y, newTile.getZoomLevel());
							parentBitmap.recycle();

							if (fileSystemCache != null) {

								ByteArrayOutputStream baos = new ByteArrayOutputStream();
								result.compress(Bitmap.CompressFormat.PNG, 0 /* ignored for PNG */, baos);
								byte[] bitmapdata = baos.toByteArray();
								InputStream bs = new ByteArrayInputStream(bitmapdata);

								aTile = aState.getMapTile();

								// The scaled bitmap is saved under the requested tile, not the
								// parent, so the same tile does not have to be scaled again.
								fileSystemCache.saveFile(source, aTile, bs);

								bs.close();
							}

						}
					} else {
						file.delete();
					}
				}

			}

			return result;
		}

		/**
		 * Tries, in order, the network check, a cached or scaled file, and then an HTTP download.
		 * A cache hit returns before rejected is set, so loadTile shows it at once.
		 */
		private Bitmap downloadTile(final MapTileRequestState aState) throws IOException {
			InputStream in = null;
			OutputStream out = null;

			try {
				Bitmap result = null;

				MapTile aTile = aState.getMapTile();

				// With no check supplied, the network is assumed to be available.
				if (networkAvailabilityCheck != null && !networkAvailabilityCheck.getNetworkAvailable()) {
					return null;
				}

				result = loadCachedTile(aState);
				if (result != null) {
					return result;
				}

				// beyond the source's maximum zoom only the parent tile is fetched and this request is dropped
				if (aState.getMapTile().getZoomLevel() > tileSource.get().getMaximumZoomLevel()) {
					Point parent = TileUtility.tileParent(aState.getMapTile().getZoomLevel(), tileSource.get().getMaximumZoomLevel(), aState.getMapTile()
							.getX(), aState.getMapTile().getY());
					aTile = new MapTile(tileSource.get().getMaximumZoomLevel(), parent.x, parent.y);
					// The parent is downloaded in place of the requested child, and this request
					// is dropped even if the download succeeds.
					rejected = true;
				}

				final OnlineTileSourceBase whicSource = (OnlineTileSourceBase) tileSource.get();
				final String tileURLString = whicSource.getTileURLString(aTile);

				if (TextUtils.isEmpty(tileURLString)) {
					return null;
				}

				BasicHttpParams params = new BasicHttpParams();
				// Connect and read timeouts of three seconds each; a timeout is caught below and
				// yields null.
				HttpConnectionParams.setConnectionTimeout(params, 3000);
				HttpConnectionParams.setSoTimeout(params, 3000);
				DefaultHttpClient httpClient = (DefaultHttpClient) HttpClientFactory.createHttpClient();
				httpClient.setParams(params);

				HttpGet request = new HttpGet(tileURLString);
				HttpResponse response = httpClient.execute(request);

				final StatusLine line = response.getStatusLine();

				// Any status other than 200 yields null.
				if (line.getStatusCode() == 404) {
					return null;
				} else if (line.getStatusCode() != 200) {
					return null;
				}

				HttpEntity entity = response.getEntity();
				if (entity == null) {
					return null;
				}
				in = entity.getContent();

				// The body is held in memory so the same bytes can be saved to the cache and then
				// decoded.
				final ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
				out = new BufferedOutputStream(dataStream, 8192);
				StreamUtils.copy(in, out);
				out.flush();
				final byte[] data = dataStream.toByteArray();
				final ByteArrayInputStream byteStream = new ByteArrayInputStream(data);

				if (fileSystemCache != null) {
					fileSystemCache.saveFile(whicSource, aTile, byteStream);
					// saveFile consumed the stream, and reset rewinds the byte-array stream to its
					// start so it can be decoded below.
					byteStream.reset();
					// The decoded bitmap is still returned, but loadTile discards it because of
					// this flag.
					rejected = true;
				}

				result = BitmapFactory.decodeStream(byteStream);
				return result;
			}

			catch (ConnectTimeoutException e) {
				e.printStackTrace();
			} catch (SocketTimeoutException e) {
				e.printStackTrace();
			} finally {
				// Runs on every exit, including the early returns, so the response stream and the
				// buffer are always closed.
				StreamUtils.closeStream(in);
				StreamUtils.closeStream(out);
			}

			return null;
		}
	}

}
