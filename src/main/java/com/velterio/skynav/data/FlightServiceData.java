/*
 * Finds flight service stations near a point in the navaid spatial database. The constructor takes
 * the shared connection from NavaidDBConnectionFactory and records whether an fss table exists.
 * getStationsWithinRadius then selects rows through that table's spatial index, using a box from
 * buildBoundsClause, and turns each row into a station with buildStation.
 */
package com.velterio.skynav.data;

import com.velterio.skynav.entities.Coordinate;
import com.velterio.skynav.entities.FlightServiceStation;
import com.velterio.skynav.spatialite.SpatialCursor;
import com.velterio.skynav.spatialite.SpatialDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FlightServiceData {

    /**
     * Static, so each new instance replaces the connection that all instances use.
     */
    private static SpatialDatabase spatialDatabase = null;
    private boolean hasFssTable = false;  // some databases have no fss table

    public FlightServiceData() {
        spatialDatabase = NavaidDBConnectionFactory.getDbConnection();
        try {
            SpatialCursor cursor = spatialDatabase.query("SELECT name FROM sqlite_master WHERE type='table' AND name='fss';");
            if (cursor.moveToNext()) {
                hasFssTable = true;
            }
            cursor.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Column positions follow the SELECT list in getStationsWithinRadius, with longitude at 7 and
     * latitude at 8.
     */
    private FlightServiceStation buildStation(SpatialCursor cursor) {
        FlightServiceStation item = new FlightServiceStation();

        item.id = cursor.getLong(0);
        item.ident = cursor.getString(1);
        item.effectiveDate = cursor.getString(2);
        item.radioCallsign = cursor.getString(3);
        item.frequencies = cursor.getString(4);
        item.associatedNavaidName = cursor.getString(5);
        item.associatedNavaidFrequency = cursor.getString(6);
        item.coords = new Coordinate();
        item.coords.x = cursor.getDouble(7);
        item.coords.y = cursor.getDouble(8);
        // Drops the "121.5," entry from the list, so "121.5, 122.2" becomes "122.2"; a 121.5 at
        // the end of the list, with no comma after it, stays.
        item.frequencies = item.frequencies.replace("121.5,", "").trim();
        return item;
    }

    /**
     * Selects rows whose index box lies strictly inside a square of half-width radius around the
     * point, in the same units as the coordinates, so the area searched is a box, not a circle.
     */
    private String buildBoundsClause(double lon, double lat, double radius, String table) {
        return String.format(Locale.US, "%s.ROWID IN (SELECT pkid FROM idx_%s_lat_lon WHERE xmin > %f AND xmax < %f AND ymin > %f AND ymax < %f)",
                table, table,
                lon - radius, lon + radius,
                lat - radius, lat + radius);
    }

    public List<FlightServiceStation> getStationsWithinRadius(double longitude, double latitude, double miles) throws Exception {
        if (spatialDatabase == null) throw new Exception("The database could not be opened");

        List<FlightServiceStation> largeResult = new ArrayList<FlightServiceStation>();
        // Without an fss table the result is an empty list rather than an error.
        if (!hasFssTable) return largeResult;

        String sql = "SELECT id, ident, effective_date, radio_callsign, frequencies, associated_navaid_name, associated_navaid_freq, X(lat_lon) AS lon, Y(lat_lon) AS lat FROM fss WHERE ";
        // The miles value is passed unchanged as the half-width that is added to and subtracted
        // from longitude and latitude.
        sql += buildBoundsClause(longitude, latitude, miles, "fss");
        SpatialCursor cursor = spatialDatabase.query(sql);

        FlightServiceStation newResult;
        // A row that fails to convert is printed and skipped, so the other rows are still
        // returned.
        while (cursor != null && cursor.moveToNext()) {
            try {
                newResult = buildStation(cursor);
                largeResult.add(newResult);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        cursor.close();
        return largeResult;
    }
}
