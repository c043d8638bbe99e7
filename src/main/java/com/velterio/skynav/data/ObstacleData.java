/*
 * Reads obstacle points from the navaid SpatiaLite connection and maps them into Obstacle objects.
 * The constructor delegates to reconnectDB, which fetches the connection and raises a flag when an
 * obstacles table exists. getObstaclesWithinBounds throws without a connection and returns an
 * empty list without the table. Otherwise it filters by the obstacles spatial index box and by
 * height.
 */
package com.velterio.skynav.data;

import com.velterio.skynav.entities.Coordinate;
import com.velterio.skynav.entities.Obstacle;
import com.velterio.skynav.entities.RectD;
import com.velterio.skynav.spatialite.SpatialCursor;
import com.velterio.skynav.spatialite.SpatialDatabase;

import java.util.ArrayList;
import java.util.Locale;

public class ObstacleData {
    private SpatialDatabase database = null;
    /**
     * Only ever set to true, in reconnectDB, once sqlite_master lists an obstacles table.
     */
    private boolean hasObstaclesTable;

    public ObstacleData() {
        hasObstaclesTable = false;
        reconnectDB();
    }

    /**
     * Uses the idx_<table>_coords index with strict bounds, so an obstacle's index box must lie
     * wholly inside rect.
     */
    private String buildBoundsFilter(RectD rect, String tableName) {
        return String.format(Locale.US,
                "ROWID IN (SELECT pkid FROM idx_%s_coords WHERE xmin > %f AND xmax < %f AND ymin > %f AND ymax < %f)", tableName,
                rect.left, rect.right, rect.bottom, rect.top
        );
    }

    public ArrayList<Obstacle> getObstaclesWithinBounds(RectD rect, int height) throws Exception {
        if (database == null) {
            throw new Exception("The database could not be opened");
        }

        if (!hasObstaclesTable) {
            return new ArrayList<>();
        }

        // Keeps rows with height_agl of at least 61 and height_msl of at least the given height.
        // Example: height 500 drops an obstacle whose height_msl is 480.
        String sql = "SELECT height_msl, height_agl, multiple_towers, lighting, type, X(coords) AS lon, Y(coords) AS lat FROM obstacles WHERE " +
                buildBoundsFilter(rect, "obstacles") + " AND height_agl >= 61 AND height_msl >= " + height;

        ArrayList<Obstacle> list = new ArrayList<>();

        SpatialCursor cursor = database.query(sql);
        while (cursor != null && cursor.moveToNext()){
            Obstacle o = new Obstacle();
            o.heightMSL = cursor.getInt(0);
            o.heightAGL = cursor.getInt(1);
            o.multiple = cursor.getBool(2);
            o.lighting = cursor.getString(3);
            o.type = cursor.getString(4);
            o.coordinate = new Coordinate(cursor.getDouble(5), cursor.getDouble(6));
            list.add(o);
        }
        cursor.close();
        return list;
    }

    /**
     * Also called from the constructor. A null connection makes later queries throw, and a failed
     * probe is only printed.
     */
    public void reconnectDB() {
        database = NavaidDBConnectionFactory.getDbConnection();
        if (database != null) {
            try {
                SpatialCursor sc = database.query("SELECT name FROM sqlite_master WHERE type='table' AND name='obstacles';");
                if (sc.moveToNext()) {
                    hasObstaclesTable = true;
                }
                sc.close();
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }
}
