/*
 * Reads navigation data from a SpatiaLite database obtained from NavaidDBConnectionFactory and
 * turns rows into City, Intersection and Navaid objects. Each public query method first checks the
 * shared connection. It then builds SQL text, doubling single quotes in user strings and
 * formatting numbers with Locale.US, runs it, and maps each cursor row through toIntersection or
 * toNavaid, which read columns by position. Area queries narrow rows through the idx_* spatial
 * index tables by bounding box. Several navaid methods then run a second query per row to attach
 * remarks. The constructor sets the connection and the cities-table flag, and ReconnectDB can
 * refresh them.
 */
package com.velterio.skynav.data;

import android.util.Log;

import com.velterio.skynav.entities.City;
import com.velterio.skynav.entities.Coordinate;
import com.velterio.skynav.entities.Intersection;
import com.velterio.skynav.entities.Navaid;
import com.velterio.skynav.entities.RectD;
import com.velterio.skynav.entities.Waypoint;
import com.velterio.skynav.spatialite.SpatialCursor;
import com.velterio.skynav.spatialite.SpatialDatabase;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Contains SQL queries to retrieve navaid data from sqlite database
 */
public class NavaidData {

    /**
     * Shared connection used by every query. When the factory returns null, each public query
     * method throws "The database could not be opened" before touching it.
     */
    private SpatialDatabase database = null;
    /**
     * Becomes true once sqlite_master lists a table named cities. While it is false,
     * getCitiesWithinBounds returns an empty list instead of querying a table that is not there.
     */
    private boolean hasCitiesTable;

    /**
     * Retrieves the database connection from NavaidDBConnectionFactory and checks whether a cities table exists.
     */
    public NavaidData(){
        hasCitiesTable = false;
        database = NavaidDBConnectionFactory.getDbConnection();
        if (database != null) {
            // Any error from the probe is only printed, so the object is still built with the flag
            // left false.
            try {
                SpatialCursor sc = database.query("SELECT name FROM sqlite_master WHERE type='table' AND name='cities';");
                if (sc.moveToNext()) {
                    hasCitiesTable = true;
                }
                sc.close();
            } catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    // Doubles single quotes for use inside an SQL string literal; null stays null
    private static String escapeSql(String value) {
        // Example: O'HARE becomes O''HARE, so the quote cannot end the literal early. A null
        // result concatenated into a query becomes the text null inside the quotes.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Maps the current row of a "SELECT *, X(lat_lon) AS lon, Y(lat_lon) AS lat FROM intersection"
     * query by column position. Column 4 is not read, and 8 and 9 are read as lon and lat, so
     * changing the table's column count or the select list shifts every index here.
     */
    private Intersection toIntersection(SpatialCursor sc) {
        Intersection i = new Intersection();
        i.setId(sc.getInt(0));
        i.setName(sc.getString(1));
        i.type = sc.getString(2);
        i.effective_date = sc.getString(3);

        i.country_id = sc.getInt(5);
        i.country_name = sc.getString(6);
        i.state_name = sc.getString(7);
        i.setCoordinates(new Coordinate(sc.getDouble(8), sc.getDouble(9)));

        return i;
    }

    /**
     * Approximates the radius with a square box around the centre, in the same units as lon and
     * lat. Example: lon -100, lat 40, radius 0.5 gives xmin > -100.5, xmax < -99.5, ymin > 39.5,
     * ymax < 40.5. Locale.US keeps '.' as the decimal mark, since a comma would break the SQL.
     */
    private String buildRadiusFilter(double lon, double lat, double radius, String table){
        return String.format(Locale.US,
                "ROWID IN (SELECT pkid FROM idx_" + table +"_lat_lon WHERE xmin > %f AND xmax < %f AND ymin > %f AND ymax < %f)",
                lon - radius, lon + radius, lat - radius, lat + radius
        );
    }

    /**
     * Returns "" when no country row matches or the query fails, so toNavaid can call toUpperCase
     * on the result without a null check. It runs one extra query for each navaid row that is
     * mapped.
     */
    private String getCountryName(int countryId) {
        String name = "";
        try {
            SpatialCursor cursor = database.query("select [name] from country where [id] = " + countryId);
            if (cursor != null && cursor.moveToNext()) {
                name = cursor.getString(0);
            }
            cursor.close();
        } catch(Exception e){
            Log.e("SkyNav", "Error getting country name: " + e.toString());
        }
        return name;
    }

    /**
     * Uses rect.left and rect.right as the x limits and rect.bottom and rect.top as the y limits.
     * The comparisons are strict, so an index box must lie wholly inside the rectangle. Example:
     * left -101, right -99, bottom 39, top 41 keeps rows with xmin > -101 and ymax < 41. If left
     * is not below right, nothing matches.
     */
    private String buildBoundsFilter(RectD rect, String table){
        return String.format(Locale.US,
                "ROWID IN (SELECT pkid FROM idx_%s_lat_lon WHERE xmin > %f AND xmax < %f AND ymin > %f AND ymax < %f)", table,
                rect.left, rect.right, rect.bottom, rect.top
        );
    }

    /**
     * Maps a "SELECT *, X(lat_lon), Y(lat_lon) FROM navaid" row by position. Column 3 is not read,
     * and 27 and 28 are the appended lon and lat. The country name comes from a separate lookup
     * keyed by column 4.
     */
    private Navaid toNavaid(SpatialCursor sc) {
        Navaid n = new Navaid();
        n.setId(sc.getInt(0));
        n.ident = sc.getString(1);
        n.effective_date = sc.getString(2);
        n.country_id = sc.getInt(4);
        n.country = getCountryName(n.country_id).toUpperCase();
        n.facility_type = sc.getString(5);
        n.setName(sc.getString(6));
        n.owner_name = sc.getString(7);
        n.operator_name = sc.getString(8);
        n.public_use = sc.getBool(9);
        n.navaid_class = sc.getString(10);
        n.hours_of_operation = sc.getString(11);
        n.elevation_ft_msl = sc.getInt(12);
        n.magnetic_variation = sc.getInt(13);
        n.power_output_watts = sc.getInt(14);
        n.auto_voice_ident = sc.getBool(15);
        n.simultaneous_voice = sc.getBool(16);
        n.rdo_voice_call = sc.getString(17);
        n.tacan_channel = sc.getString(18);
        n.navaid_channel = sc.getString(19);
        n.dot_dash_sequence = sc.getString(20);
        // Expands each code letter in place. Example: "H" becomes "HIGH", and "HL" becomes
        // "HIGHLOW". The order works because no replacement text contains a letter that a later
        // replace looks for.
        n.protected_freq_altitude = sc.getString(21).replace("H","HIGH").replace("L","LOW").replace("T", "TERMINAL");
        n.tweb_phone_number = sc.getString(22);
        n.fss_ident = sc.getString(23);
        n.fss_name = sc.getString(24);
        n.fss_hours = sc.getString(25);
        n.navaid_status = sc.getString(26);
        n.setCoordinates(new Coordinate(sc.getDouble(27), sc.getDouble(28)));

        return n;
    }

    /**
     * Takes a fresh connection from the factory and repeats the cities-table probe. The flag is
     * only raised here, never cleared, and a null connection leaves every query method throwing.
     */
    public void ReconnectDB() {
        database = NavaidDBConnectionFactory.getDbConnection();
        if (database != null) {
            try {
                SpatialCursor sc = database.query("SELECT name FROM sqlite_master WHERE type='table' AND name='cities';");
                if (sc.moveToNext()) {
                    hasCitiesTable = true;
                }
                sc.close();
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    //Cities Methods
    public ArrayList<City> getCitiesWithinBounds(RectD rect, int minPopClass) throws Exception {
        // A missing connection is an error, but a missing cities table is treated as having no
        // cities.
        if (database == null) {
            throw new Exception("The database could not be opened");
        }

        if (!hasCitiesTable) {
            return new ArrayList<>();
        }

        // Formatting happens in two stages. The inner String.format fills in the four bounds now,
        // and the %d left in the prefix is filled with minPopClass by the format call below. The
        // formatted bounds contain no '%', so the second pass leaves them unchanged.
        String sql = "SELECT id, name, population, population_class, X(coords) AS lon, Y(coords) AS lat FROM cities WHERE population_class >= %d AND " +
                String.format(Locale.US,
                        "ROWID IN (SELECT pkid FROM idx_cities_coords WHERE xmin > %f AND xmax < %f AND ymin > %f AND ymax < %f)",
                        rect.left, rect.right, rect.bottom, rect.top);

        ArrayList<City> list = new ArrayList<>();

        SpatialCursor cursor = database.query(String.format(sql, minPopClass));
        while (cursor != null && cursor.moveToNext()){
            City c = new City(cursor.getString(1), cursor.getInt(2), cursor.getInt(3));
            // The id is read as a long and narrowed to int. Values outside the int range keep only
            // their low 32 bits, for example 4294967297 becomes 1.
            c.setId((int)(long)cursor.getLong(0));
            c.setCoordinates(new Coordinate(cursor.getDouble(4), cursor.getDouble(5)));
            list.add(c);
        }
        cursor.close();
        return list;
    }


    // Intersection Methods
    public Intersection getIntersectionById(int id) throws Exception {
        // Returns null when no row has this id. When several match, only the first row is mapped.
        Intersection i = null;
        if (database == null) {
            throw new Exception("The database could not be opened");
        }
        SpatialCursor cursor = database.query("SELECT *, X(lat_lon) AS lon, Y(lat_lon) AS lat FROM intersection WHERE id = " + id + ";");
        if (cursor != null && cursor.moveToNext()){
            i = toIntersection(cursor);
        }
        cursor.close();
        return i;
    }

    public Intersection getIntersectionByIdent(String ident) throws Exception {
        Intersection i = null;
        if (database == null) {
            throw new Exception("The database could not be opened");
        }
        // Exact match on ident. Only the first matching row is returned, so an ident shared across
        // countries yields whichever row SQLite returns first; lookupIntersections returns them
        // all.
        SpatialCursor cursor = database.query("SELECT *, X(lat_lon) AS lon, Y(lat_lon) AS lat FROM intersection WHERE ident = '" + escapeSql(ident) + "';");
        if (cursor != null && cursor.moveToNext()){
            i = toIntersection(cursor);
        }
        cursor.close();
        return i;
    }

    public ArrayList<Intersection> getIntersectionsWithinBounds(RectD rect) throws Exception {
        if (database == null) {
            throw new Exception("The database could not be opened");
        }
        // ident > '99999' is a text comparison. Idents that sort at or below it under SQLite's
        // default byte order, such as '12345', are dropped. Letter-led idents such as 'ABCDE' pass
        // because letters sort after digits.
        String sql = "SELECT *, X(lat_lon) AS lon, Y(lat_lon) AS lat FROM intersection WHERE " +
                buildBoundsFilter(rect, "intersection") +
                " AND ident > '99999'";
        ArrayList<Intersection> list = new ArrayList<>();

        SpatialCursor cursor = database.query(sql);
        while (cursor != null && cursor.moveToNext()){
            list.add(toIntersection(cursor));
        }
        cursor.close();
        return list;
    }

    public ArrayList<Intersection> getIntersectionsWithinRadius(double lon, double lat, double radius) throws Exception {
        if (database == null) {
            throw new Exception("The database could not be opened");
        }
        ArrayList<Intersection> list = new ArrayList<>();
        // Same square-box and ident filters as the bounds query, centred on lon and lat.
        SpatialCursor cursor = database.query("SELECT *, X(lat_lon) AS lon, Y(lat_lon) AS lat FROM intersection WHERE " +
                buildRadiusFilter(lon, lat, radius, "intersection") +
                " AND ident > '99999'");

        while (cursor != null && cursor.moveToNext()){
            list.add(toIntersection(cursor));
        }
        cursor.close();
        return list;
    }


    // NDB Methods
    public ArrayList<Navaid> getNDBsWithinRadius(double lon, double lat, double radius) throws Exception {
        // Only NDB, NDB/DME and MARINE NDB rows inside the box are kept, and each one also gets
        // its remarks loaded.
        if (database == null) {
            throw new Exception("The database could not be opened");
        }
        ArrayList<Navaid> list = new ArrayList<>();
        SpatialCursor cursor = database.query("SELECT *, X(lat_lon) AS lon, Y(lat_lon) AS lat FROM navaid WHERE " +
                buildRadiusFilter(lon, lat, radius, "navaid") +
                " AND (facility_type = 'NDB' OR facility_type = 'NDB/DME' OR facility_type = 'MARINE NDB')"
        );

        while (cursor != null && cursor.moveToNext()){
            Navaid n = toNavaid(cursor);
            // One remarks query runs per navaid while the outer cursor is still open. remarks1 is
            // always added with a trailing newline, while remarks2 is added only when non-empty.
            // Example: the row ("A", "") adds ["A\n"], and ("A", "B") adds ["A\n", "B\n"].
            SpatialCursor sc_remarks = database.query("SELECT remarks1, remarks2 FROM navaid_remark WHERE navaid_id = " + n.getId());
            while (sc_remarks != null && sc_remarks.moveToNext()){
                n.remarks.add(sc_remarks.getString(0) + "\n");
                if (sc_remarks.getString(1).length() > 0)
                    n.remarks.add(sc_remarks.getString(1) + "\n");
            }
            sc_remarks.close();
            list.add(n);
        }
        cursor.close();
        return list;
    }


    // Navaid Lookup Methods
    public Navaid getNavaidById(int id) throws Exception {
        if (database == null) {
            throw new Exception("The database could not be opened");
        }
        // Returns null when no navaid has this id, in which case no remarks query runs.
        SpatialCursor cursor = database.query("SELECT *, X(lat_lon) AS lon, Y(lat_lon) AS lat FROM navaid WHERE [id] = " + id);
        Navaid navaid = null;
        if (cursor != null && cursor.moveToNext()){
            navaid = toNavaid(cursor);
            // Remarks are keyed by the id argument, which equals the mapped navaid's id.
            SpatialCursor sc_remarks = database.query("SELECT remarks1, remarks2 FROM navaid_remark WHERE navaid_id = " + id);
            while (sc_remarks != null && sc_remarks.moveToNext()){
                navaid.remarks.add(sc_remarks.getString(0) + "\n");
                if (sc_remarks.getString(1).length() > 0)
                    navaid.remarks.add(sc_remarks.getString(1) + "\n");
            }
            sc_remarks.close();
        }
        cursor.close();
        return navaid;
    }

    public Navaid getNavaidByIdent(String ident) throws Exception {
        if (database == null) {
            throw new Exception("The database could not be opened");
        }
        // The first row with this exact ident is returned with its remarks. lookupNavaids returns
        // every match but without remarks.
        SpatialCursor cursor = database.query("SELECT *, X(lat_lon) AS lon, Y(lat_lon) AS lat FROM navaid WHERE ident = '" + escapeSql(ident) +"';");
        Navaid navaid = null;
        if (cursor != null && cursor.moveToNext()){
            navaid = toNavaid(cursor);
            SpatialCursor sc_remarks = database.query("SELECT remarks1, remarks2 FROM navaid_remark WHERE navaid_id = " + navaid.getId());
            while (sc_remarks != null && sc_remarks.moveToNext()){
                navaid.remarks.add(sc_remarks.getString(0) + "\n");
                if (sc_remarks.getString(1).length() > 0)
                    navaid.remarks.add(sc_remarks.getString(1) + "\n");
            }
            sc_remarks.close();
        }
        cursor.close();
        return navaid;
    }

    public ArrayList<Navaid> getNavaidsWithinBounds(RectD rect) throws Exception {
        if (database == null) {
            throw new Exception("The database could not be opened");
        }
        // Limits rows to the seven listed facility types; VOT and MARINE NDB are not among them.
        // Unlike the radius queries, no remarks are loaded here.
        String sql = "SELECT *, X(lat_lon) AS lon, Y(lat_lon) AS lat FROM navaid WHERE " +
                buildBoundsFilter(rect, "navaid") +
                " AND (facility_type = 'VORTAC' OR " +
                "facility_type = 'VOR/DME' OR " +
                "facility_type = 'DME' OR " +
                "facility_type = 'NDB' OR " +
                "facility_type = 'NDB/DME' OR " +
                "facility_type = 'TACAN' OR " +
                "facility_type = 'VOR')";
        ArrayList<Navaid> list = new ArrayList<>();

        SpatialCursor cursor = database.query(sql);
        while (cursor != null && cursor.moveToNext()){
            list.add(toNavaid(cursor));
        }
        cursor.close();
        return list;
    }

    public ArrayList<Navaid> getNavaidsWithinRadius(double lon, double lat, double radius) throws Exception {
        if (database == null) {
            throw new Exception("The database could not be opened");
        }
        ArrayList<Navaid> list = new ArrayList<>();
        // No facility-type filter applies, so every navaid in the box is returned, each with its
        // remarks.
        SpatialCursor cursor = database.query("SELECT *, X(lat_lon) AS lon, Y(lat_lon) AS lat FROM navaid WHERE " +
                buildRadiusFilter(lon, lat, radius, "navaid")
        );

        while (cursor != null && cursor.moveToNext()){
            Navaid n = toNavaid(cursor);
            SpatialCursor sc_remarks = database.query("SELECT remarks1, remarks2 FROM navaid_remark WHERE navaid_id = " + n.getId());
            while (sc_remarks != null && sc_remarks.moveToNext()){
                n.remarks.add(sc_remarks.getString(0) + "\n");
                if (sc_remarks.getString(1).length() > 0)
                    n.remarks.add(sc_remarks.getString(1) + "\n");
            }
            sc_remarks.close();
            list.add(n);
        }
        cursor.close();
        return list;
    }

    public ArrayList<Navaid> getVORsWithinRadius(double lon, double lat, double radius) throws Exception {
        if (database == null) {
            throw new Exception("The database could not be opened");
        }
        ArrayList<Navaid> list = new ArrayList<>();
        // Keeps the VOR family: VOR, VOR/DME, VORTAC, VOT and TACAN. Each row gets its remarks.
        SpatialCursor cursor = database.query("SELECT *, X(lat_lon) AS lon, Y(lat_lon) AS lat FROM navaid WHERE " +
                buildRadiusFilter(lon, lat, radius, "navaid") +
                " AND (facility_type = 'VOR'" +
                " OR facility_type = 'VOR/DME'" +
                " OR facility_type = 'VORTAC'" +
                " OR facility_type = 'VOT'" +
                " OR facility_type = 'TACAN')"
        );

        while (cursor != null && cursor.moveToNext()){
            Navaid n = toNavaid(cursor);
            SpatialCursor sc_remarks = database.query("SELECT remarks1, remarks2 FROM navaid_remark WHERE navaid_id = " + n.getId());
            while (sc_remarks != null && sc_remarks.moveToNext()){
                n.remarks.add(sc_remarks.getString(0) + "\n");
                if (sc_remarks.getString(1).length() > 0)
                    n.remarks.add(sc_remarks.getString(1) + "\n");
            }
            sc_remarks.close();
            list.add(n);
        }
        cursor.close();
        return list;
    }


    // Misc. Lookup Methods
    /**
     * Get intersection data for a country and identifier
     * @param countryId - The country id of the intersection
     * @param ident - The identifier of the intersection
     * @return Intersection object, or null if not found
     * @throws Exception
     */
    public Intersection lookupIntersection(int countryId, String ident) throws Exception {
        Intersection navaid = null;
        if (database == null) {
            throw new Exception("The database could not be opened");
        }

        // Matches on both country id and ident, and maps only the first row, or returns null.
        SpatialCursor cursor = database.query(
                String.format(Locale.US, "SELECT *, X(lat_lon) AS lon, Y(lat_lon) AS lat FROM intersection " +
                        "WHERE country_id = %d AND ident = '%s'", countryId, escapeSql(ident))
        );

        if (cursor != null && cursor.moveToNext()){
            navaid = toIntersection(cursor);
        }

        cursor.close();
        return navaid;
    }

    /**
     * This method returns a list of intersections for the specified identifier
     * @param ident - The string ident to search for
     * @return A list of Intersection objects with the matching identifier
     * @throws Exception
     */
    public ArrayList<Intersection> lookupIntersections(String ident) throws Exception {
        if (database == null) {
            throw new Exception("The database could not be opened");
        }

        ArrayList<Intersection> list = new ArrayList<>();

        // Returns every intersection with this exact ident, across all countries, or an empty
        // list.
        SpatialCursor cursor = database.query(
                "SELECT *, X(lat_lon) AS lon, Y(lat_lon) AS lat FROM intersection " +
                        "WHERE ident = '" + escapeSql(ident) + "';"
        );

        while (cursor != null && cursor.moveToNext()){
            list.add(toIntersection(cursor));
        }

        cursor.close();
        return list;
    }

    /**
     * Locate a single navaid using the 3 criteria
     * @param name - The formal name for the navaid
     * @param ident - The identifier of the navaid
     * @param facilityType - The type of facility
     * @return A Navaid object or null if not found
     * @throws Exception
     */
    public Navaid lookupNavaid(String name, String ident, String facilityType) throws Exception {
        Navaid navaid = null;
        if (database == null) {
            throw new Exception("The database could not be opened");
        }

        // name is escaped with a direct replace rather than escapeSql, so it must not be null. All
        // three values must match exactly.
        SpatialCursor cursor = database.query(String.format(Locale.US,
                "SELECT *, X(lat_lon) AS lon, Y(lat_lon) AS lat " +
                        "FROM navaid " +
                        "WHERE name = '%s' AND " +
                        "ident = '%s' AND " +
                        "facility_type = '%s'",
                name.replace("'","''"), escapeSql(ident), escapeSql(facilityType) ));

        if (cursor != null && cursor.moveToNext()){
            navaid = toNavaid(cursor);
            // cursor.getInt(0) is the same id column that toNavaid stored, read while the cursor
            // is still on the matched row.
            SpatialCursor sc_remarks = database.query("SELECT remarks1, remarks2 FROM navaid_remark WHERE navaid_id = " + cursor.getInt(0));
            while (sc_remarks != null && sc_remarks.moveToNext()){
                navaid.remarks.add(sc_remarks.getString(0) + "\n");
                if (sc_remarks.getString(1).length() > 0)
                    navaid.remarks.add(sc_remarks.getString(1) + "\n");
            }
            sc_remarks.close();
        }
        cursor.close();
        return navaid;
    }

    public ArrayList<Navaid> lookupNavaids(String ident) throws Exception {
        if (database == null) {
            throw new Exception("The database could not be opened");
        }

        ArrayList<Navaid> list = new ArrayList<>();

        // Returns all navaids sharing the ident. The list is empty when none match, and no remarks
        // are loaded.
        SpatialCursor cursor = database.query(
                "SELECT *, X(lat_lon) AS lon, Y(lat_lon) AS lat FROM navaid " +
                        "WHERE ident = '" + escapeSql(ident) + "';"
        );

        while (cursor != null && cursor.moveToNext()){
            list.add(toNavaid(cursor));
        }

        cursor.close();
        return list;
    }


    // Search Methods
    public ArrayList<Intersection> searchIntersections(String ident) throws Exception {
        if (database == null) {
            throw new Exception("The database could not be opened");
        }
        ArrayList<Intersection> list = new ArrayList<>();
        ident = ident.replace("'", "''");

        // Prefix search sorted by ident and capped at 25 rows. It applies the same text filter
        // ident > '99999' as the map queries. Any '%' or '_' in the input keeps its LIKE wildcard
        // meaning.
        String sql = "SELECT *, X(lat_lon) AS lon, Y(lat_lon) AS lat FROM intersection WHERE ident LIKE '" + ident + "%' AND ident > '99999' ORDER BY ident LIMIT 25;";

        SpatialCursor cursor = database.query(sql);
        while (cursor != null && cursor.moveToNext()){
            list.add(toIntersection(cursor));
        }
        cursor.close();

        return list;
    }

    public ArrayList<Navaid> searchNDBs(String searchStr) throws Exception {
        if (database == null) {
            throw new Exception("The database could not be opened");
        }

        ArrayList<Navaid> list = new ArrayList<>();
        searchStr = searchStr.replace("'", "''");

        String sql = "SELECT *, X(lat_lon) AS lon, Y(lat_lon) AS lat " +
                "FROM navaid " +
                "WHERE (ident LIKE '" + searchStr + "%' OR " +
                "name LIKE '%" + searchStr + "%') AND " +
                "(facility_type = 'NDB' OR " +
                "facility_type = 'NDB/DME' OR " +
                "facility_type = 'MARINE NDB') " +
                "ORDER BY name LIMIT 25;";

        // The length is measured after quote doubling. Example: "VOR" (3 characters) searches
        // ident prefixes only. "BOST" (4) also matches names containing the text. "O'H" becomes
        // "O''H" (4), so it takes the name branch too.
        if (searchStr.length() < 4) {
            sql = "SELECT *, X(lat_lon) AS lon, Y(lat_lon) AS lat " +
                    "FROM navaid " +
                    "WHERE ident LIKE '" + searchStr + "%' AND " +
                    "(facility_type = 'NDB' OR " +
                    "facility_type = 'NDB/DME' OR " +
                    "facility_type = 'MARINE NDB') " +
                    "ORDER BY name LIMIT 25;";

        }

        SpatialCursor cursor = database.query(sql);
        while (cursor != null && cursor.moveToNext()){
            list.add(toNavaid(cursor));
        }
        cursor.close();

        return list;
    }

    public ArrayList<Navaid> searchNavaids(String searchStr) throws Exception {
        if (database == null) {
            throw new Exception("The database could not be opened");
        }

        ArrayList<Navaid> list = new ArrayList<>();
        searchStr = searchStr.replace("'", "''");

        // This query has no ORDER BY, so which 25 rows come back when more match is up to SQLite;
        // the NDB and VOR searches sort by name.
        String sql = "SELECT *, X(lat_lon) AS lon, Y(lat_lon) AS lat " +
                "FROM navaid " +
                "WHERE ident LIKE '" + searchStr + "%' OR " +
                "name LIKE '%" + searchStr + "%' LIMIT 25;";

        // Short input is matched against ident prefixes only, across all facility types.
        if (searchStr.length() < 4) {
            sql = "SELECT *, X(lat_lon) AS lon, Y(lat_lon) AS lat " +
                    "FROM navaid " +
                    "WHERE ident LIKE '" + searchStr + "%' LIMIT 25;";
        }

        SpatialCursor cursor = database.query(sql);
        while (cursor != null && cursor.moveToNext()){
            list.add(toNavaid(cursor));
        }
        cursor.close();

        return list;
    }

    public ArrayList<Navaid> searchVORs(String searchStr) throws Exception {
        if (database == null) {
            throw new Exception("The database could not be opened");
        }

        ArrayList<Navaid> list = new ArrayList<>();
        searchStr = searchStr.replace("'", "''");

        // Same two-branch search as searchNDBs, limited to VOR, VOR/DME, VORTAC, VOT and TACAN,
        // ordered by name, 25 rows at most.
        String sql = "SELECT *, X(lat_lon) AS lon, Y(lat_lon) AS lat " +
                "FROM navaid " +
                "WHERE (ident LIKE '" + searchStr + "%' OR " +
                "name LIKE '%" + searchStr + "%') AND " +
                "(facility_type = 'VOR'" +
                " OR facility_type = 'VOR/DME'" +
                " OR facility_type = 'VORTAC'" +
                " OR facility_type = 'VOT'" +
                " OR facility_type = 'TACAN') " +
                "ORDER BY name LIMIT 25;";

        if (searchStr.length() < 4) {
            sql = "SELECT *, X(lat_lon) AS lon, Y(lat_lon) AS lat " +
                    "FROM navaid " +
                    "WHERE ident LIKE '" + searchStr + "%' AND " +
                    "(facility_type = 'VOR'" +
                    " OR facility_type = 'VOR/DME'" +
                    " OR facility_type = 'VORTAC'" +
                    " OR facility_type = 'VOT'" +
                    " OR facility_type = 'TACAN') " +
                    "ORDER BY name LIMIT 25;";
        }

        SpatialCursor cursor = database.query(sql);
        while (cursor != null && cursor.moveToNext()){
            list.add(toNavaid(cursor));
        }
        cursor.close();

        return list;
    }
}
