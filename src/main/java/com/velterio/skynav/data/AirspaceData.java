/*
 * Reads airspace shapes and ARTCC frequency points from the shared navaid spatial database for a
 * map view. The constructor and ReconnectDB take the connection from NavaidDBConnectionFactory and
 * check sqlite_master for the airspace and artcc_freq tables. Each query method checks the
 * matching flag and returns an empty list when its table is absent. The connection and both flags
 * are static, so creating any instance or calling ReconnectDB replaces them for every instance. A
 * row that fails to decode is printed and skipped, and the remaining rows are still returned.
 */
package com.velterio.skynav.data;

import com.velterio.skynav.entities.Airspace;
import com.velterio.skynav.entities.ArtccFrequency;
import com.velterio.skynav.entities.Coordinate;
import com.velterio.skynav.entities.RectD;
import com.velterio.skynav.spatialite.SpatialCursor;
import com.velterio.skynav.spatialite.SpatialDatabase;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.io.WKBReader;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AirspaceData {
    /**
     * Static and shared by all instances; each constructor call overwrites it with the factory's
     * current connection.
     */
    private static SpatialDatabase database;
    private static boolean hasAirspaceTable = false;
    private static boolean hasArtccFreqTable = false;

    public AirspaceData() {
        database = NavaidDBConnectionFactory.getDbConnection();

        if (database != null) {
            try {
                // Check if the airspace table exists
                SpatialCursor cursor = database.query("SELECT name FROM sqlite_master WHERE type='table' AND name='airspace';");
                if (cursor.moveToNext()) {
                    // Neither flag is reset before the check, so once set to true it stays true
                    // for the life of the process.
                    hasAirspaceTable = true;
                }
                cursor.close();

                cursor = database.query("SELECT name FROM sqlite_master WHERE type='table' AND name='artcc_freq';");
                if (cursor.moveToNext()) {
                    hasArtccFreqTable = true;
                }
                cursor.close();
            } catch (Exception e) {
                // If a check fails, the flags keep their earlier values and the connection
                // obtained above is still kept.
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a square window of windowDegrees on each side of the point and matches rows through
     * the idx_<prefix>_lat_lon index. The strict comparisons keep only entries whose box lies
     * wholly inside the window. For example, lon -97, lat 32 and window 0.5 give xmin > -97.5,
     * xmax < -96.5, ymin > 31.5 and ymax < 32.5. Locale.US keeps the decimal point a period in the
     * SQL text.
     */
    private String buildBoundsClause(double longitude, double latitude, double windowDegrees, String tablePrefix) {
        // Build the bounding box clause
        double startLon = longitude - windowDegrees;
        double endLon = longitude + windowDegrees;
        double startLat = latitude - windowDegrees;
        double endLat = latitude + windowDegrees;

        // Build the bounding box clause
        return String.format(Locale.US, "%s.ROWID IN (SELECT pkid FROM idx_%s_lat_lon WHERE xmin > %f AND xmax < %f AND ymin > %f AND ymax < %f)",
                tablePrefix, tablePrefix, startLon, endLon, startLat, endLat);
    }

    /**
     * Repeats the constructor's connection and table checks, for use when the factory's connection
     * has changed.
     */
    public void ReconnectDB() {
        database = NavaidDBConnectionFactory.getDbConnection();

        if (database != null) {
            try {
                // Check if the airspace table exists
                SpatialCursor cursor = database.query("SELECT name FROM sqlite_master WHERE type='table' AND name='airspace';");
                if (cursor.moveToNext()) {
                    hasAirspaceTable = true;
                }
                cursor.close();

                cursor = database.query("SELECT name FROM sqlite_master WHERE type='table' AND name='artcc_freq';");
                if (cursor.moveToNext()) {
                    hasArtccFreqTable = true;
                }
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns an empty list, without an error, when there is no connection or no airspace table.
     * Candidates come from the geometry index by bounding-rectangle overlap with rect, so a
     * returned shape may not itself touch the view. Below zoom 9 the prefix limits the result to
     * class B and C; at zoom 9 and above every class is kept.
     */
    public List<Airspace> getAirspacePolygons(RectD rect, int zoomLevel) throws Exception {
        if (database == null || !hasAirspaceTable) return new ArrayList<>();

        String sql;

        List<Airspace> returnable = new ArrayList<>();

        sql = String.format(Locale.US, "SELECT id, class, name, floor, ceiling, floor_agl, ceiling_agl, AsBinary(geometry)" +
                " FROM airspace" +
                " WHERE %sROWID IN (SELECT pkid FROM idx_airspace_geometry" +
                " WHERE MBRIntersects(BuildMBR(%f, %f, %f, %f), BuildMBR(xmin, ymin, xmax, ymax)))",
                zoomLevel < 9 ? "(class = 'B' OR class = 'C') AND " : "",
                rect.left, rect.top, rect.right, rect.bottom);

        SpatialCursor cursor = database.query(sql);

        if (cursor != null) {
            WKBReader reader = new WKBReader();

            while (cursor.moveToNext()) {
                try {
                    Airspace as = new Airspace();

                    int column = 0;

                    // Columns are read in the order of the SELECT list; the counter advances once
                    // per field, and the blob is read without a further increment.
                    as.id = cursor.getLong(column++).intValue();
                    as.airspaceClass = cursor.getString(column++);
                    as.name = cursor.getString(column++);
                    as.floor = cursor.getInt(column++);
                    as.ceiling = cursor.getInt(column++);
                    as.floorAGL = cursor.getBool(column++);
                    as.ceilingAGL = cursor.getBool(column++);
                    // The AsBinary blob is decoded as WKB; a geometry that is not a MultiPolygon
                    // throws ClassCastException, which the catch below prints before it skips the
                    // row.
                    as.geometry = (MultiPolygon) reader.read(cursor.getBlob(column));

                    returnable.add(as);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            cursor.close();
        }

        return returnable;
    }
    /**
     * Unlike getAirspacePolygons, a missing connection throws here, while a missing artcc_freq
     * table returns an empty list. The radius is the half-width, in degrees, of the square passed
     * to buildBoundsClause, not a circular distance.
     */
    public List<ArtccFrequency> getArtccFrequenciesWithinRadius(double longitude, double latitude, double radius) throws Exception {
        if (database == null) throw new Exception("The database could not be opened");
        SpatialCursor cursor;
        List<ArtccFrequency> frequencyList = new ArrayList<>();

        if (!hasArtccFreqTable) return frequencyList;

        String sql = "SELECT id, artcc_ident, artcc_name, location_name, facility_type, frequency, altitude, X(lat_lon) AS lon, Y(lat_lon) AS lat FROM artcc_freq WHERE " +
                buildBoundsClause(longitude, latitude, radius, "artcc_freq");

        cursor = database.query(sql);
        while (cursor != null && cursor.moveToNext()) {
            try {
                ArtccFrequency freq = new ArtccFrequency();
                int col = 0;

                freq.id = cursor.getLong(col++);
                freq.ident = cursor.getString(col++);
                freq.name = cursor.getString(col++);
                freq.locationName = cursor.getString(col++);
                freq.facilityType = cursor.getString(col++);
                freq.frequency = cursor.getString(col++);
                freq.altitude = cursor.getString(col++);

                freq.coords = new Coordinate();
                // Longitude goes into x and latitude into y, following the X() and Y() aliases in
                // the SELECT.
                freq.coords.x = cursor.getDouble(col++);
                freq.coords.y = cursor.getDouble(col);

                frequencyList.add(freq);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        cursor.close();
        return frequencyList;
    }
}
