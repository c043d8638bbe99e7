/*
 * Reads basemap geometry for map drawing from an encrypted spatial database, basemap.db, in the
 * application's external directory. Each getter builds a query on one table, filters it by the
 * view rectangle through that table's spatial index, runs it through query, and decodes each WKB
 * blob into a JTS geometry. Lakes and rivers also filter on ScaleRank by zoom level, so fewer
 * features are returned when zoomed out. A missing connection or a failed query gives an empty
 * list, but a blob that will not decode throws ParseException to the caller.
 */
package com.velterio.skynav.data;

import android.util.Log;

import com.velterio.skynav.Application;
import com.velterio.skynav.entities.RectD;
import com.velterio.skynav.spatialite.SpatialCursor;
import com.velterio.skynav.spatialite.SpatialDatabase;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKBReader;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BaseMapData {
    private SpatialDatabase database = null;

    public BaseMapData() {
        // Opened once for each instance; if the open yields null, every getter returns an empty
        // list.
        database = SpatialDatabase.openEncryptedDatabase(Application.getInstance().externalDir + "/basemap.db");
    }

    /**
     * Returns null when there is no connection or when the query throws; the exception is only
     * logged under the SkyNav tag, and callers treat null as no rows.
     */
    private SpatialCursor query(String sql) {
        SpatialCursor cursor = null;

        if (database != null) {
            if (database != null) {
                try {
                    cursor = database.query(sql);
                } catch (Exception e) {
                    Log.e("SkyNav", e.toString());
                }
            }
        }

        return cursor;
    }

    /**
     * Matches rows through the idx_<table>_geometry index whose bounding boxes overlap rect, so
     * results are candidates by box and not exact intersections. Locale.US makes the numbers use a
     * decimal point, for example 1.5 becomes 1.500000.
     */
    private String buildBoundsFilter(RectD rect, String table) {
        return String.format(Locale.US, "ROWID IN (SELECT pkid FROM idx_%s_geometry WHERE MBRIntersects(BuildMBR(%f, %f, %f, %f), BuildMBR(xmin, ymin, xmax, ymax)))",
                table,
                rect.left, rect.top, rect.right, rect.bottom);
    }

    public List<MultiPolygon> getAdministrativeAreas(RectD rect) throws ParseException {
        String tableName = "areas_land";
        String sql = "SELECT AsBinary(Geometry) FROM " + tableName + " WHERE " + buildBoundsFilter(rect, tableName);
        SpatialCursor cursor = query(sql);
        List<MultiPolygon> returnable = new ArrayList<>();

        if (cursor != null) {
            WKBReader reader = new WKBReader();

            while (cursor.moveToNext()) {
                // Each blob is cast to MultiPolygon; any other geometry type throws
                // ClassCastException, which is not caught here.
                returnable.add((MultiPolygon) reader.read(cursor.getBlob(0)));
            }

            cursor.close();
        }

        return returnable;
    }

    public List<LineString> getInternationalBoundaries(RectD rect) throws ParseException {
        String tableName = "lines_international_boundary";

        String sql = "SELECT AsBinary(Geometry) FROM " + tableName + " WHERE " + buildBoundsFilter(rect, tableName);

        SpatialCursor cursor = query(sql);
        List<LineString> returnable = new ArrayList<>();

        if (cursor != null) {
            WKBReader reader = new WKBReader();

            while (cursor.moveToNext()) {
                returnable.add((LineString) reader.read(cursor.getBlob(0)));
            }

            cursor.close();
        }

        return returnable;
    }

    public List<MultiPolygon> getLakes(RectD rect, int zoom) throws ParseException {
        String tableName = "areas_lake";

        // At zoom 9 and above the ScaleRank limit is 99; zoom 6 to 8 use 10, zoom 5 uses 4, and
        // below 5 it is 3.
        int scaleDenominator = 99;

        if (zoom < 5) scaleDenominator = 3;
        else if (zoom < 6) scaleDenominator = 4;
        else if (zoom < 9) scaleDenominator = 10;

        // The comparison is strict, so at zoom 5 (limit 4) only ranks below 4 are returned.
        String sql = "SELECT Name1, AsBinary(Geometry) FROM " + tableName +
                " WHERE ScaleRank < " + scaleDenominator + " AND " +
                buildBoundsFilter(rect, tableName);

        SpatialCursor cursor = query(sql);
        List<MultiPolygon> returnable = new ArrayList<>();

        if (cursor != null) {
            WKBReader reader = new WKBReader();

            while (cursor.moveToNext()) {
                // Column 1 holds the geometry; Name1 in column 0 is selected but not read.
                returnable.add((MultiPolygon) reader.read(cursor.getBlob(1)));
            }

            cursor.close();
        }

        return returnable;
    }

    public List<MultiPolygon> getMetroAreas(RectD rect) throws ParseException {
        String tableName = "areas_populated";
        String sql = "SELECT AsBinary(Geometry) FROM " + tableName + " WHERE " + buildBoundsFilter(rect, tableName);

        SpatialCursor cursor = query(sql);
        List<MultiPolygon> returnable = new ArrayList<>();

        if (cursor != null) {
            WKBReader reader = new WKBReader();

            while (cursor.moveToNext()) {
                returnable.add((MultiPolygon) reader.read(cursor.getBlob(0)));
            }

            cursor.close();
        }

        return returnable;
    }

    public List<LineString> getRivers(RectD rect, int zoom) throws ParseException {
        SpatialCursor cursor;
        String tableName = "lines_river";
        String sql;

        // Rivers are not drawn below zoom 5. Zoom 5 limits ScaleRank to below 7, zooms 6 to 8 to
        // below 10, and zoom 9 and above to below 99; for example, zoom 7 uses 10.
        if (zoom < 5) return new ArrayList<>();

        int scaleDenominator = 99;

        if (zoom < 6) scaleDenominator = 7;
        else if (zoom < 9) scaleDenominator = 10;

        sql = "SELECT AsBinary(Geometry) FROM " + tableName +
                " WHERE ScaleRank < " + scaleDenominator + " AND " +
                buildBoundsFilter(rect, tableName);

        cursor = query(sql);
        List<LineString> returnable = new ArrayList<>();

        if (cursor != null) {
            WKBReader reader = new WKBReader();

            while (cursor.moveToNext()) {
                returnable.add((LineString) reader.read(cursor.getBlob(0)));
            }

            cursor.close();
        }

        return returnable;
    }

    /**
     * Same pattern as getInternationalBoundaries, over the state boundary lines table.
     */
    public List<LineString> getStateBoundaries(RectD rect) throws ParseException {
        String tableName = "lines_state_boundary";
        String sql = "SELECT AsBinary(Geometry) FROM " + tableName + " WHERE " + buildBoundsFilter(rect, tableName);

        SpatialCursor cursor = query(sql);
        List<LineString> returnable = new ArrayList<>();

        if (cursor != null) {
            WKBReader reader = new WKBReader();

            while (cursor.moveToNext()) {
                returnable.add((LineString) reader.read(cursor.getBlob(0)));
            }

            cursor.close();
        }

        return returnable;
    }
}
