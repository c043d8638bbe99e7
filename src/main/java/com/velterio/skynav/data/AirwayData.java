/*
 * Resolves airway routes and airway membership from the navaid database. Each airway_point row
 * links an airway id to a waypoint id with a type of FIX or NAVAID, and NavaidData turns those ids
 * into Intersection or Navaid objects. getAirwayPoints first picks the airway id through
 * getAirwayIdFromIdentAndWaypoint, loads that airway's points, orients them from start toward end,
 * cuts out the stretch between them, and can drop points where the course barely turns.
 * getAirwayIdents intersects the airway idents of two waypoints, and areWaypointsOnAirway and
 * isWaypointOnAirway are built on it.
 */
package com.velterio.skynav.data;

import com.velterio.skynav.MercatorProjection;
import com.velterio.skynav.entities.Intersection;
import com.velterio.skynav.entities.Navaid;
import com.velterio.skynav.entities.Waypoint;
import com.velterio.skynav.spatialite.SpatialCursor;
import com.velterio.skynav.spatialite.SpatialDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AirwayData {
    private SpatialDatabase database = null;

    public AirwayData() {
        database = NavaidDBConnectionFactory.getDbConnection();
    }


    /**
     * Projects both points to Mercator x/y and returns atan2(dy, dx) in degrees, between -180 and
     * 180. This is the angle of the segment in projected space, not a compass heading. For
     * example, dx = 1 and dy = 1 give 45.
     */
    private double calculateBearing(Waypoint wp1, Waypoint wp2) {
        double startX = MercatorProjection.lonToX(wp1.getCoordinates().x);
        double startY = MercatorProjection.latToY(wp1.getCoordinates().y);
        double endX = MercatorProjection.lonToX(wp2.getCoordinates().x);
        double endY = MercatorProjection.latToY(wp2.getCoordinates().y);

        double delta_x = endX - startX;
        double delta_y = endY - startY;

        return (Math.atan2(delta_y, delta_x) * 180.0) / Math.PI;
    }

    /**
     * A list of zero or one element is returned as it is; otherwise a new reversed list is built
     * and the input is left unchanged.
     */
    private List<Waypoint> reverseWaypoints(List<Waypoint> waypoints) {
        if (waypoints.size() <= 1) return waypoints;

        List<Waypoint> reversed = new ArrayList<>();

        for (int i = waypoints.size() - 1; i >= 0; i--) {
            reversed.add(waypoints.get(i));
        }

        return reversed;
    }

    /**
     * Maps a waypoint to the value of the type column; any waypoint that is not a Navaid is
     * treated as FIX.
     */
    private String airwayPointType(Waypoint wp) {
        return wp instanceof Navaid ? "NAVAID" : "FIX";
    }

    public void ReconnectDB() {
        database = NavaidDBConnectionFactory.getDbConnection();
    }

    public boolean areWaypointsOnAirway(Waypoint wp1, Waypoint wp2) throws Exception {
        if (wp1 == null || wp2 == null) return false;

        // Only Navaid and Intersection objects can be looked up in airway_point, so any other kind
        // returns false without a query.
        if (!(wp1 instanceof Navaid || wp1 instanceof Intersection)) return false;
        if (!(wp2 instanceof Navaid || wp2 instanceof Intersection)) return false;

        return getAirwayIdents(wp1, wp2).size() > 0;
    }

    /**
     * Several airways can share one ident, so this reads the points of every airway with that
     * ident and returns the airway_id of the first point whose short name matches
     * waypointShortName, ignoring case. It returns -1 when no point matches. Single quotes in the
     * ident are doubled to keep the SQL string literal intact.
     */
    public int getAirwayIdFromIdentAndWaypoint(String airwayIdent, String waypointShortName) throws Exception {
        SpatialCursor cursor = null;
        NavaidData navaidData = new NavaidData();
        int airwayId = -1;

        // Build the query
        String sql = "SELECT [waypoint_id], [type], [airway_id] FROM airway_point ap" +
                " INNER JOIN airway a ON a.id = ap.airway_id" +
                " WHERE a.ident = '" + String.valueOf(airwayIdent).replace("'", "''") + "'";

        cursor = database.query(sql);

        // Loop through the cursor
        while (cursor != null && cursor.moveToNext()) {
            Waypoint wp = null;
            String type = cursor.getString(1);

            // A type other than FIX or NAVAID leaves wp null, and that row is skipped.
            if (type.equals("FIX"))
                wp = navaidData.getIntersectionById(cursor.getLong(0).intValue());
            else if (type.equals("NAVAID"))
                wp = navaidData.getNavaidById(cursor.getLong(0).intValue());

            if (wp != null && wp.getShortName().equalsIgnoreCase(waypointShortName)) {
                airwayId = cursor.getInt(2);
                break;
            }
        }

        cursor.close();

        return airwayId;
    }

    /**
     * INTERSECT keeps only the distinct idents of airways that list both waypoints. Passing the
     * same waypoint twice therefore gives every airway through that waypoint, which
     * isWaypointOnAirway relies on.
     */
    public List<String> getAirwayIdents(Waypoint wp1, Waypoint wp2) throws Exception {
        String sql = String.format(Locale.US, "SELECT [a].[ident] FROM airway_point ap" +
                        " INNER JOIN airway a ON a.id = ap.airway_id" +
                        " WHERE [waypoint_id] = %d AND [type] = '%s'" +
                        " INTERSECT SELECT [a].[ident] FROM airway_point ap" +
                        " INNER JOIN airway a ON a.id = ap.airway_id" +
                        " WHERE [waypoint_id] = %d AND [type] = '%s'",
                wp1.getId(), airwayPointType(wp1), wp2.getId(), airwayPointType(wp2));

        // Create the cursor
        SpatialCursor cursor = database.query(sql);

        List<String> airwayIdents = new ArrayList<>();

        // Loop through the cursor to build our list of airway idents shared by both waypoints
        while (cursor != null && cursor.moveToNext()) {
            airwayIdents.add(cursor.getString(0));
        }

        cursor.close();

        return airwayIdents;
    }

    public List<Waypoint> getAirwayPoints(String airwayIdent, String startPoint, String endPoint, boolean removeAirwaySegments) throws Exception {
        if (database == null) throw new Exception("The database could not be opened");

        boolean reverse = false;

        SpatialCursor cursor;

        NavaidData navaidData = new NavaidData();

        List<Waypoint> airwayPoints = new ArrayList<>();
        List<Waypoint> allPoints = new ArrayList<>();

        Waypoint startWaypoint = null;
        Waypoint endWaypoint = null;

        boolean started = false;

        // Choosing the airway id by the start point selects, among airways sharing the ident, the
        // one that contains the start.
        int airwayId = getAirwayIdFromIdentAndWaypoint(airwayIdent, startPoint);

        if (airwayId >= 0) {
            String sql = "SELECT [waypoint_id], [type] FROM airway_point ap" +
                    " INNER JOIN airway a ON a.id = ap.airway_id" +
                    " WHERE a.id = " + airwayId;

            cursor = database.query(sql);

            while (cursor != null && cursor.moveToNext()) {
                Waypoint wp = null;
                String type = cursor.getString(1);

                if (type.equals("FIX")) {
                    wp = navaidData.getIntersectionById(cursor.getLong(0).intValue());
                    // FIX names that sort below "99999" are left out. Letters sort above digits,
                    // so "ABCDE" is kept while a name such as "12345" is skipped.
                    if (wp.getShortName().compareTo("99999") < 0) continue;
                } else if (type.equals("NAVAID"))
                    wp = navaidData.getNavaidById(cursor.getLong(0).intValue());

                if (wp != null)
                    allPoints.add(wp);
            }

            cursor.close();
        } else {
            throw new Exception("Error getting airway points");
        }

        reverse = false;

        // Scans in stored order; if the end point appears before the start point, the list is
        // reversed so the walk below runs from start toward end. If neither is found, the order is
        // left as stored.
        for (Waypoint wp : allPoints) {
            if (wp.getShortName().equalsIgnoreCase(startPoint)) break;
            if (wp.getShortName().equalsIgnoreCase(endPoint)) {
                reverse = true;
                break;
            }
        }

        if (reverse) allPoints = reverseWaypoints(allPoints);

        // Collects the points strictly between start and end. The start is not added because
        // started is set only after the add check, and the end stops the loop before it is added.
        // Without a matching end, every point after the start is kept; without a matching start,
        // the result is empty.
        for (Waypoint wp : allPoints) {
            if (wp.getShortName().equalsIgnoreCase(endPoint)) {
                endWaypoint = wp;
                break;
            }

            if (wp != null && started) {
                airwayPoints.add(wp);
            }

            if (!started && wp.getShortName().equalsIgnoreCase(startPoint)) {
                // Found the beginning
                startWaypoint = wp;
                started = true;
            }
        }

        /*
         * Remove airway segments if necessary
         */
        if (removeAirwaySegments) {
            // Adds the endpoints back for now so the first and last inner points have neighbours
            // for the bearing comparison.
            airwayPoints.add(0, startWaypoint);
            if (endWaypoint != null) airwayPoints.add(endWaypoint);

            // Walks backwards so that a removal never shifts a point still to be visited. A point
            // is dropped when the bearings into it and out of it differ by less than 2 degrees;
            // for example, 44.0 and 45.5 differ by 1.5, so that point goes.
            for (int i = airwayPoints.size() - 2; i > 0; i--) {
                if (Math.abs(calculateBearing(airwayPoints.get(i - 1), airwayPoints.get(i)) - calculateBearing(airwayPoints.get(i), airwayPoints.get(i + 1))) < 2) {
                    airwayPoints.remove(i);
                }
            }

            // Takes off the endpoints added above, so the result again excludes start and end.
            airwayPoints.remove(0);
            if (endWaypoint != null) airwayPoints.remove(airwayPoints.size() - 1);
        }

        return airwayPoints;
    }

    /**
     * Checks the single waypoint against all its airways by passing it as both arguments to
     * getAirwayIdents.
     */
    public boolean isWaypointOnAirway(String airwayIdent, Waypoint wp1) throws Exception {
        if (wp1 == null || (!(wp1 instanceof Navaid || wp1 instanceof Intersection)))
            return false;

        return getAirwayIdents(wp1, wp1).contains(airwayIdent);
    }
}
