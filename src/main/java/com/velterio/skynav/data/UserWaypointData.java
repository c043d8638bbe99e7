/*
 * Stores user waypoints in a SpatiaLite database file under the app's external directory and
 * supports insert, update, delete, name lookup, area queries and GPX import and export. Each
 * database method opens its own connection, sets temp_store, runs one SQL statement built by
 * string formatting, maps any rows through readWaypoint, and closes the connection before
 * returning, so no connection is kept between calls. GPX export reads every row through
 * getAllUserWaypoints. GPX import parses with GpxUserWaypointReader and inserts each waypoint
 * through insertUserWaypoint.
 */
package com.velterio.skynav.data;

import android.os.Environment;
import android.text.TextUtils;

import com.velterio.skynav.Application;
import com.velterio.skynav.entities.Coordinate;
import com.velterio.skynav.entities.RectD;
import com.velterio.skynav.entities.UserWaypoint;
import com.velterio.skynav.spatialite.SpatialCursor;
import com.velterio.skynav.spatialite.SpatialDatabase;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class UserWaypointData {

    /**
     * Maps one row of a "SELECT *, X(lat_lon) AS lon, Y(lat_lon) AS lat" query by position:
     * columns 0 to 2 become id, name and notes, column 3 is skipped, and the two appended aliases
     * are read at 4 and 5. The indexes assume SELECT * yields exactly four columns, so adding a
     * column to userwp shifts lon and lat.
     */
    private UserWaypoint readWaypoint(final SpatialCursor cursor) {
        final UserWaypoint wp = new UserWaypoint();

        wp.setId(cursor.getInt(0));
        wp.setName(cursor.getString(1));
        wp.setNotes(cursor.getString(2));

        final Double lon = cursor.getDouble(4);
        final Double lat = cursor.getDouble(5);

        // Coordinate takes longitude first, so x is longitude and y is latitude, matching how the
        // insert, update and GPX code read x and y.
        wp.setCoordinates(new Coordinate(lon, lat));

        return wp;
    }

    /**
     * Builds a square box against the spatial index table rather than a true circle: each bound is
     * the centre plus or minus range, and the strict comparisons keep only index boxes lying
     * wholly inside. Example: latitude 10, longitude 20, range 0.5 gives xmin > 9.5, xmax < 10.5,
     * ymin > 19.5, ymax < 20.5.
     */
    private String radiusWhereClause(final double latitude, final double longitude, final double range) {
        // Locale.US keeps a dot as the decimal separator so the SQL still parses on devices whose
        // locale uses commas.
        return String.format(Locale.US,
                "ROWID IN (SELECT pkid FROM idx_userwp_lat_lon WHERE xmin > %f AND xmax < %f AND ymin > %f AND ymax < %f)",
                latitude - range, latitude + range, longitude - range, longitude + range);
    }

    /**
     * Left and right bound x, bottom and top bound y; if bottom is greater than top, no index box
     * can satisfy both y tests and the query returns nothing.
     */
    private String boundsWhereClause(final RectD bounds) {
        return String.format(Locale.US,
                "ROWID IN (SELECT pkid FROM idx_userwp_lat_lon WHERE xmin > %f AND xmax < %f AND ymin > %f AND ymax < %f)",
                bounds.left, bounds.right, bounds.bottom, bounds.top);
    }

    /**
     * Deletes by id alone and ignores the other fields; an id with no matching row deletes
     * nothing.
     */
    public void deleteUserWaypoint(final UserWaypoint wp) throws Exception {
        final SpatialDatabase db = SpatialDatabase.openDatabase(Application.getInstance().externalDir + "/userwp.db");
        if (db == null) {
            throw new Exception("The database could not be opened");
        }

        // Value 2 is SQLite's MEMORY mode, keeping temporary tables and indices in memory instead
        // of temp files.
        db.execNonQuery("PRAGMA temp_store = 2;");

        final String sql = String.format(Locale.US, "DELETE FROM userwp WHERE id = %d;", wp.getId());

        db.execNonQuery(sql);

        db.close();
    }

    /**
     * Unlike the other database methods, this one returns silently instead of throwing when the
     * database can't be opened.
     */
    public void deleteWaypoints() {
        final SpatialDatabase db = SpatialDatabase.openDatabase(Application.getInstance().externalDir + "/userwp.db");
        if (db == null) {
            return;
        }

        db.execNonQuery("PRAGMA temp_store = 2;");

        db.execNonQuery("DELETE FROM userwp");

        db.close();
    }

    /**
     * Writes to a fixed file and overwrites any earlier export. Returns the file's path.
     */
    public String exportToGpx() throws Exception {
        // Rows arrive ordered by name, so the exported file lists waypoints alphabetically.
        final List<UserWaypoint> waypoints = getAllUserWaypoints();

        // The mkdirs result is ignored; if the directory can't be created, the FileWriter below
        // throws instead.
        final File dir = new File(Environment.getExternalStorageDirectory() + "/Naviator/");
        dir.mkdirs();

        final FileWriter writer = new FileWriter(dir + "/user_waypoints.gpx", false);

        writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n");
        writer.write("<gpx version=\"1.1\" creator=\"Naviator for Android\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns=\"http://www.topografix.com/GPX/1/1\" xmlns:topografix=\"http://www.topografix.com/GPX/Private/TopoGrafix/0/1\" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd http://www.topografix.com/GPX/Private/TopoGrafix/0/1 http://www.topografix.com/GPX/Private/TopoGrafix/0/1/topografix.xsd\">\n");

        for (UserWaypoint wp : waypoints) {
            // GPX puts latitude before longitude, so y is written first and x second; %f writes
            // six decimal places.
            writer.write(String.format(Locale.US, "\t<wpt lat=\"%f\" lon=\"%f\">\n", wp.getCoordinates().y, wp.getCoordinates().x));
            // htmlEncode escapes angle brackets, ampersands and quotes so names and notes can't
            // break the XML.
            writer.write(String.format(Locale.US, "\t\t<name>%s</name>\n", TextUtils.htmlEncode(wp.getName())));
            writer.write(String.format(Locale.US, "\t\t<desc>%s</desc>\n", TextUtils.htmlEncode(wp.getNotes())));
            writer.write("\t</wpt>\n");
        }

        writer.write("</gpx>");
        writer.close();
        return dir + "/user_waypoints.gpx";
    }

    public ArrayList<UserWaypoint> getAllUserWaypoints() throws Exception {
        final SpatialDatabase db = SpatialDatabase.openReadOnlyDatabase(Application.getInstance().externalDir + "/userwp.db");
        if (db == null) {
            throw new Exception("The database could not be opened");
        }

        db.execNonQuery("PRAGMA temp_store = 2;");

        final String sql = "SELECT *, X(lat_lon) AS lon, Y(lat_lon) AS lat FROM userwp ORDER BY name";

        final ArrayList<UserWaypoint> list = new ArrayList<UserWaypoint>();

        final SpatialCursor cursor = db.query(sql);

        while (cursor != null && cursor.moveToNext()) {
            list.add(readWaypoint(cursor));
        }

        cursor.close();
        db.close();

        return list;
    }

    /**
     * Returns null when no row has this id; at most the first row is read.
     */
    public UserWaypoint getUserWaypointById(int id) throws Exception {
        final SpatialDatabase db = SpatialDatabase.openReadOnlyDatabase(Application.getInstance().externalDir + "/userwp.db");
        if (db == null) {
            throw new Exception("The database could not be opened");
        }

        db.execNonQuery("PRAGMA temp_store = 2;");

        final String sql = "SELECT *, X(lat_lon) AS lon, Y(lat_lon) AS lat FROM userwp WHERE [id] = " + id;

        final SpatialCursor cursor = db.query(sql);

        UserWaypoint wp = null;

        if (cursor != null && cursor.moveToNext()) {
            wp = readWaypoint(cursor);
        }

        cursor.close();
        db.close();

        return wp;
    }

    /**
     * Returns waypoints whose index box lies strictly inside bounds, in no particular order.
     */
    public ArrayList<UserWaypoint> getUserWaypointsWithinBounds(final RectD bounds) throws Exception {
        final SpatialDatabase db = SpatialDatabase.openReadOnlyDatabase(Application.getInstance().externalDir + "/userwp.db");
        if (db == null) {
            throw new Exception("The database could not be opened");
        }

        db.execNonQuery("PRAGMA temp_store = 2;");

        final String sql = "SELECT *, X(lat_lon) AS lon, Y(lat_lon) AS lat FROM userwp WHERE " + boundsWhereClause(bounds);

        final ArrayList<UserWaypoint> list = new ArrayList<UserWaypoint>();

        final SpatialCursor cursor = db.query(sql);

        while (cursor != null && cursor.moveToNext()) {
            list.add(readWaypoint(cursor));
        }

        cursor.close();
        db.close();

        return list;
    }

    /**
     * Returns waypoints inside the square built by radiusWhereClause, in no particular order.
     */
    public ArrayList<UserWaypoint> getUserWaypointsWithinRadius(final double latitude, final double longitude, final double range) throws Exception {
        final SpatialDatabase db = SpatialDatabase.openReadOnlyDatabase(Application.getInstance().externalDir + "/userwp.db");
        if (db == null) {
            throw new Exception("The database could not be opened");
        }

        db.execNonQuery("PRAGMA temp_store = 2;");

        final String sql = "SELECT *, X(lat_lon) AS lon, Y(lat_lon) AS lat FROM userwp WHERE " + radiusWhereClause(latitude, longitude, range);

        final ArrayList<UserWaypoint> list = new ArrayList<UserWaypoint>();

        final SpatialCursor cursor = db.query(sql);

        while (cursor != null && cursor.moveToNext()) {
            list.add(readWaypoint(cursor));
        }

        cursor.close();
        db.close();

        return list;
    }

    /**
     * Each waypoint is inserted through insertUserWaypoint, which opens and closes the database
     * per row; if one insert throws, earlier rows stay stored and no count is returned.
     */
    public int importFromGpx(final File file) throws Exception {
        final List<UserWaypoint> wpts = GpxUserWaypointReader.readWaypoints(file);

        for (UserWaypoint wpt : wpts) {
            insertUserWaypoint(wpt);
        }

        return wpts.size();
    }

    public int importFromGpx(final InputStream stream) throws Exception {
        final List<UserWaypoint> wpts = GpxUserWaypointReader.readWaypoints(stream);

        for (UserWaypoint wpt : wpts) {
            insertUserWaypoint(wpt);
        }

        return wpts.size();
    }

    /**
     * No id is given, so the database assigns one, and the passed object's id is left unchanged.
     */
    public void insertUserWaypoint(final UserWaypoint wp) throws Exception {
        final SpatialDatabase db = SpatialDatabase.openDatabase(Application.getInstance().externalDir + "/userwp.db");
        if (db == null) {
            throw new Exception("The database could not be opened");
        }

        db.execNonQuery("PRAGMA temp_store = 2;");

        // Single quotes are doubled to escape them inside SQL literals, and replace throws
        // NullPointerException on a null name or notes. POINT takes x (longitude) then y
        // (latitude), and SRID 4326 is WGS 84.
        final String sql = String.format(Locale.US, "INSERT INTO userwp (name, notes, lat_lon) VALUES ('%s', '%s', GeomFromText('POINT(%f %f)', 4326));",
                wp.getName().replace("'", "''"), wp.getNotes().replace("'", "''"), wp.getCoordinates().x, wp.getCoordinates().y);

        db.execNonQuery(sql);

        db.close();
    }

    /**
     * Matches the whole name exactly, ignoring case, but spaces are stripped only from the stored
     * name, not from the argument: stored "KS 12" matches "ks12" but not "KS 12".
     */
    public List<UserWaypoint> lookupUserWaypoints(final String name) throws Exception {
        final SpatialDatabase db = SpatialDatabase.openReadOnlyDatabase(Application.getInstance().externalDir + "/userwp.db");
        if (db == null) {
            throw new Exception("The database could not be opened");
        }

        db.execNonQuery("PRAGMA temp_store = 2;");

        final String findme = name.replace("'", "''");

        // COLLATE NOCASE after the literal makes the comparison case-insensitive for ASCII
        // letters.
        final String sql = "SELECT *, X(lat_lon) AS lon, Y(lat_lon) AS lat FROM userwp WHERE REPLACE(name, ' ', '') = '" + findme + "' COLLATE NOCASE;";

        final ArrayList<UserWaypoint> list = new ArrayList<UserWaypoint>();

        final SpatialCursor cursor = db.query(sql);

        while (cursor != null && cursor.moveToNext()) {
            list.add(readWaypoint(cursor));
        }

        cursor.close();
        db.close();

        return list;
    }

    /**
     * Substring match using LIKE, which in SQLite ignores ASCII case by default; returns at most
     * 25 rows, ordered by name.
     */
    public ArrayList<UserWaypoint> searchUserWaypoints(String name) throws Exception {
        final SpatialDatabase db = SpatialDatabase.openReadOnlyDatabase(Application.getInstance().externalDir + "/userwp.db");
        if (db == null) {
            throw new Exception("The database could not be opened");
        }

        db.execNonQuery("PRAGMA temp_store = 2;");

        // Only quotes are escaped, so % and _ typed in the argument still act as LIKE wildcards.
        final String findme = name.replace("'", "''");

        final String sql = "SELECT *, X(lat_lon) AS lon, Y(lat_lon) AS lat FROM userwp WHERE name LIKE '%" + findme + "%' ORDER BY name LIMIT 25;";

        final ArrayList<UserWaypoint> list = new ArrayList<UserWaypoint>();

        final SpatialCursor cursor = db.query(sql);

        while (cursor != null && cursor.moveToNext()) {
            list.add(readWaypoint(cursor));
        }

        cursor.close();
        db.close();

        return list;
    }

    /**
     * Rewrites the name, notes and location of the row with wp's id; if no row has that id,
     * nothing changes.
     */
    public void updateUserWaypoint(final UserWaypoint wp) throws Exception {
        final SpatialDatabase db = SpatialDatabase.openDatabase(Application.getInstance().externalDir + "/userwp.db");
        if (db == null) {
            throw new Exception("The database could not be opened");
        }

        db.execNonQuery("PRAGMA temp_store = 2;");

        final String sql = String.format(Locale.US, "UPDATE userwp SET name = '%s', notes = '%s', lat_lon = GeomFromText('POINT(%f %f)', 4326) WHERE id = %d;",
                wp.getName().replace("'", "''"), wp.getNotes().replace("'", "''"), wp.getCoordinates().x, wp.getCoordinates().y, wp.getId());

        db.execNonQuery(sql);

        db.close();
    }
}
