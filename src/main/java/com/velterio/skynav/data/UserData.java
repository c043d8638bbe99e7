/*
 * Manages user-added airspace shapes in the SpatiaLite file userdata.db. Every method opens its
 * own connection, read-write for changes and read-only for queries, and closes it before
 * returning, so calls share no state. addAirspace writes a batch inside one transaction.
 * getAirspacePolygons returns shapes near a map view by way of the spatial index, while
 * getAllAirspace returns only the attribute columns, for listing.
 */
package com.velterio.skynav.data;

import com.velterio.skynav.Application;
import com.velterio.skynav.entities.Airspace;
import com.velterio.skynav.entities.RectD;
import com.velterio.skynav.spatialite.SpatialCursor;
import com.velterio.skynav.spatialite.SpatialDatabase;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.io.WKBReader;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class UserData
{
    public void addAirspace(List<Airspace> airspace)
    {
        SpatialDatabase database = SpatialDatabase.openDatabase(Application.getInstance().externalDir + "/userdata.db");

        // If the file cannot be opened, each method here quietly does nothing or returns an empty
        // list.
        if (database == null)
            return;

        // temp_store = 2 keeps SQLite's temporary data in memory. BEGIN IMMEDIATE takes the write
        // lock up front, so the whole batch commits or rolls back together.
        database.execNonQuery("PRAGMA temp_store = 2;");
        database.execNonQuery("BEGIN IMMEDIATE TRANSACTION;");

        try
        {
            for (Airspace a : airspace)
            {
                // Geometry goes in as WKT text through GeomFromText, with the SRID given as its
                // second argument.
                String sql = "INSERT INTO airspace (class, name, floor, ceiling, floor_agl, ceiling_agl, geometry) VALUES " +
                        "('%s', '%s', %d, %d, %d, %d, GeomFromText('%s', 4326));";

                // Single quotes are doubled because the values are formatted straight into the SQL
                // string; for example, O'Hare becomes O''Hare.
                String airspaceClass = a.airspaceClass == null ? null : a.airspaceClass.replace("'", "''");
                String airspaceName = a.name.replace("'", "''");

                // The AGL flags are stored as 1 or 0, which getBool reads back when the rows are
                // loaded.
                database.execNonQuery(String.format(Locale.US, sql,
                        airspaceClass, airspaceName, a.floor, a.ceiling, a.floorAGL ? 1 : 0, a.ceilingAGL ? 1 : 0, a.geometry.toText()));
            }

            database.execNonQuery("COMMIT TRANSACTION;");
        }
        catch (Exception ex)
        {
            // Any failing insert undoes the whole batch, closes the connection and reaches the
            // caller as an unchecked RuntimeException.
            database.execNonQuery("ROLLBACK TRANSACTION");
            database.close();
            throw new RuntimeException(ex);
        }

        database.close();
    }

    public void deleteAirspace()
    {
        SpatialDatabase database = SpatialDatabase.openDatabase(Application.getInstance().externalDir + "/userdata.db");

        if (database == null)
            return;

        try
        {
            // Removes every airspace row in one statement; finally closes the connection even if
            // the statement throws.
            database.execNonQuery("DELETE FROM airspace");
        }
        finally
        {
            database.close();
        }
    }

    public void deleteAirspace(Airspace airspace)
    {
        SpatialDatabase database = SpatialDatabase.openDatabase(Application.getInstance().externalDir + "/userdata.db");

        if (database == null)
            return;

        try
        {
            // Rows are matched only by id, so no other field of the argument is used.
            database.execNonQuery("DELETE FROM airspace WHERE id = " + airspace.id);
        }
        finally
        {
            database.close();
        }
    }

    public List<Airspace> getAirspacePolygons(RectD bounds, int maxZoom) throws Exception
    {
        SpatialDatabase database = SpatialDatabase.openReadOnlyDatabase(Application.getInstance().externalDir + "/userdata.db");

        if (database == null)
            return new ArrayList<Airspace>();

        List<Airspace> polygons = new ArrayList<Airspace>();
        // The inner query uses the idx_airspace_geometry spatial index to pick the row ids whose
        // stored bounding boxes intersect the view, instead of testing every geometry.
        String query = "SELECT id, class, name, floor, ceiling, floor_agl, ceiling_agl, AsBinary(geometry) FROM airspace WHERE %sROWID IN " +
                "(SELECT pkid FROM idx_airspace_geometry WHERE MBRIntersects(BuildMBR(%f, %f, %f, %f), BuildMBR(xmin, ymin, xmax, ymax)))";

        // Below zoom 9 only class B and C shapes are kept: maxZoom 8 inserts that class test
        // before ROWID, while maxZoom 9 inserts an empty string.
        SpatialCursor cursor = database.query(String.format(Locale.US, query,
                (maxZoom < 9 ? "(class = 'B' OR class = 'C') AND " : ""), bounds.left, bounds.top, bounds.right, bounds.bottom));

        if (cursor != null)
        {
            WKBReader wkbReader = new WKBReader();

            while (cursor.moveToNext())
            {
                int i = 0;

                try
                {
                    Airspace a = new Airspace();
                    a.id = cursor.getLong(i++).intValue();
                    a.airspaceClass = cursor.getString(i++);
                    a.name = cursor.getString(i++);
                    a.floor = cursor.getInt(i++);
                    a.ceiling = cursor.getInt(i++);
                    a.floorAGL = cursor.getBool(i++);
                    a.ceilingAGL = cursor.getBool(i++);
                    // Geometry arrives as WKB from AsBinary and is cast to MultiPolygon; a shape
                    // of any other type throws, and that row is skipped.
                    a.geometry = (MultiPolygon)wkbReader.read(cursor.getBlob(i++));
                    a.custom = true;

                    polygons.add(a);
                }
                catch (Exception ex)
                {
                    // A row that fails to read is printed and dropped, so one bad row does not
                    // stop the others from loading.
                    ex.printStackTrace();
                }
            }

            cursor.close();
        }

        database.close();

        return polygons;
    }

    public List<Airspace> getAllAirspace() throws Exception
    {
        SpatialDatabase database = SpatialDatabase.openReadOnlyDatabase(Application.getInstance().externalDir + "/userdata.db");

        if (database == null)
            return new ArrayList<Airspace>();

        List<Airspace> list = new ArrayList<Airspace>();
        // Geometry is not selected, so this method never sets the geometry field of the airspace
        // it returns.
        String query = "SELECT id, class, name, floor, ceiling, floor_agl, ceiling_agl FROM airspace ORDER BY name";

        SpatialCursor cursor = database.query(query);

        if (cursor != null)
        {
            while (cursor.moveToNext())
            {
                int i = 0;

                try
                {
                    Airspace a = new Airspace();
                    a.id = cursor.getLong(i++).intValue();
                    a.airspaceClass = cursor.getString(i++);
                    a.name = cursor.getString(i++);
                    a.floor = cursor.getInt(i++);
                    a.ceiling = cursor.getInt(i++);
                    a.floorAGL = cursor.getBool(i++);
                    a.ceilingAGL = cursor.getBool(i++);
                    a.custom = true;

                    list.add(a);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }

            cursor.close();
        }

        database.close();

        return list;
    }
}
