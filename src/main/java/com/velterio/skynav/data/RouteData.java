/*
 * Stores saved flight routes in a local SQLite file, routes.db, in the application's external
 * directory, and copies a bundled asset there the first time an instance is built. Callers must
 * call openDatabase or reconnectDB before any query, because every other method uses the database
 * field directly. Each route row holds summary columns for list display plus the whole Route as a
 * Java-serialized blob. getRoute reads that blob back and refreshes every waypoint through
 * AirportData and NavaidData lookups.
 */
package com.velterio.skynav.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velterio.skynav.Application;
import com.velterio.skynav.Utility;
import com.velterio.skynav.entities.Airport;
import com.velterio.skynav.entities.Intersection;
import com.velterio.skynav.entities.LocationData;
import com.velterio.skynav.entities.Navaid;
import com.velterio.skynav.entities.Route;
import com.velterio.skynav.entities.Waypoint;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Locale;

public class RouteData
{
    /**
     * Null until openDatabase or reconnectDB runs; close and finalize both check for null and for
     * an already-closed handle before closing it.
     */
    private SQLiteDatabase database = null;

    public RouteData()
    {
        // The bundled asset is copied only when the file is missing, so routes saved earlier are
        // never overwritten by it.
        if (!new File(Application.getInstance().externalDir + "/routes.db").exists())
            Utility.copyAsset("routes.db");
    }

    public synchronized void close()
    {
        if (database != null && database.isOpen())
            database.close();
    }

    public void deleteRoute(int route_id)
    {
        // The row is matched by its integer key; an id with no row deletes nothing and raises no
        // error.
        database.execSQL(String.format(Locale.US, "DELETE FROM route WHERE route_id = %d", route_id));
    }

    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
        if (database != null && database.isOpen())
            database.close();
    }

    public Cursor getAllRoutes()
    {
        // route_id is aliased as _id because Android cursor adapters need a column of that name;
        // rows come back in route name order.
        String sql = "SELECT route_id AS _id, route_name, ident_from, ident_to, distance_nm, last_used FROM route ORDER BY route_name";
        return database.rawQuery(sql, null);
    }

    public Cursor getRecentRoutes()
    {
        // Same columns as getAllRoutes, but only the 25 most recently used routes, newest first by
        // last_used.
        String sql = "SELECT route_id AS _id, route_name, ident_from, ident_to, distance_nm, last_used FROM route ORDER BY last_used DESC LIMIT 25";
        return database.rawQuery(sql, null);
    }

    /**
     * Throws if the blob cannot be deserialized or if any saved waypoint is no longer found in the
     * local airport or navaid data.
     */
    public Route getRoute(int route_id) throws Exception
    {
        String sql = String.format(Locale.US, "SELECT route_id, route_name, route_data FROM route WHERE route_id = %d", route_id);
        Cursor cursor = database.rawQuery(sql, null);
        ByteArrayInputStream bais = null;
        ObjectInputStream ois = null;
        AirportData airportData = null;
        NavaidData navaidData = null;
        Route route = null;

        if (cursor.moveToFirst())
        {
            // Column 2 is route_data, the bytes that insertRoute or updateRoute wrote with
            // ObjectOutputStream.
            byte[] blobBytes = cursor.getBlob(2);
            Object object = null;
            bais = new ByteArrayInputStream(blobBytes);
            ois = new ObjectInputStream(bais);
            object = ois.readObject();
            airportData = new AirportData();
            navaidData = new NavaidData();

            if (object != null && object instanceof Route)
            {
                route = (Route)object;
                // Id and name are taken from the row's columns rather than from the blob, so the
                // columns take precedence over what the serialized object holds.
                route.routeId = (int)cursor.getLong(0);
                route.routeName = cursor.getString(1);

                // Replace each saved waypoint with the one looked up
                // from the local databases
                for (int i = 0; i < route.waypoints.size(); i++)
                {
                    Waypoint waypoint = route.waypoints.get(i);
                    if (waypoint instanceof Airport) // an airport
                    {
                        Airport savedAirport = (Airport)waypoint;
                        waypoint = airportData.lookupAirport(savedAirport.icao_id, savedAirport.location_id);
                    }
                    else if (waypoint instanceof Navaid) // a navaid
                    {
                        Navaid savedNavaid = (Navaid)waypoint;
                        waypoint = navaidData.lookupNavaid(savedNavaid.getName(), savedNavaid.ident, savedNavaid.facility_type);
                    }
                    else if (waypoint instanceof Intersection) // an intersection
                    {
                        Intersection savedInt = (Intersection)waypoint;
                        waypoint = navaidData.lookupIntersection(savedInt.country_id, savedInt.getName());
                    }

                    if (waypoint != null)
                    {
                        // Removing and then inserting at the same index swaps the entry in place,
                        // which keeps waypoint order and the loop index valid; a waypoint of any
                        // other type is kept as itself.
                        route.waypoints.remove(i);
                        route.waypoints.add(i, waypoint);
                    }
                    else
                    {
                        // The cursor is closed before throwing so that a failed load does not
                        // leave it open.
                        cursor.close();
                        throw new Exception("Could not load waypoint " + route.waypoints.get(i).getShortName());
                    }
                }
            }
        }

        cursor.close();

        // The first waypoint is never the next one: a route of one waypoint has no leg.
        if (route.waypoints.size() > 1)
            route.setNextWaypoint(route.waypoints.get(1));

        return route;
    }

    public void insertRoute(Route route) throws Exception
    {
        // An empty route is not saved, and routeId keeps whatever value it had.
        if (route.getWaypointCount() == 0)
            return;

        ByteArrayOutputStream baos = new ByteArrayOutputStream(65536);
        ObjectOutputStream oos = new ObjectOutputStream(baos);
        oos.writeObject(route);

        byte[] objectBytes = baos.toByteArray();
        oos.close();

        ContentValues cv = new ContentValues();
        // A blank name defaults to the endpoints: a route from KSFO to KLAX is named "KSFO -
        // KLAX".
        cv.put("route_name", (route.routeName == null || route.routeName.equals("")) ? route.getFromIdent() + " - " + route.getToIdent() : route.routeName);
        cv.put("ident_from", route.getFromIdent());
        cv.put("ident_to", route.getToIdent());
        // getTotalDistance is in meters; converting with the KNOTS unit gives nautical miles for
        // the distance_nm column.
        cv.put("distance_nm", LocationData.metersToOtherUnit((float)route.getTotalDistance(), LocationData.SpeedUnits.KNOTS));
        cv.put("last_used", route.lastUsed);
        cv.put("route_data", objectBytes);

        // insert returns the new row id, or -1 on failure, which the next check turns into an
        // exception.
        long id = database.insert("route", null, cv);
        if (id < 0)
            throw new Exception("Error updated route");

        // Storing the row id lets a later updateRoute or deleteRoute address this same row.
        route.routeId = (int)id;
    }

    public void openDatabase()
    {
        database = SQLiteDatabase.openDatabase(Application.getInstance().externalDir + "/routes.db", null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
    }

    public void reconnectDB()
    {
        // Unlike openDatabase, this closes any existing handle first, so repeated calls do not
        // leave earlier connections open.
        if (database != null)
            database.close();

        database = SQLiteDatabase.openDatabase(Application.getInstance().externalDir + "/routes.db", null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
    }

    public void updateRoute(Route route) throws Exception
    {
        // As in insertRoute, an empty route is skipped; the name is written as it is, with no
        // endpoint default.
        if (route.getWaypointCount() == 0)
            return;

        ByteArrayOutputStream baos = new ByteArrayOutputStream(65536);
        ObjectOutputStream oos = new ObjectOutputStream(baos);
        oos.writeObject(route);

        byte[] objectBytes = baos.toByteArray();
        oos.close();

        ContentValues cv = new ContentValues();
        cv.put("route_name", route.routeName);
        cv.put("ident_from", route.getFromIdent());
        cv.put("ident_to", route.getToIdent());
        cv.put("distance_nm", LocationData.metersToOtherUnit((float)route.getTotalDistance(), LocationData.SpeedUnits.KNOTS));
        cv.put("last_used", route.lastUsed);
        cv.put("route_data", objectBytes);

        // Rows are matched on routeId, so the route must have come from getRoute or insertRoute;
        // an id with no row updates nothing.
        long result =  database.update("route", cv, "route_id = " + route.routeId, null);
        if (result < 0)
            throw new Exception("Error updated route");
    }
}
