/*
 * Serves infrared satellite map tiles downloaded from a tile service. getTile looks in a memory
 * map, then in PNG files under the .satircache directory that are under four minutes old.
 * Otherwise it queues a SatIRTileTask on a four-thread pool and returns null or the recycled
 * bitmap at once. pendingKeys keeps one queued task per tile, and the task removes its key when it
 * finishes, fails or is dropped for waiting over a second.
 */
package com.velterio.skynav.tiles;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.velterio.skynav.Application;
import com.velterio.skynav.Utility;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Tile server implementation for Infrared satellite images.
 * 
 */
public class SatIRTileServer implements ITileServer {

	class SatIRTileTask implements Runnable {

		private int tileX;
		private int tileY;
		private int tileZ;
		/**
		 * The path order is zoom, x, y, matching the format arguments in run.
		 */
		final String urlTemplate = "http://tiles.example/mapcache/tms/1.0.0/satellite_ir@GoogleMapsCompatible/%d/%d/%d.png";
		private long createdTime;

		public SatIRTileTask(int tileX, int tileY, int tileZ) {
			this.tileX = tileX;
			this.tileY = tileY;
			this.tileZ = tileZ;
			this.createdTime = System.currentTimeMillis();
		}

		/**
		 * Writes to dataDir/.satircache/zoom/x/y.png, creating the folders first; loadCachedTile
		 * reads the same path. Errors are only logged.
		 */
		private void saveTile(Bitmap bitmap, int tileX, int tileY, int zoomLevel) {
			try {
				new File(Application.getInstance().dataDir + "/.satircache/" + zoomLevel + "/" + tileX + "/").mkdirs();
				FileOutputStream stream = new FileOutputStream(
						Application.getInstance().dataDir + "/.satircache/" + zoomLevel + "/" + tileX + "/" + tileY + ".png");
				bitmap.compress(Bitmap.CompressFormat.PNG, 85, stream);
				stream.flush();
				stream.close();
			} catch (Exception ex) {
				Log.e("SkyNav", "writeFileSystemTile: " + ex.toString());
			}
		}

		/**
		 * A task that waited more than 1000 ms frees its key and does nothing. Otherwise it
		 * downloads the tile, and a 200 response that decodes is saved to disk and, when enabled,
		 * kept in memory.
		 */
		@Override
		public void run() {
			CacheKey ckey = new CacheKey(tileX, tileY, tileZ);
			
			if (System.currentTimeMillis() - createdTime > 1000) {
				pendingKeys.remove(ckey);
				return;
			}
			
			String urlStr = String.format(Locale.US, urlTemplate, tileZ, tileX, tileY);
			HttpURLConnection conn = null;
			try {
				URL url = new URL(urlStr);
				conn = (HttpURLConnection) url.openConnection();

				conn.setRequestMethod("GET");
				conn.setDoOutput(false);
				// Both connecting and reading are bounded by a timeout.
				conn.setConnectTimeout(60000);
				conn.setReadTimeout(60000);

				conn.connect();

				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					BufferedInputStream is = new BufferedInputStream(conn.getInputStream(), 8192);
					Bitmap bitmap = BitmapFactory.decodeStream(is);
					is.close();

					if (bitmap != null) {
						saveTile(bitmap, tileX, tileY, tileZ);
						if (memoryCacheEnabled) {
							tileCache.put(ckey, new CacheItem(bitmap));
						}
					}
				}
			} catch (OutOfMemoryError ex) {
				Log.e("SkyNav", "OutOfMemoryError creating bitmap");
			} catch (Exception ex) {
				Log.e("SkyNav", "Error getting satellite (IR) tile: " + urlStr + " " + ex.toString());
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
				// Removing the key on every path lets a later getTile queue the tile again after a
				// failure.
				pendingKeys.remove(ckey);
			}
		}

	}

	// tile cache
	private Map<CacheKey, CacheItem> tileCache = Collections.synchronizedMap(new TileCache(Utility.getMinTileCacheRequired(36)));
	private List<CacheKey> pendingKeys = Collections.synchronizedList(new ArrayList<CacheKey>());
	private ExecutorService executor;
	private boolean memoryCacheEnabled = false;

	public SatIRTileServer() {
		this.executor = Executors.newFixedThreadPool(4);
		// memoryCacheEnabled stays false here, so tiles are kept only on disk and getTile rereads
		// them from there each time.
		this.memoryCacheEnabled = false;
	}

	private Bitmap loadCachedTile(int x, int y, int zoom) {
		Bitmap bitmap = null;

		try {
			File file = new File(Application.getInstance().dataDir + "/.satircache/" + zoom + "/" + x + "/", y + ".png");
			// Files older than 240000 ms, four minutes, count as missing so that a new download is
			// queued; decode errors and lack of memory also give null.
			if (file.exists() && file.lastModified() > System.currentTimeMillis() - 240000) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				options.inPurgeable = true;
				bitmap = BitmapFactory.decodeFile(Application.getInstance().dataDir + "/.satircache/" + zoom + "/" + x + "/" + y + ".png",
						options);
			}
		} catch (OutOfMemoryError ex) {
			bitmap = null;
		} catch (Exception ex) {
			bitmap = null;
		}

		return bitmap;
	}

	/**
	 * Frees the pixel memory of each cached bitmap with recycle before emptying the map; getTile
	 * treats a recycled bitmap as missing and reloads it.
	 */
	@Override
	public void clearCache() {
		synchronized (tileCache) {
			for (CacheItem item : tileCache.values()) {
				if (item != null && item.bitmap != null) {
					item.bitmap.recycle();
				}
			}
			tileCache.clear();
		}
		System.gc(); // request garbage collection
	}

	@Override
	public void clearGenerateQueue() {
		// no-op
	}

	@Override
	protected void finalize() throws Throwable {
		executor.shutdown();
		super.finalize();
	}

	@Override
	public Bitmap getTile(int x, int y, int zoom) {
		Bitmap bitmap = null;

		final CacheKey key = new CacheKey(x, y, zoom);
		final CacheItem item = tileCache.get(key);

		if (item != null) {
			bitmap = item.bitmap;
		}

		if (bitmap == null || bitmap.isRecycled()) {
			// With a task already queued, the null or recycled bitmap is returned rather than
			// queuing twice.
			if (pendingKeys.contains(key)) {
				return bitmap;
			}

			// attempt to load from storage
			bitmap = loadCachedTile(x, y, zoom);

			if (bitmap == null || bitmap.isRecycled()) {
				// Checked again after the disk read, in case another thread queued the tile
				// meanwhile.
				if (pendingKeys.contains(key)) {
					return bitmap;
				}

				// not found in cache, create task to generate the tile
				pendingKeys.add(key);

				Runnable task = new SatIRTileTask(x, y, zoom);
				executor.execute(task);
			} else if (memoryCacheEnabled) {
				tileCache.remove(key);
				tileCache.put(key, new CacheItem(bitmap));
			}
		}

		return bitmap;
	}
}
