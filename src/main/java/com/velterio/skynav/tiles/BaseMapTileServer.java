/*
 * Serves base-map tiles as Bitmaps from three tiers: an in-memory map keyed by CacheKey, PNG files
 * under dataDir/.cache2/zoom/x/y.png, and an HTTP tile service called from a four-thread pool. On
 * a miss, getTile returns at once with null and, if the network is up, queues a TileLoader; a
 * later call then finds the tile the loader stored in memory and on disk. pendingKeys holds tiles
 * being fetched, so repeat calls don't queue duplicates, and every loader removes its own key when
 * it finishes. File reads and writes lock on cacheDir, so a tile is not decoded while it is being
 * written.
 */
package com.velterio.skynav.tiles;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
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

public class BaseMapTileServer implements ITileServer {

    // Some devices have a smaller amount of allocated memory per app
    private Map<CacheKey, CacheItem> cache = Collections
            .synchronizedMap(new TileCache(Utility.getMemoryClass() >= 40 ?
                    Utility.getMinTileCacheRequired(64) :
                    49));

    /**
     * contains and remove depend on CacheKey.equals, which compares only x, y and zoom.
     */
    private List<CacheKey> pendingKeys = Collections
            .synchronizedList(new ArrayList<CacheKey>());

    // Map cache enabled?
    private boolean cacheEnabled = true;

    // Base map cache location
    private File cacheDir = new File(
            Application.getInstance().dataDir + "/.cache2/");

    /**
     * At most four downloads run at once; the rest wait in the executor queue, where a loader that
     * waited over a second drops itself.
     */
    private ExecutorService executor = Executors
            .newFixedThreadPool(4);

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.velterio.skynav.tiles.ITileServer#clearCache()
     */
    @Override
    public void clearCache() {

        // Iterating a synchronized map's values requires holding its lock. Recycled bitmaps still
        // held by callers report isRecycled, which getTile treats as a miss.
        synchronized (cache) {
            for (CacheItem i : cache.values()) {
                if (i != null && i.bitmap != null)
                    i.bitmap.recycle();
            }
            cache.clear();
        }
        System.gc();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.velterio.skynav.tiles.ITileServer#clearGenerateQueue()
     */
    @Override
    public void clearGenerateQueue() {
        // Not needed
    }

    /**
     * @see Object#finalize()
     */
    @Override
    protected void finalize() throws Throwable {
        // shutdown lets loaders already queued finish but accepts no new ones.
        executor.shutdown();

        super.finalize();
    }

    /**
     * Gets a basemap tile.
     * 
     * @param x
     * @param y
     * @param zoom
     * @return
     */
    @Override
    public Bitmap getTile(final int x, final int y, final int zoom) {

        Bitmap b = null;
        CacheKey ck = new CacheKey(x, y, zoom);

        // Lookup the tile in the memory cache
        CacheItem ci = this.cache.get(ck);
        if (ci != null) {
            b = ci.bitmap;
        }

        // While the key is pending, the memory value is returned as is, with no disk read or
        // network request.
        if ((b == null || b.isRecycled()) && !this.pendingKeys.contains(ck)) {

            // Attempt to load the tile from the file system (internal storage)
            b = loadFileTile(x, y, zoom);

            // A disk miss with a network connection queues a download; a disk hit, or a miss while
            // offline, takes the else branch, which caches b even when it is null.
            if ((b == null || b.isRecycled()) && !this.pendingKeys.contains(ck)
                    && Application.getInstance().isNetworkConnected()) {

                // No cache hit, attempt to download the tile
                this.pendingKeys.add(ck);

                this.executor.execute(new TileLoader(x, y, zoom));

            } else if (this.cacheEnabled) {
                // Update the memory cache
                cache.remove(ck);
                cache.put(ck, new CacheItem(b));
            }
        }

        return b;
    }

    // Async tile downloader
    private class TileLoader implements Runnable {

        private int tileX;
        private int tileY;
        private int zoom;
        /**
         * Captured when the loader is created, which is when it is queued, so run can measure its
         * wait.
         */
        private long startTime;

        /**
         * Formatted with zoom, then the x and y that TileUtility.googleTile returns.
         */
        final String tileUrl = "http://tiles2.maps.example/vfr/%d/%d/%d.png";

        public TileLoader(int x, int y, int z) {
            this.tileX = x;
            this.tileY = y;
            this.zoom = z;
            this.startTime = System.currentTimeMillis();
        }

        // Save the downloaded tile to the file system
        private void saveTile(Bitmap b, int x, int y, int zoom) {

            try {

                // Locks the same object loadFileTile locks, so reads never see a half-written
                // file.
                synchronized (BaseMapTileServer.this.cacheDir) {

                    // Build the tile directory path
                    String dirPath = Application.getInstance().dataDir
                            + "/.cache2/" + zoom + "/" + x + "/";
                    File dir = new File(dirPath);
                    dir.mkdirs();

                    // Write the bitmap data to the file system
                    FileOutputStream fos = new FileOutputStream(
                            Application.getInstance().dataDir + "/.cache2/"
                                    + zoom + "/" + x + "/" + y + ".png");
                    // PNG is lossless, so Android ignores the quality value 85.
                    b.compress(Bitmap.CompressFormat.PNG, 85, fos);

                    fos.flush();
                    fos.close();
                }

            } catch (Exception ex) {
                Log.e("SkyNav", "writeFileSystemTile: " + ex.toString());
            }
        }

        @Override
        public void run() {

            CacheKey ck = new CacheKey(this.tileX, this.tileY, this.zoom);

            // Ensure that this thread hasn't been in the queue too long
            if (System.currentTimeMillis() - this.startTime > 1000) {
                // A loader that waited more than one second gives up and clears its key, so a
                // later getTile can queue the tile again.
                BaseMapTileServer.this.pendingKeys.remove(ck);
                return;
            }

            try {

                // Only x and y are converted before the URL is built; zoom is passed through
                // unchanged.
                Point p = TileUtility.googleTile(tileX, tileY, zoom);

                final String uri = String.format(Locale.US,
                        this.tileUrl, this.zoom, p.x, p.y);

                HttpURLConnection cnn = null;

                try {
                    cnn = (HttpURLConnection) new URL(uri).openConnection();
                    cnn.setRequestMethod("GET");
                    cnn.setDoOutput(false);
                    cnn.setConnectTimeout(60000);
                    cnn.setReadTimeout(60000);
                    cnn.connect();

                    int statusCode = cnn.getResponseCode();
                    // A non-200 response caches nothing; the finally block clears the key, so the
                    // tile can be requested again.
                    if (statusCode == HttpURLConnection.HTTP_OK) {

                        Bitmap b = null;

                        BufferedInputStream bis = new BufferedInputStream(
                                cnn.getInputStream(), 8192);
                        b = BitmapFactory.decodeStream(bis);
                        bis.close();

                        // decodeStream returns null when the body is not a decodable image.
                        if (b != null) {

                            // Cache the tile on the file system
                            saveTile(b, tileX, tileY, zoom);

                            // Cache in memory
                            if (BaseMapTileServer.this.cacheEnabled) {
                                // The next getTile call for this key finds the tile in memory.
                                cache.put(ck, new CacheItem(b));
                            }
                        }
                    }

                } catch (OutOfMemoryError ex) {
                    // Caught so that running out of memory while decoding does not kill the pool
                    // thread.
                    Log.e("SkyNav", "OutOfMemoryError creating bitmap");
                } catch (Exception ex) {
                    Log.e("SkyNav",
                            "Error getting basemap tile: " + uri + " "
                                    + ex.toString());
                } finally {
                    if (cnn != null)
                        cnn.disconnect();
                }

            } finally {
                // Always remove this thread as a pending item
                pendingKeys.remove(ck);
            }
        }
    }

    /**
     * Returns null when the file is missing, decoding fails or memory runs out; other exceptions
     * are swallowed silently.
     */
    private Bitmap loadFileTile(int x, int y, int zoom) {

        Bitmap b = null;

        try {
            synchronized (this.cacheDir) {
                File tile = new File(Application.getInstance().dataDir
                        + "/.cache2/" + zoom + "/" + x + "/", y + ".png");

                if (tile.exists()) {

                    BitmapFactory.Options bo = new BitmapFactory.Options();
                    bo.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    bo.inPurgeable = true;
                    b = BitmapFactory.decodeFile(
                            Application.getInstance().dataDir + "/.cache2/"
                                    + zoom + "/" + x + "/" + y + ".png", bo);
                }
            }
        } catch (OutOfMemoryError ex) {
            b = null;
        } catch (Exception ex) {
        }

        return b;
    }
}
