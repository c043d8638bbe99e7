/*
 * Fetches weather data over HTTP from a receiver on its own network and turns the answers into map
 * tiles, text products (METARs, TAFs, AIRMETs, SIGMETs, TFRs, winds aloft, lightning) and
 * connection status for the rest of the app. One shared instance is set up by init, which starts a
 * background thread that keeps a session open and polls the signal every 10 s, plus a four-thread
 * pool that downloads tiles; destroy stops both. Every request sends the session id as the
 * dhsession cookie and holds one of four fair semaphore permits while connected, which caps
 * concurrent connections across the pool, the session thread and callers. Tiles are looked up in a
 * memory cache, then a disk cache under the external directory, then queued for download, keyed by
 * x, y, zoom and product; animated layers use the frame chosen by updateAnimations. Text fetches
 * block the calling thread and fall back to empty lists, null or the current time when the
 * receiver does not answer with 200.
 */
package com.velterio.skynav.xm;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.velterio.skynav.Application;
import com.velterio.skynav.R;
import com.velterio.skynav.Utility;
import com.velterio.skynav.entities.AirSigmet;
import com.velterio.skynav.entities.Metar;
import com.velterio.skynav.entities.PointD;
import com.velterio.skynav.entities.RectD;
import com.velterio.skynav.entities.Taf;
import com.velterio.skynav.entities.Tfr;
import com.velterio.skynav.tfr.TfrXMFeedReader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

public class XMManager {
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static XMManager instance;

    /**
     * Connect timeout in milliseconds, set on each request to the receiver.
     */
    private static final int WIFI_TIMEOUT = 60000;

    /**
     * The receiver on its own Wi-Fi network, at 10.1.11.1 unless the system property
     * com.velterio.skynav.xm.address names another address (runs and tests set 127.0.0.1).
     */
    private static final String RECEIVER_URL = "http://" + System.getProperty("com.velterio.skynav.xm.address", "10.1.11.1");

    /**
     * Time in milliseconds of the last answer from openSession or updateSignalStrength;
     * isConnected compares it with now, and releaseSession resets it to 0.
     */
    private long lastResponseTime = 0;

    /**
     * Null while no session is held; openSession sets it, and updateSignalStrength or a failed
     * openSession clears it.
     */
    private String sessionId;

    /**
     * Last strength the receiver reported; it keeps its old value when a read fails or the answer
     * carries none.
     */
    private SignalStats.SignalStrength signalStrength = SignalStats.SignalStrength.None;
    /**
     * Time in milliseconds of the last frame step, so updateAnimations advances at most once every
     * 4 s.
     */
    private long lastAnimationUpdate;

    /**
     * Newest product time per layer, filled only by successful getLayerTimestamp and
     * getTextProductTimestamp calls and read by getCachedLayerTimestamp.
     */
    private Map<XMProductType, DateTime> layerTimestamps = new HashMap<XMProductType, DateTime>();

    /**
     * Layers the map shows; getOldestLayerTimestamp walks this list.
     */
    private List<XMProductType> selectedTileLayers = new ArrayList<XMProductType>();
    /**
     * Replaced as a whole by updateLightningStrikes, so a list a caller already holds is not
     * changed afterwards.
     */
    private List<PointD> lightningStrikes = new ArrayList<PointD>();

    /**
     * Logo bitmaps, decoded on first use and decoded again if they were recycled.
     */
    private Bitmap baronLogo, poweredByBaronLogo, baronLogoCompact;

    /**
     * Synchronized because download tasks on pool threads put tiles while getTile reads; the size
     * argument is 32 when the memory class is at least 40, otherwise 10.
     */
    private  Map<CacheKey, Bitmap> tileCache = Collections.synchronizedMap(new TileCache<CacheKey, Bitmap>(Utility.getMemoryClass() >= 40 ? 32 : 10));
    /**
     * When false, decoded tiles are not kept in memory, so each getTile call goes to disk or the
     * network.
     */
    private boolean cacheTiles = false;
    private ExecutorService executor;
    private SessionReleaseThread releaseThread;

    /**
     * Keys requested but not yet stored; getTile uses it to avoid queuing a tile twice, and a task
     * whose key has been removed returns without downloading.
     */
    private List<CacheKey> loadingQueue = Collections.synchronizedList(new ArrayList<CacheKey>());

    /**
     * Current animation frame, 0 to 4; frame 0 maps animated layers onto the plain product path.
     */
    private int animationFrame = 0;

    /**
     * Only set by Play and Stop and read by isPlaying.
     */
    private boolean playing = false;

    /**
     * Volatile because tile loads on pool threads read it while a text fetch on another thread
     * sets it; a single flag, so the first of two overlapping bulk fetches to finish clears it.
     */
    private volatile boolean longRunningUpdate = false;

    /**
     * Four fair permits: every connection to the receiver holds one, so at most four are open at
     * once and waiting threads get permits in arrival order.
     */
    private Semaphore connectionPermits = new Semaphore(4, true);

    /**
     * Stores a tile at externalDir/xm/<product path>/<z>/<x>/<y>.png, the same layout as the
     * receiver's /tms URLs, so loadTileFromDisk finds it by the same numbers.
     */
    private void saveTileToDisk(Bitmap bitmap, int x, int y, int z, XMProductType pType) {
        File path = new File(Application.getInstance().externalDir + "/xm/" + getProductPath(pType) + "/" + z + "/" + x + "/" + y + ".png");

        // Creates the zoom and x directories on the first tile stored there.
        path.getParentFile().mkdirs();

        // An older copy is removed first so the new file gets a fresh modified time, which the
        // freshness test in loadTileFromDisk relies on.
        if (path.exists()) {
            path.delete();
        }

        try {
            path.createNewFile();
            FileOutputStream fos = new FileOutputStream(path);
            // PNG is lossless, so the quality value of 100 has no effect; write errors are ignored
            // and the tile is simply fetched again later.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        } catch (IOException ex) {
        }
    }

    /**
     * Returns null when the file is missing, too old or cannot be decoded, which makes getTile
     * queue a download.
     */
    private Bitmap loadTileFromDisk(int x, int y, int z, XMProductType pType) {
        File path = new File(Application.getInstance().externalDir + "/xm/" + getProductPath(pType) + "/" + z + "/" + x + "/" + y + ".png");

        // Cached tiles are used for one minute, or two during a long running update
        if (path.exists() && (path.lastModified() > System.currentTimeMillis() - 60000 || (longRunningUpdate && path.lastModified() > System.currentTimeMillis() - 120000))) {
            try {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // RGB_565 uses two bytes per pixel instead of four, at the cost of the alpha
                // channel.
                opts.inPreferredConfig = Bitmap.Config.RGB_565;

                return BitmapFactory.decodeFile(path.getAbsolutePath(), opts);
            } catch (OutOfMemoryError ex) {
            }
        }

        return null;
    }

    /**
     * Maps a product to the path segment used both in receiver URLs and on disk; for example
     * RADAR_ANIMATED gives "radar-3" on frame 3 and "radar" on frame 0.
     */
    private String getProductPath(XMProductType pType) {
        String animPostfix = "";

        // Animated layers are stored per frame with a "-<frame>" suffix
        if (animationFrame != 0) {
            animPostfix = "-" + animationFrame;
        }

        switch (pType) {
            case RADAR:
                return "radar";
            case RADAR_ANIMATED:
                return "radar" + animPostfix;
            case CANADA_RADAR:
                return "canadaradar";
            case CANADA_RADAR_ANIMATED:
                return "canadaradar" + animPostfix;
            case PUERTO_RICO_RADAR:
                return "puertoricoradar";
            case PUERTO_RICO_RADAR_ANIMATED:
                return "puertoricoradar" + animPostfix;
            case PRECIP_TYPE:
                return "prectype";
            case CANADA_COVERAGE:
                return "canadacoverage";
            case USA_COVERAGE:
                return "uscoverage";
            case ECHO_TOPS:
                return "echotops";
            case ECHO_TOPS_ANIMATED:
                return "echotops" + animPostfix;
            case SATELLITE_MOSAIC:
                return "satellitemosaic";
            case SATELLITE_MOSAIC_ANIMATED:
                return "satellitemosaic" + animPostfix;
            case WINDS_ALOFT:
                return "winds";
            case LIGHTNING:
                return "lightning";
            case TFR:
                return "tfr";
        }

        // METAR, TAF, AIRMET, SIGMET, PIREP, ZDI, TURBULENCE, ICING_POTENTIAL and SLD have no case
        // and get the empty string.
        return "";
    }

    public enum XMProductType {
        RADAR,
        RADAR_ANIMATED,
        CANADA_RADAR,
        CANADA_RADAR_ANIMATED,
        PUERTO_RICO_RADAR,
        PUERTO_RICO_RADAR_ANIMATED,
        ECHO_TOPS,
        ECHO_TOPS_ANIMATED,
        SATELLITE_MOSAIC,
        SATELLITE_MOSAIC_ANIMATED,
        PRECIP_TYPE,
        CANADA_COVERAGE,
        USA_COVERAGE,
        METAR,
        TAF,
        AIRMET,
        SIGMET,
        PIREP,
        TFR,
        LIGHTNING,
        WINDS_ALOFT,
        ZDI,
        TURBULENCE,
        ICING_POTENTIAL,
        SLD
    }

    /**
     * Downloads one tile on a pool thread, writes it to disk and, when caching is on, to memory,
     * then clears its key from loadingQueue.
     */
    private class TileDownloadTask implements Runnable {
        private int tileX, tileY, tileZoom;
        private XMProductType productType;

        public TileDownloadTask(int x, int y, int z, XMProductType pType) {
            tileX = x;
            tileY = y;
            tileZoom = z;
            productType = pType;
        }

        @Override
        public void run() {
            CacheKey key = new CacheKey(tileX, tileY, tileZoom, productType);

            // A key removed by clearLoadingQueue before the task starts cancels the download here.
            if (!loadingQueue.contains(key))
                return;

            // The frame suffix is read now, when the task runs, not when getTile queued it; for
            // example RADAR_ANIMATED on frame 2, zoom 7, x 30, y 48 gives RECEIVER_URL +
            // "/tms/radar-2/7/30/48.png".
            String url = RECEIVER_URL + "/tms/" + getProductPath(productType) + "/" + tileZoom + "/" + tileX + "/" + tileY + ".png";
            HttpURLConnection conn = null;

            try {
                // Waits at most 1 s for a permit; on timeout or interrupt the key is dropped so a
                // later getTile can queue the tile again.
                if (!connectionPermits.tryAcquire(1, TimeUnit.SECONDS)) {
                    loadingQueue.remove(key);

                    return;
                }
            } catch (InterruptedException ex) {
                loadingQueue.remove(key);

                return;
            }

            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setRequestMethod("GET");
                conn.setDoOutput(false);
                conn.setRequestProperty("Cookie", "dhsession=" + sessionId);
                conn.setConnectTimeout(WIFI_TIMEOUT);
                conn.connect();

                // Any other status, a null bitmap or an exception leaves the key in loadingQueue,
                // so getTile does not ask for that tile again until clearLoadingQueue runs.
                if (conn.getResponseCode() == 200) {
                    BufferedInputStream iStream = new BufferedInputStream(conn.getInputStream(), 8192);

                    Bitmap bitmap = BitmapFactory.decodeStream(iStream);

                    iStream.close();

                    if (bitmap != null) {
                        // Written to disk before the key is cleared, so a getTile that then finds
                        // the key gone reads the new file.
                        saveTileToDisk(bitmap, tileX, tileY, tileZoom, productType);

                        if (cacheTiles) {
                            tileCache.put(key, bitmap);
                        }

                        loadingQueue.remove(key);
                    }
                }
            } catch (OutOfMemoryError ex) {
                Log.e("SkyNav", "OutOfMemoryError creating bitmap");
            } catch (Exception ex) {
                Log.e("SkyNav", "Error getting XM tile: " + url + " " + ex.toString());
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }

            // Released after the connection is closed, on every path that acquired the permit.
            connectionPermits.release();
        }
    }

    /**
     * Keeps the session while the manager runs: opens one when there is none and reads the
     * signal every 10 s, each answer counting as a response for isConnected. A refused read
     * drops the session, and a new one is opened at once. destroy stops it.
     */
    private class SessionReleaseThread extends Thread {
        /**
         * Volatile so the loop sees a stop set by destroy on another thread.
         */
        public volatile boolean stopRequested;

        SessionReleaseThread() {
            super("XM Session");
        }

        @Override
        public void run() {
            while (!stopRequested) {
                // With no session, one is opened and the signal read once it succeeds; with a
                // session whose read fails for any reason, a new session is opened and read again.
                if (sessionId == null && openSession())
                    updateSignalStrength();
                else if (sessionId != null && !updateSignalStrength() && openSession())
                    updateSignalStrength();

                // stopRequested is tested inside the same lock destroy takes before notify, so a
                // stop set just before the wait is not missed and a stop during the wait ends it
                // at once.
                synchronized (this) {
                    try {
                        if (!stopRequested)
                            wait(10000);
                    } catch (InterruptedException ex) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Asks the receiver for a session; it answers with the dhsession cookie that every later
     * request sends. False when there is no receiver or it gives no session.
     */
    private boolean openSession() {
        // Blocks until a permit is free, so under heavy tile loading the session thread can wait
        // here.
        try {
            connectionPermits.acquire();
        } catch (InterruptedException ex) {
            return false;
        }

        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(RECEIVER_URL + "/session/open").openConnection();
            conn.setRequestMethod("GET");
            conn.setDoOutput(false);
            conn.setConnectTimeout(WIFI_TIMEOUT);
            conn.connect();

            // Example: "dhsession=abc123; Path=/" gives the session id "abc123".
            String cookie = conn.getHeaderField("Set-Cookie");
            if (conn.getResponseCode() == 200 && cookie != null && cookie.startsWith("dhsession=")) {
                sessionId = cookie.substring("dhsession=".length()).split(";")[0];
                lastResponseTime = System.currentTimeMillis();
            }
        } catch (Exception ex) {
            // A failed connection always clears the session; a non-200 answer or a missing cookie
            // leaves sessionId as it was.
            sessionId = null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            connectionPermits.release();
        }

        // True whenever a session id is held afterwards, which can be an earlier one when this
        // answer carried no usable cookie.
        return sessionId != null;
    }

    /**
     * Reads the receiver's signal quality (SignalStatsFeedReader). False, with the session
     * dropped, when the receiver no longer knows the session.
     */
    private boolean updateSignalStrength() {
        try {
            connectionPermits.acquire();
        } catch (InterruptedException ex) {
            return false;
        }

        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(RECEIVER_URL + "/signal").openConnection();
            conn.setRequestMethod("GET");
            conn.setDoOutput(false);
            conn.setConnectTimeout(WIFI_TIMEOUT);
            conn.setRequestProperty("Cookie", "dhsession=" + sessionId);
            conn.connect();

            // Only a 200 answer counts as a response for isConnected.
            if (conn.getResponseCode() == 200) {
                InputStream load = new BufferedInputStream(conn.getInputStream());
                SignalStats stats = SignalStatsFeedReader.parseXML(load);
                load.close();

                if (stats.signalStrength != null)
                    signalStrength = stats.signalStrength;
                lastResponseTime = System.currentTimeMillis();
                return true;
            }

            // Any status other than 200 drops the session so the session thread opens a new one;
            // an exception leaves it in place.
            sessionId = null;
        } catch (Exception ex) {
            Log.e("SkyNav", "XM signal: " + ex.toString());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            connectionPermits.release();
        }

        return false;
    }

    /**
     * Tells the receiver to end the session; skipped when there is no id or it is empty, and
     * errors are ignored.
     */
    final void releaseSession() {
        if (sessionId != null && sessionId.compareTo("") != 0) {
            try {
                connectionPermits.acquire();
            } catch (InterruptedException ex) {
                return;
            }

            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(RECEIVER_URL + "/session/release").openConnection();

                conn.setRequestMethod("GET");
                conn.setDoOutput(false);
                conn.setConnectTimeout(WIFI_TIMEOUT);
                conn.setRequestProperty("Cookie", "dhsession=" + sessionId);
                conn.connect();

                if (conn.getResponseCode() == 200) {
                    // Zero makes isConnected false at once instead of after 60 s; sessionId itself
                    // is not cleared here.
                    lastResponseTime = 0;
                }

                conn.disconnect();
            } catch (Exception ex) {
            }

            connectionPermits.release();
        }
    }

    public static XMManager getInstance() {
        if (instance == null) {
            instance = new XMManager();
        }

        return instance;
    }

    /**
     * Only sets the flag read by isPlaying; frame stepping is done by updateAnimations.
     */
    public void Play() {
        playing = true;
    }

    public void Stop() {
        playing = false;
    }

    /**
     * Cancels queued downloads that have not started and lets getTile queue those tiles again.
     */
    public void clearLoadingQueue() {
        loadingQueue.clear();
    }

    /**
     * Stops the session thread and the download pool; init calls it first, so it must work when
     * neither exists yet.
     */
    public void destroy() {
        if (releaseThread != null) {
            // notify needs the thread's monitor, the same one the thread waits on, so a thread in
            // its 10 s wait wakes and sees the stop.
            synchronized (releaseThread) {
                releaseThread.stopRequested = true;
                releaseThread.notify();
            }
        }

        // The XMManagerTask runs on its own thread, so destroy returns without waiting for any
        // network work it does.
        XMManagerTask task = new XMManagerTask(this);
        Thread thread = new Thread(task, "XM Release Session");
        thread.start();

        // shutdown lets tasks already queued run but accepts no new ones, so getTile must not be
        // called again until init creates a new pool.
        if (executor != null) {
            executor.shutdown();
        }
    }

    /**
     * Fetches all AIRMETs; returns an empty list when interrupted while waiting for a permit, on a
     * non-200 answer or on failure.
     */
    public List<AirSigmet> getAirmets() {
        List<AirSigmet> ret = new ArrayList<AirSigmet>();
        HttpURLConnection conn = null;
        InputStream load = null;

        try {
            connectionPermits.acquire();
        } catch (InterruptedException ex) {
            return ret;
        }

        try {
            // Set for the whole bulk download so tile loads accept disk tiles up to two minutes
            // old while the connection is busy.
            longRunningUpdate = true;

            conn = (HttpURLConnection) new URL(RECEIVER_URL + "/text/airmet.xml").openConnection();
            conn.setRequestMethod("GET");
            conn.setDoOutput(false);
            conn.setConnectTimeout(WIFI_TIMEOUT);
            conn.setRequestProperty("Cookie", "dhsession=" + sessionId);
            conn.connect();

            if (conn.getResponseCode() == 200) {
                load = new BufferedInputStream(conn.getInputStream(), 8192);

                ret = AirSigmetFeedReader.readAirSigmets(load);

                load.close();
            }

        } catch (Exception ex) {
            Log.e("SkyNav", "getAirmets: " + ex.toString());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            longRunningUpdate = false;
        }

        connectionPermits.release();

        return ret;
    }

    /**
     * Lists the text products the receiver offers; waits at most 2 s for a permit and returns an
     * empty list if none was free.
     */
    public List<XMProductType> getAvailableTextProducts() {
        List<XMProductType> ret = new ArrayList<XMProductType>();
        HttpURLConnection conn = null;
        InputStream load = null;

        boolean acquired = false;

        try {
            // When no permit comes within 2 s, the request is skipped and nothing is released.
            acquired = connectionPermits.tryAcquire(2, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            return ret;
        }

        if (acquired) {
            try {
                conn = (HttpURLConnection) new URL(RECEIVER_URL + "/text").openConnection();
                conn.setRequestMethod("GET");
                conn.setDoOutput(false);
                conn.setConnectTimeout(WIFI_TIMEOUT);
                conn.setRequestProperty("Cookie", "dhsession=" + sessionId);
                conn.connect();

                if (conn.getResponseCode() == 200) {
                    load = new BufferedInputStream(conn.getInputStream());

                    ret = TextProductsFeedReader.parseXML(load);

                    load.close();
                }

            } catch (Exception ex) {
                Log.e("SkyNav", "getAvailableTextProducts: " + ex.toString());
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }

            connectionPermits.release();
        }

        return ret;
    }

    /**
     * Lists the tile layers the receiver offers from the /tms root, with the same 2 s permit wait
     * and empty-list fallback as getAvailableTextProducts.
     */
    public List<XMProductType> getAvailableTileLayers() {
        List<XMProductType> ret = new ArrayList<XMProductType>();
        HttpURLConnection conn = null;
        InputStream load = null;

        boolean acquired = false;

        try {
            acquired = connectionPermits.tryAcquire(2, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            return ret;
        }

        if (acquired) {
            try {
                conn = (HttpURLConnection) new URL(RECEIVER_URL + "/tms").openConnection();
                conn.setRequestMethod("GET");
                conn.setDoOutput(false);
                conn.setConnectTimeout(WIFI_TIMEOUT);
                conn.setRequestProperty("Cookie", "dhsession=" + sessionId);
                conn.connect();

                if (conn.getResponseCode() == 200) {
                    load = new BufferedInputStream(conn.getInputStream());

                    ret = TileLayerFeedReader.parseXML(load);

                    load.close();
                }

            } catch (Exception ex) {
                Log.e("SkyNav", "getAvailableTileLayers: " + ex.toString());
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }

            connectionPermits.release();
        }

        return ret;
    }

    /**
     * Decodes the logo on first use or after it was recycled; null when memory runs out.
     */
    public Bitmap getBaronLogo() {
        if (baronLogo == null || baronLogo.isRecycled()) {
            try {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
                // ARGB_8888 keeps the logo's transparency; purgeable pixels may be dropped by the
                // system and decoded again when drawn.
                opts.inPurgeable = true;
                baronLogo = BitmapFactory.decodeResource(Application.getInstance().getResources(), R.drawable.baron_standard, opts);
            } catch (OutOfMemoryError ex) {
                baronLogo = null;
            }
        }

        return baronLogo;
    }

    public Bitmap getBaronLogoCompact() {
        if (baronLogoCompact == null || baronLogoCompact.isRecycled()) {
            try {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
                opts.inPurgeable = true;
                baronLogoCompact = BitmapFactory.decodeResource(Application.getInstance().getResources(), R.drawable.baron_compact, opts);
            } catch (OutOfMemoryError ex) {
                baronLogoCompact = null;
            }
        }

        return baronLogoCompact;
    }

    /**
     * Returns the last stored time without a request; null when none has been fetched for this
     * type.
     */
    public DateTime getCachedLayerTimestamp(XMProductType productType) {
        return layerTimestamps.get(productType);
    }

    /**
     * Fetches the layer's metadata and stores its time in layerTimestamps; the result is the
     * current time when the request fails and null only when interrupted while waiting for a
     * permit.
     */
    public DateTime getLayerTimestamp(XMProductType productType) {
        DateTime ret = new DateTime();
        HttpURLConnection conn = null;
        InputStream load = null;

        try {
            connectionPermits.acquire();
        } catch (InterruptedException ex) {
            return null;
        }

        try {
            // Uses the current frame suffix, so an animated layer's time is read for whichever
            // frame is active.
            conn = (HttpURLConnection) new URL(RECEIVER_URL + "/tms/" + getProductPath(productType)).openConnection();
            conn.setRequestMethod("GET");
            conn.setDoOutput(false);
            conn.setConnectTimeout(WIFI_TIMEOUT);
            conn.setRequestProperty("Cookie", "dhsession=" + sessionId);
            conn.connect();

            if (conn.getResponseCode() == 200) {
                load = new BufferedInputStream(conn.getInputStream());

                ret = TileMetadataFeedReader.parseXML(load);

                load.close();

                layerTimestamps.remove(productType);
                layerTimestamps.put(productType, ret);
            }

        } catch (Exception ex) {
            Log.e("SkyNav", "getLayerTimestamp: " + ex.toString());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        connectionPermits.release();

        return ret;
    }

    /**
     * Returns the live list from the last updateLightningStrikes call.
     */
    public List<PointD> getLightningStrikes() {
        return lightningStrikes;
    }

    /**
     * The station id goes into the query as given; returns the first METAR parsed, or null when
     * none comes back or the request fails.
     */
    public Metar getMetar(String stationId) {
        Metar ret = null;
        List<Metar> vals = new ArrayList<Metar>();
        HttpURLConnection conn = null;
        InputStream load = null;

        try {
            connectionPermits.acquire();
        } catch (InterruptedException ex) {
            return null;
        }

        try {
            conn = (HttpURLConnection) new URL(RECEIVER_URL + "/text/metar.xml?id=" + stationId).openConnection();
            conn.setRequestMethod("GET");
            conn.setDoOutput(false);
            conn.setConnectTimeout(WIFI_TIMEOUT);
            conn.setRequestProperty("Cookie", "dhsession=" + sessionId);
            conn.connect();

            if (conn.getResponseCode() == 200) {
                load = new BufferedInputStream(conn.getInputStream());

                vals = MetarFeedReader.readMetars(load);

                load.close();
            }

        } catch (Exception ex) {
            Log.e("SkyNav", "getMetars: " + ex.toString());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        connectionPermits.release();

        if (vals.size() > 0) {
            ret = vals.get(0);
        }

        return ret;
    }

    /**
     * Fetches every METAR the receiver holds as one bulk download, with an empty list on failure.
     */
    public List<Metar> getMetars() {
        List<Metar> ret = new ArrayList<Metar>();
        HttpURLConnection conn = null;
        InputStream load = null;

        try {
            connectionPermits.acquire();
        } catch (InterruptedException ex) {
            return ret;
        }

        try {
            longRunningUpdate = true;

            conn = (HttpURLConnection) new URL(RECEIVER_URL + "/text/metar.xml").openConnection();
            conn.setRequestMethod("GET");
            conn.setDoOutput(false);
            conn.setConnectTimeout(WIFI_TIMEOUT);
            conn.setRequestProperty("Cookie", "dhsession=" + sessionId);
            conn.connect();

            if (conn.getResponseCode() == 200) {
                load = new BufferedInputStream(conn.getInputStream(), 8192);

                ret = MetarFeedReader.readMetars(load);

                load.close();
            }

        } catch (Exception ex) {
            Log.e("SkyNav", "getMetars: " + ex.toString());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            longRunningUpdate = false;
        }

        connectionPermits.release();

        return ret;
    }

    /**
     * Asks for METARs inside a square box around the point; an empty list on failure.
     */
    public List<Metar> getNearestMetars(float latitude, float longitude, float radius) {
        List<Metar> ret = new ArrayList<Metar>();
        HttpURLConnection conn = null;
        InputStream load = null;

        // Radius divided by 60 gives degrees, applied to latitude and longitude alike; for example
        // radius 30 gives 0.5.
        float delta = radius / 60.0f;

        RectD bbox = new RectD();
        bbox.left = longitude - delta;
        bbox.right = longitude + delta;
        bbox.top = latitude + delta;
        bbox.bottom = latitude - delta;

        try {
            connectionPermits.acquire();
        } catch (InterruptedException ex) {
            return ret;
        }

        try {
            // Locale.US keeps a dot as the decimal mark; latitude 40, longitude -105, radius 30
            // give bb=39.500000,-105.500000,40.500000,-104.500000 in bottom, left, top, right
            // order.
            conn = (HttpURLConnection) new URL(String.format(Locale.US, RECEIVER_URL + "/text/metar.xml?bb=%f,%f,%f,%f", bbox.bottom, bbox.left, bbox.top, bbox.right)).openConnection();
            conn.setRequestMethod("GET");
            conn.setDoOutput(false);
            conn.setConnectTimeout(WIFI_TIMEOUT);
            conn.setRequestProperty("Cookie", "dhsession=" + sessionId);
            conn.connect();

            if (conn.getResponseCode() == 200) {
                load = new BufferedInputStream(conn.getInputStream(), 8192);

                ret = MetarFeedReader.readMetars(load);

                load.close();
            }

        } catch (Exception ex) {
            Log.e("SkyNav", "getNearestMetars: " + ex.toString());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        connectionPermits.release();

        return ret;
    }

    /**
     * Same box as getNearestMetars, sent to the TAF feed; an empty list on failure.
     */
    public List<Taf> getNearestTafs(float latitude, float longitude, float radius) {
        List<Taf> ret = new ArrayList<Taf>();
        HttpURLConnection conn = null;
        InputStream load = null;

        float delta = radius / 60.0f;

        RectD bbox = new RectD();
        bbox.left = longitude - delta;
        bbox.right = longitude + delta;
        bbox.top = latitude + delta;
        bbox.bottom = latitude - delta;

        try {
            connectionPermits.acquire();
        } catch (InterruptedException ex) {
            return ret;
        }

        try {
            conn = (HttpURLConnection) new URL(String.format(Locale.US, RECEIVER_URL + "/text/taf.xml?bb=%f,%f,%f,%f", bbox.bottom, bbox.left, bbox.top, bbox.right)).openConnection();
            conn.setRequestMethod("GET");
            conn.setDoOutput(false);
            conn.setConnectTimeout(WIFI_TIMEOUT);
            conn.setRequestProperty("Cookie", "dhsession=" + sessionId);
            conn.connect();

            if (conn.getResponseCode() == 200) {
                load = new BufferedInputStream(conn.getInputStream(), 8192);

                ret = TafFeedReader.readTafs(load);

                load.close();
            }

        } catch (Exception ex) {
            Log.e("SkyNav", "getNearestTafs: " + ex.toString());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        connectionPermits.release();

        return ret;
    }

    /**
     * Uses only stored times, so it makes no request; for stored times 10:05 and 10:02 on two
     * selected layers it returns 10:02, and null when none of them has a time.
     */
    public DateTime getOldestLayerTimestamp() {
        DateTime ret = null;

        for (XMProductType type : selectedTileLayers) {
            DateTime timeStamp = getCachedLayerTimestamp(type);

            if (timeStamp != null) {
                if (ret == null || timeStamp.compareTo(ret) < 0)
                    ret = timeStamp;
            }
        }

        return ret;
    }

    public Bitmap getPoweredByBaronLogo() {
        if (poweredByBaronLogo == null || poweredByBaronLogo.isRecycled()) {
            try {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
                opts.inPurgeable = true;
                poweredByBaronLogo = BitmapFactory.decodeResource(Application.getInstance().getResources(), R.drawable.baron_poweredby, opts);
            } catch (OutOfMemoryError ex) {
                poweredByBaronLogo = null;
            }
        }

        return poweredByBaronLogo;
    }

    /**
     * Returns the live list, so changes by the caller apply here too.
     */
    public List<XMProductType> getSelectedTileLayers() {
        return selectedTileLayers;
    }

    /**
     * Fetches all SIGMETs through the same reader as AIRMETs; an empty list on failure.
     */
    public List<AirSigmet> getSigmets() {
        List<AirSigmet> ret = new ArrayList<AirSigmet>();
        HttpURLConnection conn = null;
        InputStream load = null;

        try {
            connectionPermits.acquire();
        } catch (InterruptedException ex) {
            return ret;
        }

        try {
            longRunningUpdate = true;

            conn = (HttpURLConnection) new URL(RECEIVER_URL + "/text/sigmet.xml").openConnection();
            conn.setRequestMethod("GET");
            conn.setDoOutput(false);
            conn.setConnectTimeout(WIFI_TIMEOUT);
            conn.setRequestProperty("Cookie", "dhsession=" + sessionId);
            conn.connect();

            if (conn.getResponseCode() == 200) {
                load = new BufferedInputStream(conn.getInputStream(), 8192);

                ret = AirSigmetFeedReader.readAirSigmets(load);

                load.close();
            }

        } catch (Exception ex) {
            Log.e("SkyNav", "getSigmets: " + ex.toString());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            longRunningUpdate = false;
        }

        connectionPermits.release();

        return ret;
    }

    public SignalStats.SignalStrength getSignalStrength() {
        return signalStrength;
    }

    /**
     * Fetches the TFR list and then refreshes the TFR product time.
     */
    public List<Tfr> getTFRs() {
        // Stays null unless the receiver's list is read, so the TFR updater keeps the TFRs it has.
        List<Tfr> ret = null;
        HttpURLConnection conn = null;
        InputStream load = null;

        try {
            connectionPermits.acquire();
        } catch (InterruptedException ex) {
            return ret;
        }

        try {
            longRunningUpdate = true;

            conn = (HttpURLConnection) new URL(RECEIVER_URL + "/text/tfr.xml").openConnection();
            conn.setRequestMethod("GET");
            conn.setDoOutput(false);
            conn.setConnectTimeout(WIFI_TIMEOUT);
            conn.setRequestProperty("Cookie", "dhsession=" + sessionId);
            conn.connect();

            if (conn.getResponseCode() == 200) {
                load = new BufferedInputStream(conn.getInputStream(), 8192);

                ret = TfrXMFeedReader.readTFRs(load);

                load.close();
            }

        } catch (Exception ex) {
            Log.e("SkyNav", "getTFRs: " + ex.toString());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            longRunningUpdate = false;
        }

        connectionPermits.release();

        // Called only after the permit is released, because getTextProductTimestamp takes a permit
        // of its own and holding two per call could block when all four are in use.
        getTextProductTimestamp(XMProductType.TFR);

        return ret;
    }

    /**
     * Fetches a text product's metadata time and stores it in layerTimestamps; returns the current
     * time on a failed request and null only when interrupted.
     */
    public DateTime getTextProductTimestamp(XMProductType productType) {
        DateTime ret = new DateTime();
        HttpURLConnection conn = null;
        InputStream load = null;

        try {
            connectionPermits.acquire();
        } catch (InterruptedException ex) {
            return null;
        }

        try {
            // For example TFR gives "/text/tfr"; types without a path give "/text/".
            conn = (HttpURLConnection) new URL(RECEIVER_URL + "/text/" + getProductPath(productType)).openConnection();
            conn.setRequestMethod("GET");
            conn.setDoOutput(false);
            conn.setConnectTimeout(WIFI_TIMEOUT);
            conn.setRequestProperty("Cookie", "dhsession=" + sessionId);
            conn.connect();

            if (conn.getResponseCode() == 200) {
                load = new BufferedInputStream(conn.getInputStream());

                ret = TextMetadataFeedReader.parseXML(load);

                load.close();

                layerTimestamps.remove(productType);
                layerTimestamps.put(productType, ret);
            }

        } catch (Exception ex) {
            Log.e("SkyNav", "getTextProductTimestamp: " + ex.toString());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        connectionPermits.release();

        return ret;
    }

    /**
     * Returns the tile from memory or disk, or queues a download and returns null, so the caller
     * must ask again later to get the downloaded tile.
     */
    public Bitmap getTile(int x, int y, int z, XMProductType productType) {
        CacheKey key = new CacheKey(x, y, z, productType);
        Bitmap bitmap = tileCache.get(key);

        if (bitmap == null || bitmap.isRecycled()) {
            // While a download for this key is pending, the disk is not read and null is returned.
            if (!loadingQueue.contains(key)) {
                bitmap = loadTileFromDisk(x, y, z, productType);

                if (bitmap == null || bitmap.isRecycled()) {
                    // Checked again after the disk read, during which another caller may have
                    // queued the same key.
                    if (!loadingQueue.contains(key)) {
                        loadingQueue.add(key);

                        // executor exists only after init, which must run before the first tile is
                        // requested.
                        executor.execute(new TileDownloadTask(x, y, z, productType));
                    }
                } else if (cacheTiles) {
                    tileCache.put(key, bitmap);
                }
            }
        }

        return bitmap;
    }

    /**
     * Asks for winds at one altitude, sent as the range alt,alt; for example 40.0, -105.0 at 9000
     * gives "/text/winds.xml?point=40.0,-105.0&alt=9000,9000", and the first point parsed is
     * returned, or null.
     */
    public WindPoint getWindPoint(double latitude, double longitude, int altitude) {
        WindPoint ret = null;
        List<WindPoint> vals;
        HttpURLConnection conn = null;
        InputStream load = null;

        try {
            connectionPermits.acquire();
        } catch (InterruptedException ex) {
            return null;
        }

        try {
            conn = (HttpURLConnection) new URL(RECEIVER_URL + "/text/" + getProductPath(XMProductType.WINDS_ALOFT) + ".xml?point=" + latitude + "," + longitude + "&alt=" + altitude + "," + altitude).openConnection();
            conn.setRequestMethod("GET");
            conn.setDoOutput(false);
            conn.setConnectTimeout(WIFI_TIMEOUT);
            conn.setRequestProperty("Cookie", "dhsession=" + sessionId);
            conn.connect();

            if (conn.getResponseCode() == 200) {
                load = new BufferedInputStream(conn.getInputStream());

                vals = WindFeedReader.parseXML(load, latitude, longitude);

                load.close();

                if (vals.size() > 0)
                    ret = vals.get(0);
            }

            conn.disconnect();
        } catch (Exception ex) {
            Log.e("SkyNav", "getWindPoint: " + ex.toString());
        }

        connectionPermits.release();

        return ret;
    }

    /**
     * Restarts cleanly: the old session thread and pool are stopped before new ones are made.
     */
    public void init() {
        destroy();

        executor = Executors.newFixedThreadPool(4);
        releaseThread = new SessionReleaseThread();
        releaseThread.start();
    }

    /**
     * Example: with a last answer 45 s ago it returns true; after 61 s, or after releaseSession
     * set the time to 0, it returns false.
     */
    public boolean isConnected() {
        return lastResponseTime > System.currentTimeMillis() - 60000;
    }

    public boolean isLongRunningUpdate() {
        return longRunningUpdate;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setSelectedTileLayers(List<XMProductType> selectedTileLayers) {
        this.selectedTileLayers = selectedTileLayers;
    }

    /**
     * Meant to be called often; the frame changes only when at least 4 s have passed since the
     * last change.
     */
    public void updateAnimations() {
        if ((System.currentTimeMillis() - lastAnimationUpdate) / 1000.0f >= 4.0f) {
            // Frames step 0, 4, 3, 2, 1, 0, so a full cycle takes five steps, or 20 s.
            if (animationFrame > 0)
                animationFrame--;
            else
                animationFrame = 4;

            lastAnimationUpdate = System.currentTimeMillis();
        }
    }

    /**
     * Fetches current strikes, refreshes the lightning product time, then replaces the stored
     * list.
     */
    public void updateLightningStrikes() {
        List<PointD> ret = new ArrayList<PointD>();
        HttpURLConnection conn = null;
        InputStream load = null;

        try {
            connectionPermits.acquire();
        } catch (InterruptedException ex) {
            return;
        }
        try {
            conn = (HttpURLConnection) new URL(RECEIVER_URL + "/text/lightning.xml").openConnection();
            conn.setRequestMethod("GET");
            conn.setDoOutput(false);
            conn.setConnectTimeout(WIFI_TIMEOUT);
            conn.setRequestProperty("Cookie", "dhsession=" + sessionId);
            conn.connect();

            if (conn.getResponseCode() == 200) {
                load = new BufferedInputStream(conn.getInputStream(), 8192);

                ret = LightningFeedReader.parseXML(load);

                load.close();
            }

        } catch (Exception ex) {
            Log.e("SkyNav", "updateLightningStrikes: " + ex.toString());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        connectionPermits.release();

        // Runs after the permit is released, for the same reason as in getTFRs.
        getTextProductTimestamp(XMProductType.LIGHTNING);

        // On any failure ret is still the empty list, so earlier strikes are cleared rather than
        // kept.
        lightningStrikes = ret;
    }
}
