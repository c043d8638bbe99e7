/*
 * Keeps track of chart tile files and the map area each one covers. getDownloadedCharts builds a
 * fresh list from the DownloadableData records whose files exist under the app data directory and
 * opens a TileDatabase for each. Side-loaded charts are found by scanning a folder on external
 * storage. initLocalCharts rebuilds that static list under chartsLock and takes each chart's
 * bounds from a cached .bounds file or works them out from its tile metadata; getLocalCharts hands
 * out copies of the list. initLocalCharts must run before getLocalCharts.
 */
package com.velterio.skynav.ui.map;

import android.graphics.Rect;
import android.os.Environment;
import android.util.Log;

import com.velterio.skynav.Application;
import com.velterio.skynav.Utility;
import com.velterio.skynav.data.DownloadableData;
import com.velterio.skynav.entities.Chart;
import com.velterio.skynav.entities.RectD;
import com.velterio.skynav.tiles.ChartBitmapFactory;
import com.velterio.skynav.tiles.ChartMetadata;
import com.velterio.skynav.tiles.TileUtility;
import com.velterio.skynav.ui.map.tileserver.TileDatabase;
import com.velterio.skynav.ui.map.tileserver.TileServerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public class ChartManager {

    /**
     * Shared reader for .chart files, used here only for tile metadata when no .bounds cache
     * exists.
     */
    private static final ChartBitmapFactory bitmapFactory = new ChartBitmapFactory();
    /**
     * Null until initLocalCharts runs; the list is replaced as a whole and is only read or
     * assigned while chartsLock is held.
     */
    private static List<Chart> localCharts = null;
    private static final Object chartsLock = new Object();

    private static List<Chart> scanChartFiles() {
        // When Utility.isAndroidR() is true, no scan takes place and the local list is empty.
        if (Utility.isAndroidR()) {
            return new ArrayList<Chart>();
        }

        List<Chart> charts = new ArrayList<Chart>();

        File chartDir = new File(Environment.getExternalStorageDirectory() +
                "/Naviator/Charts");

        String[] fileNames = chartDir.exists() ? chartDir.list(new ChartFileFilter()) : null;
        if (fileNames != null) {
            for (String fileName : fileNames) {
                Chart c = new Chart();
                c.downloadableId = -1;
                c.fileId = -1;
                // The title is the file name with ".chart" removed, so "Denver.chart" becomes
                // "Denver"; initLocalCharts rebuilds the .chart and .bounds paths from this title.
                c.title = fileName.replace(".chart", "");
                charts.add(c);
            }
        }

        return charts;
    }

    /**
     * Builds a new list on every call, with no caching. A chart whose file is missing is skipped,
     * and one whose setup throws is printed and left out, so the result can be shorter than
     * db.getCharts().
     */
    public static List<Chart> getDownloadedCharts() {
        DownloadableData db = DownloadableData.getInstance();
        List<Chart> charts = db.getCharts();
        List<Chart> downloaded = new ArrayList<Chart>();
        for (Chart c : charts) {
            try {
                TileDatabase tileDb = new TileDatabase();
                tileDb.path = Application.getInstance().dataDir + "/" + c.installLocation;
                tileDb.fileId = c.fileId;
                tileDb.layerName = TileServerFactory.getLayerName(c.productTypeId, c.installLocation);
                tileDb.productTypeId = c.productTypeId;
                tileDb.title = c.title;

                File chartFile = new File(tileDb.path);
                if (!chartFile.exists()) {
                    continue;
                }

                // Bounds are read from the tile file here, and c.bounds is copied from them just
                // below.
                tileDb.initializeBounds();

                c.db = tileDb;
                c.bounds = tileDb.getMercatorBounds();
                downloaded.add(c);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return downloaded;
    }

    public static List<Chart> getLocalCharts() {
        synchronized(chartsLock) {
            // Returns a copy, so callers can iterate while initLocalCharts replaces the list. If
            // initLocalCharts has never run, copying the null list throws NullPointerException.
            return new ArrayList<Chart>(localCharts);
        }
    }

    /**
     * Holds chartsLock for the whole scan, file reads included, so getLocalCharts blocks until it
     * finishes.
     */
    public static void initLocalCharts() {
        synchronized (chartsLock) {
            localCharts = scanChartFiles();

            if (localCharts == null || localCharts.size() == 0) {
                return;
            }

            try {
                if (localCharts != null) {
                    for (Chart c : localCharts) {
                        File chartFile = new File(Environment.getExternalStorageDirectory(), "/Naviator/Charts/" + c.title + ".chart");
                        File boundsFile = new File(Environment.getExternalStorageDirectory(), "/Naviator/Charts/" + c.title + ".bounds");

                        // A cached file holds four ints in the order left, top, right, bottom, the
                        // same order written below, and its presence skips the metadata scan
                        // entirely.
                        if (boundsFile.exists()) {
                            ObjectInputStream in = new ObjectInputStream(new FileInputStream(boundsFile));
                            Rect bounds = new Rect();
                            bounds.left = in.readInt();
                            bounds.top = in.readInt();
                            bounds.right = in.readInt();
                            bounds.bottom = in.readInt();
                            in.close();
                            c.bounds = bounds;
                            continue;
                        }

                        ChartMetadata metadata = bitmapFactory.getMetadata(chartFile);

                        // Starts inverted, with left and bottom huge and right and top very
                        // negative, so the first tile counted sets all four edges. If no tile of
                        // zoom 9 or higher exists, these starting values are what gets stored.
                        Rect bounds = new Rect(99999999, -999999999, -999999999, 99999999);

                        for (String key: metadata.entries.keySet()) {
                            // The regex matches a single backslash, so a key with
                            // backslash-separated fields yields zoom, x and y at tokens 1 to 3. A
                            // key that does not parse throws and ends the scan for every remaining
                            // chart.
                            String[] tokens = key.split("\\\\");
                            int zoom = Integer.parseInt(tokens[1]);
                            int x = Integer.parseInt(tokens[2]);
                            int y = Integer.parseInt(tokens[3]);

                            if (zoom < 9) { // Only zoom levels 9 and up count toward the bounds
                                continue;
                            }

                            // Edges are in meters with top greater than bottom; each edge only
                            // moves outward and is truncated to int.
                            RectD tileBounds = TileUtility.tileBounds(x, y, zoom);

                            if (tileBounds.left < bounds.left) {
                                bounds.left = (int) tileBounds.left;
                            }

                            if (tileBounds.right > bounds.right) {
                                bounds.right = (int) tileBounds.right;
                            }

                            if (tileBounds.top > bounds.top) {
                                bounds.top = (int) tileBounds.top;
                            }

                            if (tileBounds.bottom < bounds.bottom) {
                                bounds.bottom = (int) tileBounds.bottom;
                            }
                        }

                        // Swaps the vertical edges, so the stored Rect has top equal to the
                        // smallest y and bottom equal to the largest; the .bounds file and the
                        // cached read above use this same layout.
                        c.bounds = new Rect(bounds.left, bounds.bottom, bounds.right, bounds.top);

                        try {
                            // A failure to create or write the cache is logged for this chart
                            // only; the computed bounds stay on the chart and the loop goes on.
                            if (!boundsFile.exists() && !boundsFile.createNewFile()) {
                                Log.e("SkyNav", "Error creating .bounds file for chart " + c.title);
                            }
                            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(boundsFile));
                            out.writeInt(c.bounds.left);
                            out.writeInt(c.bounds.top);
                            out.writeInt(c.bounds.right);
                            out.writeInt(c.bounds.bottom);
                            out.close();
                        } catch (Exception ex) {
                            Log.e("SkyNav", "Error: " + ex.getMessage());
                            ex.printStackTrace();
                        }
                    }
                }
            } catch (Exception ex) {
                // Any other error stops processing of the remaining charts, which keep whatever
                // bounds they already had.
                Log.e("SkyNav", "Error: " + ex.toString());
                ex.printStackTrace();
            }
        }
    }
}
