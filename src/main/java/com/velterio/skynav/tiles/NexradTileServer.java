/*
 * Produces 256-pixel radar map tiles and hands them to the map through getTile. Tiles are either
 * painted from weather blocks received over ADS-B or, when no ADS-B link is up but the network is,
 * downloaded from a tile service. getTile looks in a memory cache, then in PNG files under the
 * .radarcache directory, and otherwise queues a NexradTileTask on a four-thread pool. It returns
 * at once, possibly with null, and a later call picks up the finished tile. pendingKeys holds keys
 * with a queued task so a tile is queued only once at a time, and disk writes, reads and the wipe
 * done on new NEXRAD data all lock on cacheDir.
 */
package com.velterio.skynav.tiles;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.Log;

import com.velterio.skynav.Application;
import com.velterio.skynav.MercatorProjection;
import com.velterio.skynav.Utility;
import com.velterio.skynav.adsb.ADSBDataManager;
import com.velterio.skynav.entities.Coordinate;
import com.velterio.skynav.entities.PointD;
import com.velterio.skynav.entities.RectD;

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
 * Tile server implementation for ADS-B NEXRAD data.
 */
public class NexradTileServer implements ITileServer, ADSBDataManager.OnNexradReceivedListener {

    /**
     * Builds one tile for the x, y and zoom given at construction. run picks between rendering
     * ADS-B blocks and downloading, and whichever path succeeds writes the bitmap to disk and,
     * when enabled, to the memory cache.
     */
    class NexradTileTask implements Runnable {

        private int tileX;
        private int tileY;
        private int tileZ;
        /**
         * Time the task was queued; run compares it with the start time to drop tasks that waited
         * in the pool more than one second.
         */
        private long createdTime;

        public NexradTileTask(final int tileX, final int tileY, final int tileZ) {
            this.tileX = tileX;
            this.tileY = tileY;
            this.tileZ = tileZ;
            this.createdTime = System.currentTimeMillis();
        }

        /**
         * Writes the bitmap as dataDir/.radarcache/zoom/x/y.png, creating the folders first. It
         * holds the cacheDir lock shared with loadCachedTile and onNexradReceived, so a write
         * never interleaves with a read or a directory wipe. PNG is lossless, so the quality value
         * 85 has no effect, and failures are only logged, leaving the tile absent on disk.
         */
        private void saveTile(final Bitmap bitmap, final int tileX, final int tileY, final int zoomLevel) {
            try {
                synchronized (cacheDir) {
                    new File(Application.getInstance().dataDir + "/.radarcache/" + zoomLevel + "/" + tileX + "/").mkdirs();
                    FileOutputStream stream = new FileOutputStream(
                            Application.getInstance().dataDir + "/.radarcache/" + zoomLevel + "/" + tileX + "/" + tileY + ".png");
                    bitmap.compress(Bitmap.CompressFormat.PNG, 85, stream);
                    stream.flush();
                    stream.close();

                }
            } catch (Exception ex) {
                Log.e("SkyNav", "writeFileSystemTile: " + ex.toString());
            }
        }

        /**
         * Paints one tile from ADS-B data. It turns the tile's projected bounds into a
         * longitude/latitude box, asks ADSBDataManager for the block numbers inside it, draws the
         * coarse CONUS layer and, above zoom 6, the finer layer on top, then saves and caches the
         * result. The tile starts filled with emptyColor, so areas no block covers show that
         * background.
         */
        private void renderTile(final CacheKey key) {
            paint.setAntiAlias(false);
            paint.setStyle(Paint.Style.FILL);
            // SRC mode makes each rectangle replace the pixels beneath it, alpha included, so
            // drawing color 0 punches a transparent hole in the emptyColor background instead of
            // blending into it.
            paint.setXfermode(xfermode);

            // Stays as the logged message when an OutOfMemoryError is caught, since that branch
            // sets nothing.
            String errorMsg = "OutOfMemoryError creating bitmap";
            try {
                Bitmap bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(emptyColor);
                Canvas canvas = new Canvas(bitmap);

                RectD bb = TileUtility.tileBounds(key.x, key.y, key.zoom);
                // tileBounds gives projected coordinates; these four lines turn them into degrees
                // so the block lookup works in latitude and longitude.
                bb.bottom = MercatorProjection.yToLat(bb.bottom);
                bb.top = MercatorProjection.yToLat(bb.top);
                bb.left = MercatorProjection.xToLon(bb.left);
                bb.right = MercatorProjection.xToLon(bb.right);

                List<Integer> blocks = ADSBDataManager.getInstance().getFISBBlocks(new PointD(bb.left, bb.bottom),
                        new PointD(bb.right, bb.top));

                // One scratch buffer is reused for every block; 128 bytes hold a block's 4 rows of
                // 32 cells.
                byte[] data = new byte[128];

                drawConusBlocks(key, bitmap, canvas, blocks, data);
                // Finer blocks are drawn only from zoom 7 up, over the CONUS layer already on the
                // canvas.
                if (key.zoom > 6) {
                    drawFisbBlocks(key, bitmap, canvas, blocks, data);
                }

                saveTile(bitmap, tileX, tileY, this.tileZ);

                if (memoryCacheEnabled) {
                    tileCache.put(key, new CacheItem(bitmap));
                }
                // Returning here skips the error log below.
                return;
            } catch (OutOfMemoryError ex) {
            } catch (Exception ex) {
                ex.printStackTrace();
                errorMsg = "Error getting ADS-B nexrad tile: " + ex.toString();
            }

            Log.e("SkyNav", errorMsg);
        }

        /**
         * Draws the coarse blocks, each 32 cells wide and 4 rows tall. A cell is 0.125 degrees of
         * longitude by 1/12 degree of latitude, so a block spans 4 by 1/3 degrees, or 8 by 1/3
         * degrees at 60 degrees latitude or more where cells widen to 0.25. Blocks for which
         * getFISBBlockDataConus returns true are skipped; of the rest, an empty one is cleared to
         * transparent as a whole, and the others are painted cell by cell from data.
         */
        private void drawConusBlocks(final CacheKey key, final Bitmap bitmap, final Canvas canvas,
                final List<Integer> blocks, final byte[] data) {
            for (int num : blocks) {
                boolean hasData = ADSBDataManager.getInstance().getFISBBlockDataConus(num, data);
                if (hasData)
                    continue;

                boolean isEmpty = ADSBDataManager.getInstance().isConusFISBBlockEmpty(num);
                Coordinate coord = ADSBDataManager.convertBlockNumberToLatLon(num);

                float size = 0.125f;
                if (Math.abs(coord.y) >= 60.0) {
                    size = 0.25f;
                }

                if (isEmpty) {
                    float left = (float) MercatorProjection.lonToX(coord.x);
                    float top = (float) MercatorProjection.latToY(coord.y);
                    float right = (float) MercatorProjection.lonToX(coord.x + (32.0f * size));
                    // The block's far edge is 1/3 degree from coord.y, matching four rows of 1/12
                    // degree.
                    float bottom = (float) MercatorProjection.latToY(coord.y + (1.0f / 3.0f));

                    Point upperLeft = TileUtility.metersToTilePixels(left, top, key.x, key.y, this.tileZ);
                    Point lowerRight = TileUtility.metersToTilePixels(right, bottom, key.x, key.y, this.tileZ);

                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(0);
                    // Latitude coord.y + 1/3 is the larger one, so lowerRight.y holds the smaller
                    // pixel y and is passed as the rectangle's top.
                    canvas.drawRect(upperLeft.x, lowerRight.y, lowerRight.x, upperLeft.y, paint);
                } else if (!hasData) {
                    // i runs from 3 down to 0 while the data row is 3 - i, so data row 0 is drawn
                    // at the largest offset, coord.y + 3/12, and row 3 at coord.y itself. Example:
                    // cell i=2, j=5 reads data[37] and spans longitude coord.x + 0.625 to coord.x
                    // + 0.75 with 0.125-degree cells.
                    for (int i = 3; i >= 0; i--) {
                        double offsetY = coord.y + (i * (1.0f / 12.0f));
                        for (int j = 0; j < 32; j++) {
                            double offsetX = coord.x + (j * size);

                            int value = data[(3 - i) * 32 + j];
                            int color = 0;

                            // Value 1 and anything outside 0 to 7 keep color 0 and so clear the
                            // cell to transparent; value 0 maps to emptyColor.
                            switch (value) {
                            case 2:
                                color = Color.GREEN;
                                break;
                            case 3:
                                color = Color.YELLOW;
                                break;
                            case 4:
                                color = 0xFFFFC400;
                                break;
                            case 5:
                                color = 0xFFB80000;
                                break;
                            case 6:
                                color = Color.RED;
                                break;
                            case 7:
                                color = 0xFFFF00FF;
                                break;
                            case 0:
                                color = emptyColor;
                                break;
                            }

                            paint.setStyle(Paint.Style.FILL);
                            paint.setColor(color);
                            // setAlpha after setColor overrides the color's own alpha with 190;
                            // color 0 is left fully transparent.
                            if (color != 0) {
                                paint.setAlpha(190);
                            }

                            // Cells that would be emptyColor are not drawn, leaving the background
                            // fill already there.
                            if (color != emptyColor) {
                                float colorLeft = (float) MercatorProjection.lonToX(offsetX);
                                float colorTop = (float) MercatorProjection.latToY(offsetY);
                                float colorRight = (float) MercatorProjection.lonToX(offsetX + size);
                                float colorBottom = (float) MercatorProjection.latToY(offsetY + (1.0f / 12.0f));

                                Point cUpperLeft = TileUtility.metersToTilePixels(colorLeft, colorTop, key.x, key.y, this.tileZ);
                                Point cLowerRight = TileUtility.metersToTilePixels(colorRight, colorBottom, key.x, key.y, this.tileZ);

                                canvas.drawRect(cUpperLeft.x, cLowerRight.y, cLowerRight.x, cUpperLeft.y, paint);
                            }
                        }
                    }
                }
            }
        }

        /**
         * Downloads the prebuilt tile for this zoom, x and y and, if it decodes, saves and caches
         * it like a rendered one. A non-200 response or an undecodable body leaves nothing stored,
         * so a later getTile queues another attempt.
         */
        private void fetchTile(final CacheKey key) {
            final String urlTemplate = "http://tiles.example/mapcache/tms/1.0.0/radar@GoogleMapsCompatible/%d/%d/%d.png";
            // The service path takes zoom first, then x, then y, hence the order of the format
            // arguments.
            String urlStr = String.format(Locale.US, urlTemplate, tileZ, tileX, tileY);
            HttpURLConnection conn = null;
            try {
                URL url = new URL(urlStr);
                conn = (HttpURLConnection) url.openConnection();

                conn.setRequestMethod("GET");
                conn.setDoOutput(false);
                // Both connecting and reading are bounded by the same timeout.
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
                            tileCache.put(key, new CacheItem(bitmap));
                        }
                    }
                }
            } catch (OutOfMemoryError ex) {
                Log.e("SkyNav", "OutOfMemoryError creating bitmap");
            } catch (Exception ex) {
                Log.e("SkyNav", "Error getting nexrad tile: " + urlStr + " " + ex.toString());
            } finally {
                if (conn != null) {
                    // disconnect runs on every path, failures included, to release the connection.
                    conn.disconnect();
                }
            }
        }

        /**
         * Each task owns its Paint, so tasks running on different pool threads never share drawing
         * state.
         */
        private Paint paint = new Paint();
        private PorterDuffXfermode xfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC);

        /**
         * Draws the fine blocks with the same 4-row, 32-column layout as drawConusBlocks but
         * smaller cells: 0.025 degrees wide (0.05 at 60 degrees or more) and 1/60 degree tall, so
         * a block covers 0.8 by 1/15 degrees. An empty block is cleared whole. For a block that is
         * not empty and for which getFISBBlockData returns false, every cell is drawn, including
         * transparent ones.
         */
        private void drawFisbBlocks(final CacheKey key, final Bitmap bitmap, final Canvas canvas,
                final List<Integer> blocks, final byte[] data) {
            for (int num : blocks) {
                boolean hasData = ADSBDataManager.getInstance().getFISBBlockData(num, data);
                boolean isEmpty = ADSBDataManager.getInstance().isFISBBlockEmpty(num);
                Coordinate coord = ADSBDataManager.convertBlockNumberToLatLon(num);

                float size = 0.025f;
                if (Math.abs(coord.y) >= 60.0) {
                    size = 0.05f;
                }

                if (isEmpty) {
                    float left = (float) MercatorProjection.lonToX(coord.x);
                    float top = (float) MercatorProjection.latToY(coord.y);
                    float right = (float) MercatorProjection.lonToX(coord.x + (32.0f * size));
                    float bottom = (float) MercatorProjection.latToY(coord.y + (1.0f / 15.0f));

                    Point upperLeft = TileUtility.metersToTilePixels(left, top, key.x, key.y, this.tileZ);
                    Point lowerRight = TileUtility.metersToTilePixels(right, bottom, key.x, key.y, this.tileZ);

                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(0);
                    canvas.drawRect(upperLeft.x, lowerRight.y, lowerRight.x, upperLeft.y, paint);
                } else if (!hasData) {
                    for (int i = 3; i >= 0; i--) {
                        double offsetY = coord.y + (i * (1.0f / 60.0f));
                        for (int j = 0; j < 32; j++) {
                            double offsetX = coord.x + (j * size);

                            int value = data[(3 - i) * 32 + j];
                            int color = 0;

                            // Value 0 and any value outside 1 to 7 leave color 0, which SRC mode
                            // draws as a transparent cell over the CONUS layer below.
                            switch (value) {
                            case 1:
                                color = 0xFF29C429;
                                break;
                            case 2:
                                color = Color.GREEN;
                                break;
                            case 3:
                                color = Color.YELLOW;
                                break;
                            case 4:
                                color = 0xFFFFC400;
                                break;
                            case 5:
                                color = 0xFFB80000;
                                break;
                            case 6:
                                color = Color.RED;
                                break;
                            case 7:
                                color = 0xFFFF00FF;
                                break;
                            case 0:
                                color = 0;
                                break;
                            }

                            paint.setStyle(Paint.Style.FILL);
                            paint.setColor(color);
                            if (color != 0) {
                                paint.setAlpha(190);
                            }

                            float colorLeft = (float) MercatorProjection.lonToX(offsetX);
                            float colorTop = (float) MercatorProjection.latToY(offsetY);
                            float colorRight = (float) MercatorProjection.lonToX(offsetX + size);
                            float colorBottom = (float) MercatorProjection.latToY(offsetY + (1.0f / 60.0f));

                            Point cUpperLeft = TileUtility.metersToTilePixels(colorLeft, colorTop, key.x, key.y, this.tileZ);
                            Point cLowerRight = TileUtility.metersToTilePixels(colorRight, colorBottom, key.x, key.y, this.tileZ);

                            canvas.drawRect(cUpperLeft.x, cLowerRight.y, cLowerRight.x, cUpperLeft.y, paint);
                        }
                    }
                }
            }
        }

        /**
         * A task that spent more than 1000 ms between queuing and running only frees its key. For
         * example, one queued at t=0 that starts at t=1500 does no work, and the next getTile for
         * that tile can queue a fresh one. A live ADS-B connection selects rendering; otherwise
         * the tile is downloaded only if the network is up, and with neither nothing is produced.
         */
        @Override
        public void run() {
            CacheKey ckey = new CacheKey(tileX, tileY, tileZ);
            if (System.currentTimeMillis() - createdTime > 1000) {
                pendingKeys.remove(ckey);
                return;
            }
            try {
                if (ADSBDataManager.getInstance().isConnected()) {
                    renderTile(ckey);
                } else if (Application.getInstance().isNetworkConnected()) {
                    fetchTile(ckey);
                }
            } finally {
                // Removing the key in finally lets getTile queue the tile again even if rendering
                // or downloading threw.
                pendingKeys.remove(ckey);
            }
        }

    }

    // tile cache
    private Map<CacheKey, CacheItem> tileCache = Collections.synchronizedMap(new TileCache(Utility.getMinTileCacheRequired(36)));
    /**
     * Keys with a task queued or running; getTile checks it to avoid queuing the same tile twice.
     */
    private List<CacheKey> pendingKeys = Collections.synchronizedList(new ArrayList<CacheKey>());
    private ExecutorService executor;
    /**
     * Set in the constructor; when false, tiles go only to disk and getTile reloads them from
     * there.
     */
    private boolean memoryCacheEnabled = false;
    /**
     * Also serves as the lock object for every disk access to the tile cache.
     */
    private File cacheDir;

    /**
     * Background painted over each rendered tile before blocks are drawn, and the color
     * drawConusBlocks maps value 0 to.
     */
    private final int emptyColor = 0x88555555;

    public NexradTileServer() {
        this.cacheDir = new File(Application.getInstance().dataDir + "/" + ".radarcache/");
        // Four worker threads build tiles concurrently. The queue behind them is unbounded, so the
        // one-second age check in run keeps an old backlog from being worked through.
        this.executor = Executors.newFixedThreadPool(4);
        memoryCacheEnabled = Utility.getMemoryClass() > 40;
        // Registering makes onNexradReceived wipe both caches whenever new NEXRAD data arrives.
        ADSBDataManager.getInstance().registerNexradListener(this);
    }

    /**
     * Reads the tile's PNG from disk only if it was written less than 60 seconds ago. An older
     * file, e.g. one written at t=0 and read at t=61000, is ignored so that getTile requests a
     * fresh one. Any error or lack of memory yields null.
     */
    private Bitmap loadCachedTile(final int x, final int y, final int zoom) {
        Bitmap bitmap = null;

        try {
            synchronized (cacheDir) {
                File file = new File(Application.getInstance().dataDir + "/" + ".radarcache/" + zoom + "/" + x + "/", y + ".png");
                if (file.exists() && file.lastModified() > System.currentTimeMillis() - 60000) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    options.inPurgeable = true;
                    bitmap = BitmapFactory.decodeFile(
                            Application.getInstance().dataDir + "/" + ".radarcache/" + zoom + "/" + x + "/" + y + ".png", options);
                }
            }
        } catch (OutOfMemoryError ex) {
            bitmap = null;
        } catch (Exception ex) {
            bitmap = null;
        }

        return bitmap;
    }

    @Override
    public void clearCache() {
        // Bitmaps are not recycled here, since getTile may already have handed them out to be
        // drawn. They are left to the garbage collector.
        synchronized (tileCache) {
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
        ADSBDataManager.getInstance().unregisterNexradListener(this);
        super.finalize();
    }

    /**
     * Returns whatever is available now, possibly null or stale, and schedules work in the
     * background. A memory hit is reused unless it is recycled, or unless it is older than 30
     * seconds while ADS-B is disconnected; while connected, onNexradReceived clears the cache
     * instead.
     */
    @Override
    public Bitmap getTile(final int x, final int y, final int zoom) {
        Bitmap bitmap = null;

        final CacheKey key = new CacheKey(x, y, zoom);
        final CacheItem item = tileCache.get(key);

        if (item != null) {
            bitmap = item.bitmap;
        }

        // item.age() is reached only when bitmap is non-null, which means item was found.
        if (bitmap == null || bitmap.isRecycled() || (item.age() > 30000 && !ADSBDataManager.getInstance().isConnected())) {
            // With a task already queued, the null or stale bitmap is returned as is rather than
            // queuing again.
            if (pendingKeys.contains(key)) {
                return bitmap;
            }

            // attempt to load from storage
            bitmap = loadCachedTile(x, y, zoom);

            // The second pendingKeys check catches a task queued by another thread during the disk
            // read. In either case the result is stored in memory when enabled, instead of
            // queuing.
            if ((bitmap != null && !bitmap.isRecycled()) || pendingKeys.contains(key)) {
                if (memoryCacheEnabled) {
                    tileCache.remove(key);
                    tileCache.put(key, new CacheItem(bitmap));
                }
            } else {
                // not found in cache, create task to generate the tile
                pendingKeys.add(key);

                Runnable task = new NexradTileTask(x, y, zoom);
                executor.execute(task);
            }
        }

        return bitmap;
    }

    /**
     * The type argument is ignored; any update drops every memory and disk tile so the next
     * getTile renders from the new data. The wipe holds the cacheDir lock, so it cannot overlap a
     * tile being written or read.
     */
    @Override
    public void onNexradReceived(int type) {
        clearCache();

        synchronized (cacheDir) {
            Utility.deleteDirContents(cacheDir);
        }
    }

}
