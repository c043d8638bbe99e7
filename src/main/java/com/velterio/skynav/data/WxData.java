/*
 * WxData is a process-wide singleton that stores and queries aviation weather records (METARs,
 * TAFs, AIRMET/SIGMETs and TFRs) in a SpatiaLite database file under the application's external
 * directory. Each reader opens its own connection and projects lat/lon bounds with
 * MercatorProjection to match the stored geometries. It then builds SQL by string formatting and
 * maps rows back through the private read helpers. Each writer sets the volatile updating flag,
 * takes the instance lock, and replaces rows inside a transaction. Most readers check that flag
 * first and return an empty list or null rather than wait. METAR and TAF updates can also arrive
 * through the enqueue methods, which drop reports whose hashCode matches the last one seen for
 * that station and flush at most once every 30 seconds.
 */
package com.velterio.skynav.data;

import android.util.Log;

import com.velterio.skynav.Application;
import com.velterio.skynav.MercatorProjection;
import com.velterio.skynav.entities.AirSigmet;
import com.velterio.skynav.entities.Airport;
import com.velterio.skynav.entities.Coordinate;
import com.velterio.skynav.entities.Metar;
import com.velterio.skynav.entities.RectD;
import com.velterio.skynav.entities.Taf;
import com.velterio.skynav.entities.Tfr;
import com.velterio.skynav.spatialite.SpatialCursor;
import com.velterio.skynav.spatialite.SpatialDatabase;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKBReader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class WxData {

    /**
     * Created lazily by getInstance; close clears it, so the next getInstance builds a fresh
     * object with empty queues and hash maps.
     */
    private static WxData instance;

    /**
     * Resolved against Application's externalDir each time a method opens the database.
     */
    private static String dbFileName = "wx.db";

    /**
     * Raised by the update methods before they wait for the instance lock and cleared in their
     * finally blocks. Readers test it up front and bail out instead of blocking on the write. It
     * is volatile so reader threads see the change without holding the lock.
     */
    private volatile boolean updating = false;

    /**
     * Used by updateMetar and updateTaf to supply coordinates and a station name when a report
     * arrives without a location.
     */
    private AirportData airportData;

    /**
     * METARs accepted but not yet written. The list is also the monitor for enqueueMetarUpdate, so
     * metarHashes and lastMetarFlush are only touched while holding it.
     */
    private ArrayList<Metar> pendingMetars = new ArrayList<>();

    /**
     * TAFs accepted but not yet written; it is also the monitor guarding tafHashes and
     * lastTafFlush in enqueueTafUpdate.
     */
    private ArrayList<Taf> pendingTafs = new ArrayList<>();

    /**
     * Last hashCode seen per station code. The code here only adds entries and never removes them,
     * so the map keeps one entry per distinct station for the life of the instance.
     */
    private HashMap<String, Integer> metarHashes = new HashMap<>();

    /**
     * Last hashCode seen per TAF ident, used the same way as metarHashes.
     */
    private HashMap<String, Integer> tafHashes = new HashMap<>();

    /**
     * Millisecond time of the last METAR flush. Starting at 0 means the first enqueue call after
     * construction flushes at once.
     */
    private long lastMetarFlush = 0;

    /**
     * Millisecond time of the last TAF flush; like the METAR one, it starts at 0 so the first call
     * flushes.
     */
    private long lastTafFlush = 0;

    /**
     * Private so instances only come from getInstance.
     */
    private WxData() {
        this.airportData = new AirportData();
    }

    /**
     * Returns the shared instance, creating it on first use.
     */
    public static WxData getInstance() {
        if (instance == null) {
            instance = new WxData();
        }

        return instance;
    }

    /**
     * Drops the shared reference only. Each query and update method opens and closes its own
     * connection, so there is no database handle to release here.
     */
    public void close() {
        this.instance = null;
    }

    /**
     * A report is queued only if its hashCode differs from the one stored for its station. If more
     * than 30 seconds have passed since the last flush, every queued report is then written
     * through updateMetar and the queue is emptied. For example, with lastMetarFlush at 100,000
     * ms, a call at 125,000 only queues, while a call at 130,001 writes everything queued,
     * including the current report.
     */
    public void enqueueMetarUpdate(final Metar metar) {
        synchronized (pendingMetars) {
            Integer hash = this.metarHashes.get(metar.stationCode);

            // A null entry means the station has not been seen yet. A report equal by hashCode to
            // the previous one for that station is ignored, even if it was never flushed.
            if (hash == null || metar.hashCode() != hash.intValue()) {
                this.pendingMetars.add(metar);
                this.metarHashes.put(metar.stationCode, metar.hashCode());
            }

            // The time check only runs inside this method, so queued reports wait until the next
            // enqueue call after the 30-second window.
            if (System.currentTimeMillis() - this.lastMetarFlush > 30 * 1000) {
                this.lastMetarFlush = System.currentTimeMillis();

                // Each updateMetar call opens its own connection and transaction and takes the
                // instance lock while this thread still holds pendingMetars.
                for (final Metar pendingMetar : pendingMetars) {
                    updateMetar(pendingMetar);
                }

                pendingMetars.clear();
            }
        }
    }

    /**
     * Same dedupe-then-flush path as enqueueMetarUpdate, keyed by the TAF ident and flushed
     * through updateTafs.
     */
    public void enqueueTafUpdate(final Taf taf) {
        synchronized (pendingTafs) {
            Integer hash = this.tafHashes.get(taf.ident);

            if (hash == null || taf.hashCode() != hash.intValue()) {
                this.pendingTafs.add(taf);
                this.tafHashes.put(taf.ident, taf.hashCode());
            }

            if (System.currentTimeMillis() - this.lastTafFlush > 30 * 1000) {
                this.lastTafFlush = System.currentTimeMillis();
                // updateTafs writes each TAF in its own transaction. The queue is cleared only
                // after the whole loop returns.
                updateTafs(pendingTafs);
                pendingTafs.clear();
            }
        }
    }

    /**
     * Returns null when an update is in progress or no row has this _id. Otherwise it maps the
     * first matching row with readAirSigmet, with the whole open-query-close sequence held under
     * the instance lock.
     */
    public AirSigmet getAirSigmetById(int id) throws Exception {
        if (this.updating) {
            return null;
        }

        synchronized (this) {
            SpatialDatabase db = SpatialDatabase.openReadOnlyDatabase(Application.getInstance().externalDir + "/" + dbFileName);
            // Puts SQLite's rollback journal in memory for this connection. Every connection
            // opened in this class issues it straight after opening.
            db.execNonQuery("PRAGMA journal_mode = MEMORY;");

            // The column order here must match the indices readAirSigmet reads (0 to 10). AsBinary
            // returns the bounds as WKB, which WKBReader parses.
            String query = "SELECT _id, code, descr, condition, hazard_type, issuer, type, issued, expires, data_source, AsBinary(bounds) FROM airsigmet WHERE _id = " + id;
            SpatialCursor c = db.query(query);

            AirSigmet result = null;

            if (c != null) {
                if (c.moveToNext()) {
                    result = readAirSigmet(c);
                }

                c.close();
            }

            db.close();

            return result;
        }
    }

    /**
     * Returns stripped-down AirSigmets carrying only id, type and bounds, for rows whose
     * spatial-index rectangle intersects the requested area. The lat/lon bounds are projected
     * first because the stored geometries and their index use projected coordinates.
     */
    public List<AirSigmet> getAirSigmetPolygons(RectD bounds, boolean onlyActive) throws Exception {
        if (this.updating) {
            return new ArrayList<AirSigmet>();
        }

        // Convert from lat/lon to projected coordinates
        final RectD projBounds = new RectD();
        // BuildMBR below receives the corners as (left, top, right, bottom), all in projected
        // units.
        projBounds.left = MercatorProjection.lonToX(bounds.left);
        projBounds.right = MercatorProjection.lonToX(bounds.right);
        projBounds.top = MercatorProjection.latToY(bounds.top);
        projBounds.bottom = MercatorProjection.latToY(bounds.bottom);

        DateTime currentTime = new DateTime(DateTimeZone.UTC);
        // Unix seconds, the unit updateAirSigmets uses when it writes issued and expires.
        long currentSeconds = currentTime.getMillis() / 1000;

        String activeFilter = "";

        // The fragment ends in "AND " so it slots straight into the %s in front of the ROWID
        // clause; when it is empty, the WHERE starts with ROWID. With currentSeconds at 5000 it
        // adds "issued <= 5000 AND (expires IS NULL OR expires >= 5000) AND ".
        if (onlyActive) {
            activeFilter = "issued <= " + currentSeconds + " AND (expires IS NULL OR expires >= " + currentSeconds + ") AND ";
        }

        // The subquery picks rows whose R-tree box in idx_airsigmet_bounds intersects the query
        // box. The trailing "expires > now" clause applies whether or not onlyActive is set.
        String query = String.format(Locale.US,

                "SELECT _id, type, AsBinary(bounds) FROM airsigmet WHERE %sROWID IN " +
                        "(SELECT pkid FROM idx_airsigmet_bounds WHERE " +
                        "MBRIntersects(BuildMBR(%f, %f, %f, %f), BuildMBR(xmin, ymin, xmax, ymax))) AND " +
                        "expires > %d",

                activeFilter,
                projBounds.left, projBounds.top, projBounds.right, projBounds.bottom,
                currentSeconds);

        SpatialDatabase db = SpatialDatabase.openReadOnlyDatabase(Application.getInstance().externalDir + "/" + dbFileName);
        db.execNonQuery("PRAGMA journal_mode = MEMORY;");

        SpatialCursor c = db.query(query);

        List<AirSigmet> result = new ArrayList<>();

        if (c != null) {
            // One reader parses every row's WKB.
            WKBReader reader = new WKBReader();

            while (c.moveToNext()) {
                AirSigmet as = new AirSigmet();

                as.id = c.getLong(0).intValue();
                // valueOf throws if the stored text is not an AirSigmetType constant name.
                // updateAirSigmets writes type.toString(), so the two must agree.
                as.type = AirSigmet.AirSigmetType.valueOf(c.getString(1));
                // The cast assumes each stored bound is a single polygon. A ParseException from
                // the reader propagates to the caller.
                as.bounds = (Polygon)reader.read(c.getBlob(2));

                result.add(as);
            }

            c.close();
        }

        db.close();

        return result;
    }

    /**
     * Returns the METAR with this _id mapped by readMetar, or null when an update is running or no
     * row matches.
     */
    public Metar getMetarById(int id) throws Exception {
        if (this.updating) {
            return null;
        }

        SpatialDatabase db = SpatialDatabase.openReadOnlyDatabase(Application.getInstance().externalDir + "/" + dbFileName);
        db.execNonQuery("PRAGMA journal_mode = MEMORY;");

        // These 20 columns must stay in the order readMetar reads them. X and Y give the projected
        // station point, which readMetar converts back to lon/lat.
        String query = "SELECT m._id, station_code, station_name, observation_time, code, type, remarks, wind_dir, " +
                "wind_speed_kt, wind_gust_kt, vis_statute_mi, sky_condition, ceiling, temp_deg_c, " +
                "dewpoint_deg_c, sea_level_pressure_mb, altimeter_in_hg, data_source, X(station_coords), Y(station_coords) " +
                "FROM metar m " +
                "WHERE _id = " + id;

        SpatialCursor c = db.query(query);

        Metar result = null;

        if (c != null) {
            if (c.moveToNext()) {
                result = readMetar(c);
            }

            c.close();
        }

        db.close();

        return result;
    }

    /**
     * Returns METARs whose projected station point lies inside the requested box and whose
     * observation time falls within the last three hours.
     */
    public List<Metar> getMetars(RectD bounds, int altitude) throws Exception {
        if (this.updating) {
            return new ArrayList<Metar>();
        }

        SpatialDatabase db = SpatialDatabase.openReadOnlyDatabase(Application.getInstance().externalDir + "/" + dbFileName);
        db.execNonQuery("PRAGMA journal_mode = MEMORY;");

        // Convert from lat/lon to projected coordinates
        final RectD projBounds = new RectD();
        projBounds.left = MercatorProjection.lonToX(bounds.left);
        projBounds.right = MercatorProjection.lonToX(bounds.right);
        projBounds.top = MercatorProjection.latToY(bounds.top);
        projBounds.bottom = MercatorProjection.latToY(bounds.bottom);

        // 10800 seconds is three hours, so with a current time of 20,000 s only observations after
        // 9,200 s qualify.
        long fromTimestamp = (new DateTime(DateTimeZone.UTC).getMillis() / 1000) - 10800;

        String query = "SELECT m._id, station_code, station_name, observation_time, code, type, remarks, wind_dir, " +
                "wind_speed_kt, wind_gust_kt, vis_statute_mi, sky_condition, ceiling, temp_deg_c, " +
                "dewpoint_deg_c, sea_level_pressure_mb, altimeter_in_hg, data_source, X(station_coords), Y(station_coords) " +
                "FROM metar m ";

        // Below 8, the inner join keeps only stations listed in large_airports; at 8 or above
        // every station in the box is returned. For example, altitude 5 adds the join and altitude
        // 8 does not.
        if (altitude < 8) {
            query += "INNER JOIN large_airports la ON m.station_code = la.airport_id ";
        }

        query += String.format(Locale.US,
                "WHERE MBRContains(BuildMBR(%f, %f, %f, %f), station_coords) AND observation_time > %d",
                projBounds.left, projBounds.top, projBounds.right, projBounds.bottom,
                fromTimestamp);

        List<Metar> result = new ArrayList<Metar>();

        // Only the query and the cursor read run under the instance lock; opening and closing the
        // connection happen outside it.
        synchronized (this) {
            SpatialCursor c = db.query(query);

            if (c != null) {
                while (c.moveToNext()) {
                    Metar metar = readMetar(c);

                    result.add(metar);
                }

                c.close();
            }
        }

        db.close();

        return result;
    }

    /**
     * Prefilters with a square extending 1.5 degrees each way from the point, sorts the hits by
     * distance, and keeps the first limit entries. Stations outside that square are never
     * returned, even when fewer than limit are found.
     */
    public List<Metar> getNearestMetars(double lat, double lon, int limit) throws Exception {
        if (this.updating) {
            return new ArrayList<Metar>();
        }

        SpatialDatabase db = SpatialDatabase.openReadOnlyDatabase(Application.getInstance().externalDir + "/" + dbFileName);
        db.execNonQuery("PRAGMA journal_mode = MEMORY;");

        String query = "SELECT _id, station_code, station_name, observation_time, code, type, remarks, wind_dir, " +
                "wind_speed_kt, wind_gust_kt, vis_statute_mi, sky_condition, ceiling, temp_deg_c, " +
                "dewpoint_deg_c, sea_level_pressure_mb, altimeter_in_hg, data_source, X(station_coords), Y(station_coords) " +
                "FROM metar m " +
                "WHERE " + this.buildBoundsQuery(lon, lat, 1.5, "idx_metar_station_coords");

        List<Metar> result = new ArrayList<Metar>();

        synchronized (this) {
            SpatialCursor c = db.query(query);

            // The null check sits in the loop condition, so a null cursor yields no rows.
            while (c != null && c.moveToNext()) {
                Metar metar = readMetar(c);

                result.add(metar);
            }

            c.close();
        }

        db.close();

        // Coordinate is built as (lon, lat), matching the x = longitude, y = latitude convention
        // used for station coords.
        Comparator<Metar> comp = new MetarDistanceComparator(this, new Coordinate(lon, lat));

        Collections.sort(result, comp);

        // subList is a view backed by the sorted list. A limit at or above the size returns the
        // whole list; for example, 12 hits with limit 5 keep the first five.
        if (limit < result.size()) {
            result = result.subList(0, limit);
        }

        return result;
    }

    /**
     * Works like getNearestMetars over the taf table, but throws instead of returning an empty
     * list while an update is in progress. Here the whole open-query-close sequence runs under the
     * instance lock.
     */
    public List<Taf> getNearestTafs(double lat, double lon, int limit) throws Exception {
        if (this.updating) {
            throw new Exception("The database could not be opened");
        }

        // These eight columns must match the indices readTaf reads (0 to 7).
        String query = "SELECT _id, station_code, station_name, forecast_time, code, data_source, X(station_coords), Y(station_coords) " +
                "FROM taf " +
                "WHERE " + this.buildBoundsQuery(lon, lat, 1.5, "idx_taf_station_coords");

        List<Taf> result = new ArrayList<Taf>();

        synchronized (this) {
            SpatialDatabase db = SpatialDatabase.openReadOnlyDatabase(Application.getInstance().externalDir + "/" + dbFileName);
            db.execNonQuery("PRAGMA journal_mode = MEMORY;");

            SpatialCursor c = db.query(query);

            while (c != null && c.moveToNext()) {
                Taf taf = readTaf(c);

                result.add(taf);
            }

            c.close();

            db.close();
        }

        Comparator<Taf> comp = new TafDistanceComparator(this, new Coordinate(lon, lat));

        Collections.sort(result, comp);

        if (limit < result.size()) {
            result = result.subList(0, limit);
        }

        return result;
    }

    /**
     * Returns the first TAF whose station_code equals ident, or null if there is none or an update
     * is running. Single quotes in ident are doubled. A null ident is concatenated as the text
     * null.
     */
    public Taf getTafByIdent(String ident) throws Exception {
        if (this.updating) {
            return null;
        }

        String query = "SELECT _id, station_code, station_name, forecast_time, code, data_source, X(station_coords), Y(station_coords) " +
                "FROM taf " +
                "WHERE station_code = '" + (ident != null ? ident.replace("'", "''") : ident) + "'";

        SpatialDatabase db = SpatialDatabase.openReadOnlyDatabase(Application.getInstance().externalDir + "/" + dbFileName);
        db.execNonQuery("PRAGMA journal_mode = MEMORY;");

        SpatialCursor c = db.query(query);

        Taf result = null;

        if (c != null) {
            if (c.moveToNext()) {
                result = readTaf(c);
            }

            c.close();
        }

        db.close();

        return result;
    }

    /**
     * Returns TFRs whose bounds fall in or cross the requested box and whose active/expires window
     * overlaps a two-hour span around now. The connection is opened with openDatabase rather than
     * the read-only variant.
     */
    public List<Tfr> getTfrAreas(RectD bounds, boolean ignoreActiveTime) throws Exception {
        SpatialDatabase db = SpatialDatabase.openDatabase(Application.getInstance().externalDir + "/" + dbFileName);

        // The connection is closed before returning the empty list, so the early exit does not
        // leave it open.
        if (db == null || this.updating) {
            if (db != null) {
                db.close();
            }
            return new ArrayList<Tfr>();
        }

        db.execNonQuery("PRAGMA journal_mode = MEMORY;");

        // Convert from lat/lon to projected coordinates
        final RectD projBounds = new RectD();
        projBounds.left = MercatorProjection.lonToX(bounds.left);
        projBounds.right = MercatorProjection.lonToX(bounds.right);
        projBounds.top = MercatorProjection.latToY(bounds.top);
        projBounds.bottom = MercatorProjection.latToY(bounds.bottom);

        // The span is one hour either side of now. With now at 10,000 s, rows match when active <
        // 13,600 and expires > 6,400. That includes a TFR starting within the next hour or one
        // that ended within the last hour.
        long now = new DateTime(DateTimeZone.UTC).getMillis() / 1000;
        long activeUntilFilter = now + (3600);
        long expiresAfterFilter = now - (3600);

        // With the long extremes, both comparisons hold for any stored value. NULL columns already
        // pass through the IS NULL branches.
        if (ignoreActiveTime) {
            activeUntilFilter = Long.MAX_VALUE;
            expiresAfterFilter = Long.MIN_VALUE;
        }

        List<Tfr> result = new ArrayList<Tfr>();

        // The 14 selected columns follow the indices readTfr uses (0 to 13). The rectangle filter
        // is built from projected bounds.
        String query = "SELECT _id, tfr_id, notam_id, name, type, maxalt, maxalt_type, minalt, minalt_type, " +
                "created, expires, active, comment, AsBinary(bounds) FROM tfr WHERE " +
                buildRectFilter(projBounds);

        query += " AND (active < " + activeUntilFilter + " OR active IS NULL)" +
                " AND (expires > " + expiresAfterFilter + " OR expires IS NULL)";

        SpatialCursor c = db.query(query);

        if (c != null) {
            while (c.moveToNext()) {
                Tfr tfr = readTfr(c);

                result.add(tfr);
            }

            c.close();
        }

        db.close();

        return result;
    }

    /**
     * Returns the TFR with this _id via readTfr, or null if none matches. Unlike the other readers
     * it does not consult updating, so it waits on the instance lock during a write.
     */
    public Tfr getTfrById(int id) throws Exception {
        String query = "SELECT _id, tfr_id, notam_id, name, type, maxalt, maxalt_type, minalt, minalt_type, " +
                "created, expires, active, comment, AsBinary(bounds) FROM tfr WHERE _id = " + id;

        SpatialDatabase db = SpatialDatabase.openReadOnlyDatabase(Application.getInstance().externalDir + "/" + dbFileName);
        db.execNonQuery("PRAGMA journal_mode = MEMORY;");

        Tfr result = null;

        synchronized (this) {
            SpatialCursor c = db.query(query);

            if (c != null) {
                if (c.moveToNext()) {
                    result = readTfr(c);
                }

                c.close();
            }
        }

        db.close();

        return result;
    }

    /**
     * Replaces the whole airsigmet table with the given list in one transaction. updating is
     * raised before waiting on the lock so readers stop querying.
     */
    public void updateAirSigmets(List<AirSigmet> updated) {
        this.updating = true;

        synchronized (this) {
            SpatialDatabase db = SpatialDatabase.openDatabase(Application.getInstance().externalDir + "/" + dbFileName);
            db.execNonQuery("PRAGMA journal_mode = MEMORY;");

            try {
                db.execNonQuery("BEGIN TRANSACTION");
                db.execNonQuery("DELETE FROM airsigmet");

                for (AirSigmet as : updated) {
                    // Entries without bounds or type are skipped. Code, description, condition,
                    // hazardType and issuer are escaped with replace directly, so a null in any of
                    // them throws and the catch below rolls back the batch.
                    if (as.bounds == null || as.type == null) {
                        continue;
                    }

                    // Issue and expiry times are stored as Unix seconds. The geometry is inserted
                    // from its WKT with SRID 3785, the same SRID the METAR, TAF and TFR inserts
                    // use.
                    String stmt = String.format(Locale.US,
                            "INSERT INTO airsigmet (code, descr, condition, hazard_type, issuer, type, " +
                            "issued, expires, data_source, bounds) " +
                            "VALUES ('%s', '%s', '%s', '%s', '%s', '%s', %d, %d, '%s', " +
                            "GeomFromText('%s', 3785));",

                            as.code.replace("'", "''"),
                            as.description.replace("'", "''"),
                            as.condition.replace("'", "''"),
                            as.hazardType.replace("'", "''"),
                            as.issuer.replace("'", "''"),
                            as.type.toString(),
                            as.issueDate.getMillis() / 1000,
                            as.expireDate.getMillis() / 1000,
                            escapeLiteral(as.dataSource),
                            as.bounds.toText());

                    db.execNonQuery(stmt);
                }

                db.execNonQuery("COMMIT TRANSACTION");
            }
            catch (Exception ex) {
                Log.e("SkyNav", "Error updating AIRMETS/SIGMETS: " + ex.toString());

                // Rolling back also undoes the DELETE, so readers keep seeing the previous set of
                // rows.
                db.execNonQuery("ROLLBACK TRANSACTION");
            } finally {
                this.updating = false;
                db.close();
            }
        }
    }

    /**
     * Writes one METAR, replacing any existing row for its station. When the report has no
     * location, coordinates and station name come from the first airport that AirportData returns
     * for the station code; lookup errors are logged and the write continues.
     */
    public void updateMetar(Metar metar) {
        // && binds tighter than ||, so the lookup runs when coords is null or when both x and y
        // are zero. A point at (0, 5) is kept as is.
        if (metar.coords == null || metar.coords.x == 0 && metar.coords.y == 0) {
            try {
                List<Airport> airports = this.airportData.lookupAirports(metar.stationCode);

                if (airports.size() > 0) {
                    metar.coords = airports.get(0).getCoordinates();
                    metar.stationName = airports.get(0).getName();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.e("SkyNav", ex.getMessage());
            }
        }

        // Raised before the lock is taken so concurrent readers back off while this thread waits
        // and writes.
        this.updating = true;

        synchronized (this) {
            SpatialDatabase db = SpatialDatabase.openDatabase(Application.getInstance().externalDir + "/" + dbFileName);
            db.execNonQuery("PRAGMA journal_mode = MEMORY;");

            try {
                // Returning here still runs the finally block, which clears updating and closes
                // the connection; no transaction has been started at that point.
                if (metar.observationTime == null) {
                    return;
                }

                db.execNonQuery("BEGIN TRANSACTION");
                // Delete-then-insert inside one transaction keeps a single row per station code.
                db.execNonQuery(String.format(Locale.US, "DELETE FROM metar WHERE station_code = '%s'", escapeLiteral(metar.stationCode)));
                // Nullable numbers are formatted through %s as their text or the bare word NULL.
                // Strings go inside quotes after escapeLiteral, which returns null for null input,
                // and String.format prints that as the text null. The lon/lat point is projected
                // before it goes into POINT(x y).
                db.execNonQuery(String.format(Locale.US,
                        "INSERT INTO metar (station_code, station_name, observation_time, code, type, remarks, wind_dir, " +
                                "wind_speed_kt, wind_gust_kt, vis_statute_mi, sky_condition, ceiling, temp_deg_c, " +
                                "dewpoint_deg_c, sea_level_pressure_mb, altimeter_in_hg, data_source, station_coords) " +
                                "VALUES ('%s', '%s', %d, '%s', '%s', '%s', %s, %s, %s, %s, '%s', %s, %s, %s, %s, %s, '%s', " +
                                "GeomFromText('POINT(%f %f)', 3785));",

                        escapeLiteral(metar.stationCode),
                        metar.stationName != null ? metar.stationName.replace("'", "''") : "",
                        metar.observationTime.getMillis() / 1000,
                        escapeLiteral(metar.code),
                        escapeLiteral(metar.type),
                        metar.remarks != null ? metar.remarks.replace("'", "''") : "",
                        metar.windDir != null ? metar.windDir.toString() : "NULL",
                        metar.windSpeed != null ? metar.windSpeed.toString() : "NULL",
                        metar.windGust != null ? metar.windGust.toString() : "NULL",
                        metar.visibility != null ? metar.visibility.toString() : "NULL",
                        escapeLiteral(metar.skyCondition),
                        metar.ceiling != null ? metar.ceiling.toString() : "NULL",
                        metar.temp != null ? metar.temp.toString() : "NULL",
                        metar.dewpoint != null ? metar.dewpoint.toString() : "NULL",
                        metar.seaLevelPressure != null ? metar.seaLevelPressure.toString() : "NULL",
                        metar.altimeter != null ? metar.altimeter.toString() : "NULL",
                        escapeLiteral(metar.dataSource),
                        MercatorProjection.lonToX(metar.coords.x),
                        MercatorProjection.latToY(metar.coords.y)));

                db.execNonQuery("COMMIT TRANSACTION");
            }
            catch (Exception ex) {
                Log.e("SkyNav", "Error updating METAR: " + ex.toString());

                db.execNonQuery("ROLLBACK TRANSACTION");
            } finally {
                this.updating = false;

                db.close();
            }
        }
    }

    /**
     * Writes a batch of METARs in a single transaction, skipping those without an observation
     * time. Unlike updateMetar there is no airport lookup, so each report's coords are used as
     * given. An exception anywhere rolls back the entire batch.
     */
    public void updateMetars(List<Metar> metars) {
        this.updating = true;

        synchronized (this) {
            SpatialDatabase db = SpatialDatabase.openDatabase(Application.getInstance().externalDir + "/" + dbFileName);
            db.execNonQuery("PRAGMA journal_mode = MEMORY;");

            try {
                db.execNonQuery("BEGIN TRANSACTION");

                for (Metar metar : metars) {
                    if (metar.observationTime == null) {
                        continue;
                    }

                    db.execNonQuery(String.format(Locale.US, "DELETE FROM metar WHERE station_code = '%s'", escapeLiteral(metar.stationCode)));

                    db.execNonQuery(String.format(Locale.US,
                            "INSERT INTO metar (station_code, station_name, observation_time, code, type, remarks, wind_dir, " +
                                "wind_speed_kt, wind_gust_kt, vis_statute_mi, sky_condition, ceiling, temp_deg_c, " +
                                "dewpoint_deg_c, sea_level_pressure_mb, altimeter_in_hg, data_source, station_coords) " +
                                "VALUES ('%s', '%s', %d, '%s', '%s', '%s', %s, %s, %s, %s, '%s', %s, %s, %s, %s, %s, '%s', " +
                                "GeomFromText('POINT(%f %f)', 3785));",

                            escapeLiteral(metar.stationCode),
                            metar.stationName != null ? metar.stationName.replace("'", "''") : "",
                            metar.observationTime.getMillis() / 1000,
                            escapeLiteral(metar.code),
                            escapeLiteral(metar.type),
                            metar.remarks != null ? metar.remarks.replace("'", "''") : "",
                            metar.windDir != null ? metar.windDir.toString() : "NULL",
                            metar.windSpeed != null ? metar.windSpeed.toString() : "NULL",
                            metar.windGust != null ? metar.windGust.toString() : "NULL",
                            metar.visibility != null ? metar.visibility.toString() : "NULL",
                            escapeLiteral(metar.skyCondition),
                            metar.ceiling != null ? metar.ceiling.toString() : "NULL",
                            metar.temp != null ? metar.temp.toString() : "NULL",
                            metar.dewpoint != null ? metar.dewpoint.toString() : "NULL",
                            metar.seaLevelPressure != null ? metar.seaLevelPressure.toString() : "NULL",
                            metar.altimeter != null ? metar.altimeter.toString() : "NULL",
                            escapeLiteral(metar.dataSource),
                            MercatorProjection.lonToX(metar.coords.x),
                            MercatorProjection.latToY(metar.coords.y)));
                }

                db.execNonQuery("COMMIT TRANSACTION");
            }
            catch (Exception ex) {
                Log.e("SkyNav", "Error updating METAR: " + ex.toString());

                db.execNonQuery("ROLLBACK TRANSACTION");
            } finally {
                this.updating = false;

                db.close();
            }
        }
    }

    /**
     * Writes one TAF, replacing any existing row for its ident. Missing coordinates (null, or both
     * zero) and the station name are filled from the first matching airport, as in updateMetar.
     */
    public void updateTaf(Taf taf) {
        if (taf.coords == null || taf.coords.x == 0 && taf.coords.y == 0) {
            try {
                List<Airport> airports = this.airportData.lookupAirports(taf.ident);

                if (airports.size() > 0) {
                    taf.coords = airports.get(0).getCoordinates();
                    taf.stationName = airports.get(0).getName();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.e("SkyNav", ex.getMessage());
            }
        }

        this.updating = true;

        synchronized (this) {
            SpatialDatabase db = SpatialDatabase.openDatabase(Application.getInstance().externalDir + "/" + dbFileName);
            db.execNonQuery("PRAGMA journal_mode = MEMORY;");

            try {
                // As in updateMetar, this return skips the transaction, but the finally block
                // still runs.
                if (taf.forecastTime == null) {
                    return;
                }

                db.execNonQuery("BEGIN TRANSACTION");
                db.execNonQuery(String.format(Locale.US, "DELETE FROM taf WHERE station_code = '%s'", escapeLiteral(taf.ident)));

                // The raw TAF text is stored in the code column, which readTaf maps back to
                // rawText.
                String stmt = String.format(Locale.US,
                        "INSERT INTO taf (station_code, station_name, forecast_time, code, data_source, station_coords) " +
                                "VALUES ('%s', '%s', %d, '%s', '%s', GeomFromText('POINT(%f %f)', 3785));",

                        escapeLiteral(taf.ident),
                        taf.stationName != null ? taf.stationName.replace("'", "''") : "",
                        taf.forecastTime.getMillis() / 1000,
                        escapeLiteral(taf.rawText),
                        escapeLiteral(taf.dataSource),
                        MercatorProjection.lonToX(taf.coords.x),
                        MercatorProjection.latToY(taf.coords.y));

                db.execNonQuery(stmt);

                db.execNonQuery("COMMIT TRANSACTION");
            }
            catch (Exception ex) {
                Log.e("SkyNav", "Error updating TAF: " + ex.toString());

                db.execNonQuery("ROLLBACK TRANSACTION");
            } finally {
                this.updating = false;
                db.close();
            }
        }
    }

    /**
     * Each TAF is committed or rolled back on its own, so earlier entries stay written if a later
     * one fails.
     */
    public void updateTafs(List<Taf> tafs) {
        for (final Taf taf : tafs) {
            updateTaf(taf);
        }
    }

    /**
     * Replaces the whole tfr table in one transaction. Unlike the other writers, the connection is
     * opened before the instance lock is taken.
     */
    public void updateTfrs(List<Tfr> updated) {
        this.updating = true;

        SpatialDatabase db = SpatialDatabase.openDatabase(Application.getInstance().externalDir + "/" + dbFileName);
        db.execNonQuery("PRAGMA journal_mode = MEMORY;");

        synchronized (this) {
            try {
                db.execNonQuery("BEGIN TRANSACTION");
                db.execNonQuery("DELETE FROM tfr");

                for (Tfr tfr : updated) {
                    // Rows without geometry are skipped. name, tfr_type, comment and issue_date
                    // are used directly, so a null in any of them throws and rolls back the batch.
                    if (tfr.geometry == null) {
                        continue;
                    }

                    // end_date and effective_date go into the expires and active columns as
                    // unquoted seconds or NULL; these are the columns getTfrAreas filters on. In
                    // comment, quotes are doubled and each backslash-n pair becomes a real
                    // newline.
                    String stmt = String.format(Locale.US,
                            "INSERT INTO tfr (tfr_id, notam_id, name, type, maxalt, maxalt_type, minalt, " +
                                    "minalt_type, created, expires, active, comment, bounds) " +
                                    "VALUES (%d, '%s', '%s', '%s', %d, '%s', %d, '%s', %d, %s, %s, '%s', " +
                                    "GeomFromText('%s', 3785));",

                            tfr.tfr_id,
                            escapeLiteral(tfr.notam_id),
                            tfr.name.replace("'", "''"),
                            tfr.tfr_type.replace("'", "''"),
                            tfr.upper_alt,
                            escapeLiteral(tfr.upper_alt_type),
                            tfr.lower_alt,
                            escapeLiteral(tfr.lower_alt_type),
                            tfr.issue_date.getMillis() / 1000,
                            tfr.end_date != null ? "" + (tfr.end_date.getMillis() / 1000) : "NULL",
                            tfr.effective_date != null ? "" + (tfr.effective_date.getMillis() / 1000) : "NULL",
                            tfr.comment.replace("'", "''").replace("\\n", "\n"),
                            tfr.geometry.toText());

                    db.execNonQuery(stmt);
                }

                db.execNonQuery("COMMIT TRANSACTION");
            }
            catch (Exception ex) {
                Log.e("SkyNav", "Error updating TFR: " + ex.toString());
                ex.printStackTrace();

                db.execNonQuery("ROLLBACK TRANSACTION");
            } finally {
                this.updating = false;
                db.close();
            }
        }
    }

    /**
     * Maps columns 0 to 10 in the order of getAirSigmetById's SELECT. Seconds are multiplied by
     * 1000 to get UTC DateTimes.
     */
    private AirSigmet readAirSigmet(SpatialCursor c) {
        AirSigmet as = new AirSigmet();
        WKBReader reader = new WKBReader();

        as.id = c.getLong(0).intValue();
        as.code = c.getString(1);
        as.description = c.getString(2);
        as.condition = c.getString(3);
        as.hazardType = c.getString(4);
        as.issuer = c.getString(5);
        as.type = AirSigmet.AirSigmetType.valueOf(c.getString(6));
        as.issueDate = new DateTime(c.getLong(7) * 1000, DateTimeZone.UTC);
        as.expireDate = new DateTime(c.getLong(8) * 1000, DateTimeZone.UTC);
        as.dataSource = c.getString(9);

        try {
            // Only a ParseException is swallowed, leaving bounds null; other exceptions from the
            // cursor or cast propagate.
            as.bounds = (Polygon)reader.read(c.getBlob(10));
        } catch (ParseException e) {
        }

        return as;
    }

    // Returns a ROWID filter on a spatial index table (e.g. idx_metar_station_coords) for a square around lon/lat
    private String buildBoundsQuery(double lon, double lat, double radius, String index) {
        // The box reaches radius degrees each way. For lon -100, lat 40 and radius 1.5, it runs
        // from lon -101.5 to -98.5 and lat 38.5 to 41.5 before projection. top takes the lower
        // latitude, so top is the smaller projected y.
        double left = MercatorProjection.lonToX(lon - radius);
        double right = MercatorProjection.lonToX(lon + radius);
        double top = MercatorProjection.latToY(lat - radius);
        double bottom = MercatorProjection.latToY(lat + radius);

        // The strict inequalities keep only index entries whose whole rectangle lies inside the
        // box; an entry touching or crossing the edge is excluded.
        String query = String.format(Locale.US,
                "ROWID IN (" +
                        "SELECT pkid FROM %s WHERE xmin > %f AND xmax < %f AND ymin > %f AND ymax < %f)",

                index, left, right, top, bottom);

        return query;
    }

    // Returns a filter matching geometries that lie within or intersect the given box
    private String buildRectFilter(RectD bounds) {
        // Both tests are given the same corners; a row matches when the box contains its bounding
        // rectangle or the two rectangles intersect.
        String sdo = String.format(Locale.US,
                "(MBRContains(BuildMBR(%f, %f, %f, %f), bounds) OR MBRIntersects(BuildMBR(%f, %f, %f, %f), bounds))",

                bounds.left, bounds.top, bounds.right, bounds.bottom,
                bounds.left, bounds.top, bounds.right, bounds.bottom);

        return sdo;
    }

    // Doubles single quotes so the value can be placed inside a quoted SQL string literal
    private static String escapeLiteral(String value) {
        // A null input is passed through as null rather than converted to an empty string.
        return value != null ? value.replace("'", "''") : null;
    }

    /**
     * Maps columns 0 to 19 in the order shared by getMetarById, getMetars and getNearestMetars.
     * The observation time goes from stored seconds to a UTC DateTime.
     */
    private Metar readMetar(SpatialCursor c) {
        Metar metar = new Metar();

        metar.id = c.getLong(0).intValue();
        metar.stationCode = c.getString(1);
        metar.stationName = c.getString(2);
        metar.observationTime = new DateTime(c.getLong(3) * 1000, DateTimeZone.UTC);
        metar.code = c.getString(4);
        metar.type = c.getString(5);
        metar.remarks = c.getString(6);
        metar.windDir = c.getInt(7);
        metar.windSpeed = c.getInt(8);
        metar.windGust = c.getInt(9);
        metar.visibility = c.getFloat(10);
        metar.skyCondition = c.getString(11);
        metar.ceiling = c.getInt(12);
        metar.temp = c.getFloat(13);
        metar.dewpoint = c.getFloat(14);
        metar.seaLevelPressure = c.getFloat(15);
        metar.altimeter = c.getFloat(16);
        metar.dataSource = c.getString(17);

        // Convert projected station coordinates back to lon/lat
        metar.coords.x = MercatorProjection.xToLon(c.getFloat(18));
        metar.coords.y = MercatorProjection.yToLat(c.getFloat(19));

        return metar;
    }

    /**
     * Maps columns 0 to 7 in the order used by getNearestTafs and getTafByIdent. The forecast time
     * goes from seconds to a UTC DateTime.
     */
    private Taf readTaf(SpatialCursor c) {
        Taf taf = new Taf();

        taf.id = c.getLong(0).intValue();
        taf.ident = c.getString(1);
        taf.stationName = c.getString(2);
        taf.forecastTime = new DateTime(c.getLong(3) * 1000, DateTimeZone.UTC);
        taf.rawText = c.getString(4);
        taf.dataSource = c.getString(5);

        // Convert projected station coordinates back to lon/lat
        taf.coords.x = MercatorProjection.xToLon(c.getFloat(6));
        taf.coords.y = MercatorProjection.yToLat(c.getFloat(7));

        return taf;
    }

    /**
     * Maps columns 0 to 13 in the order used by getTfrAreas and getTfrById. A ParseException from
     * the WKB reader propagates to the caller.
     */
    private Tfr readTfr(SpatialCursor c) throws ParseException {
        Tfr tfr = new Tfr();

        WKBReader wkbReader = new WKBReader();

        tfr.id = c.getLong(0).intValue();
        tfr.tfr_id = c.getInt(1);
        tfr.notam_id = c.getString(2);
        tfr.name = c.getString(3);
        tfr.tfr_type = c.getString(4);
        tfr.upper_alt = c.getInt(5);
        tfr.upper_alt_type = c.getString(6);
        tfr.lower_alt = c.getInt(7);
        tfr.lower_alt_type = c.getString(8);

        // These timestamp columns can be NULL, since updateTfrs writes NULL for a missing end or
        // effective date. Each one is checked before conversion, and the matching field stays null
        // when the column is empty.
        if (c.getLong(9) != null) {
            tfr.issue_date = new DateTime(c.getLong(9) * 1000, DateTimeZone.UTC);
        }

        if (c.getLong(10) != null) {
            tfr.end_date = new DateTime(c.getLong(10) * 1000, DateTimeZone.UTC);
        }

        if (c.getLong(11) != null) {
            tfr.effective_date = new DateTime(c.getLong(11) * 1000, DateTimeZone.UTC);
        }

        tfr.comment = c.getString(12);

        // The cast assumes each stored TFR geometry is a multi-polygon, matching the Tfr.geometry
        // type that updateTfrs writes.
        tfr.geometry = (MultiPolygon)wkbReader.read(c.getBlob(13));

        return tfr;
    }

}
