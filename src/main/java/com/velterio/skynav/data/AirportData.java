/*
 * Reads airports, runways, radio frequencies and remarks from a SpatiaLite database and turns
 * cursor rows into Airport, Runway and WxCommFrequency objects. Every query method builds its SQL
 * as a string, runs it on the one static connection, walks the cursor and closes it. The static
 * filter settings are read by buildAirportFilter each time it is called, so changes apply to the
 * next bounds, radius or name search. initializeAirport reads columns by position, so it depends
 * on queries selecting airport.* followed by lon and lat and, optionally, a Drawable flag. Rows
 * for the country id checked in initializeAirport get some coded values expanded into words.
 */
package com.velterio.skynav.data;

import android.util.Log;

import com.velterio.skynav.entities.Airport;
import com.velterio.skynav.entities.Coordinate;
import com.velterio.skynav.entities.RectD;
import com.velterio.skynav.entities.Runway;
import com.velterio.skynav.spatialite.SpatialCursor;
import com.velterio.skynav.spatialite.SpatialDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class AirportData {
    /**
     * Values stored in airport.size by initializeAirport, mapped from the airport_size text
     * column.
     */
    public static final int SIZE_LARGE = 0;
    public static final int SIZE_MEDIUM = 1;
    public static final int SIZE_SMALL = 2;

    /**
     * Choices for surfaceFilter; buildAirportFilter adds a surface clause only for the
     * hard-surface and water values, so FILTER_ANY_SURFACE adds nothing.
     */
    public static final int FILTER_ANY_SURFACE = 0;
    public static final int FILTER_HARD_SURFACE = 1;
    public static final int FILTER_WATER_LANDING = 2;

    /**
     * Static, so it is shared by every AirportData instance; constructing a new instance or
     * calling ReconnectDB replaces it for all of them.
     */
    private static SpatialDatabase database = null;

    /**
     * These settings are static and public, so any caller can change them and every later filtered
     * query in any instance sees the change.
     */
    public static int surfaceFilter = FILTER_ANY_SURFACE;
    /**
     * Only values above zero add a clause, so the default of -1, or zero, turns the runway length
     * filter off.
     */
    public static int minRunwayLength = -1;
    public static boolean includeNonPublic = true;
    public static boolean includeHeliports = false;

    /**
     * One weather frequency near a point, built by getWxFrequenciesWithinRadius; identifier holds
     * the ICAO ident or, when that is empty, the location id, and coordinates holds longitude in x
     * and latitude in y.
     */
    public static class WxCommFrequency {
        public String facilityName;
        public String identifier;
        public Coordinate coordinates;
        public String label;
        public String frequency;
    }

    /**
     * Each construction fetches a connection from the factory and stores it in the shared static
     * field.
     */
    public AirportData() {
        database = NavaidDBConnectionFactory.getDbConnection();
    }

    // Doubles single quotes so a value can be embedded in an SQL string literal
    private static String escapeSql(String value) {
        // A value such as ST. JOHN'S becomes ST. JOHN''S; null stays null, and string
        // concatenation then writes the text null into the query.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Returns an empty string when no row matches; any exception, including one from querying or
     * closing, is logged and the empty name is returned, so callers never get null.
     */
    private static String lookupCountryName(int ID) {
        String name = "";
        try {
            SpatialCursor cursor =
                    database.query("select [name] from country where [id] = " + ID);
            if (cursor != null && cursor.moveToNext())
                name = cursor.getString(0);
            cursor.close();
        } catch (Exception e) {
            Log.e("SkyNav", "Error getting country name: " + e.toString());
        }
        return name;
    }

    /**
     * Selects rows whose spatial index box lies strictly inside rect, with left and right compared
     * against x (longitude) and bottom and top against y (latitude); Locale.US keeps the decimal
     * point as a dot in the SQL.
     */
    private static String buildBoundsClause(RectD rect, String table) {
        return String.format(Locale.US, table + ".ROWID IN (SELECT pkid FROM idx_" + table + "_lat_lon WHERE " +
                        "xmin > %f AND xmax < %f AND ymin > %f AND ymax < %f)",
                rect.left, rect.right, rect.bottom, rect.top);
    }

    /**
     * Builds a square box, not a circle, of half-width radius in degrees around the point given as
     * the first two arguments; for example -100, 40, 0.5 gives xmin > -100.5, xmax < -99.5, ymin >
     * 39.5 and ymax < 40.5.
     */
    private static String buildRadiusClause(double longitude, double latitude, double radius, String table) {
        return String.format(Locale.US, table + ".ROWID IN (SELECT pkid FROM idx_" + table + "_lat_lon WHERE " +
                        "xmin > %f AND xmax < %f AND ymin > %f AND ymax < %f)",
                longitude - radius, longitude + radius, latitude - radius, latitude + radius);
    }

    /**
     * Returns an empty string or a series of clauses that each start with AND, so the result must
     * follow an existing WHERE condition. Surface and length are runway columns, so the queries
     * that use it left join airport_runway; an airport then passes when any one of its runways
     * matches, and DISTINCT collapses the repeated rows.
     */
    private String buildAirportFilter() {
        String filter = "";
        if (surfaceFilter == FILTER_HARD_SURFACE) {
            // A null surface type passes, so airports with no runway rows or an unrecorded surface
            // are kept.
            filter += " AND (surface_type is null or lower(surface_type) in ('alphalt', 'asspalt', 'bituminous', 'bit', 'brick', 'asfalt', 'con', 'h','hard', 'metal', 'mtal', 'pavement', 'paved', 'paviment hard', 'steel', 'steel-conc', 'bitumen', 'pem', 'pem-e') or surface_type like 'conc%' or surface_type like 'con/%' or surface_type like 'asp%')";
        } else if (surfaceFilter == FILTER_WATER_LANDING) {
            filter += " AND (surface_type is null or surface_type like '%water%')";
        }
        if (minRunwayLength > 0) {
            // The comparison is strict: with minRunwayLength 3000 a 3000 ft runway is excluded and
            // a 3001 ft one kept; a null length still passes.
            filter += String.format(Locale.US, " AND (runway_length is null or runway_length > %d)", minRunwayLength);
        }
        if (!includeNonPublic) {
            // Rows with no public-use value are treated as public.
            filter += " AND (open_to_public is null or open_to_public = 1)";
        }
        if (!includeHeliports) {
            // Heliports are excluded both by type and by a facility name containing heliport.
            filter += " AND type <> 'HELIPORT' and facility_name not like '%heliport%'";
        }

        return filter;
    }

    /**
     * Fetches a new connection from the factory into the static field, which changes the
     * connection every instance uses.
     */
    public void ReconnectDB() {
        database = NavaidDBConnectionFactory.getDbConnection();
    }

    /**
     * Returns null when no airport has this id. The runway join gives one row per runway, and
     * DISTINCT over the airport columns reduces them to one, of which only the first is read.
     */
    public Airport getAirportById(int id_) throws Exception {
        if (database == null) {
            throw new Exception("The database could not be opened");
        }

        SpatialCursor cursor =
                database.query("SELECT distinct airport.*, X(lat_lon) AS lon, Y(lat_lon) AS lat FROM airport " +
                        "left join airport_runway ar on airport.id = ar.airport_id WHERE airport.id = " + id_ + ";");

        Airport airport = null;
        if (cursor != null && cursor.moveToNext()) {
            airport = initializeAirport(cursor);
        }
        cursor.close();
        return airport;
    }

    /**
     * Matches location_id exactly and builds from the first matching row only; null when none
     * matches.
     */
    public Airport getAirportByLocationId(String locationId_) throws Exception {
        if (database == null) {
            throw new Exception("The database could not be opened");
        }

        SpatialCursor cursor =
                database.query("SELECT *, X(lat_lon) AS lon, Y(lat_lon) AS lat FROM airport WHERE location_id = '" +
                        escapeSql(locationId_) + "';");

        Airport airport = null;
        if (cursor != null && cursor.moveToNext()) {
            airport = initializeAirport(cursor);
        }
        cursor.close();
        return airport;
    }

    /**
     * Adds a constant Drawable column of 1 so initializeAirport sets airport.drawable to true for
     * these results.
     */
    public ArrayList<Airport> getAirportsWithinBounds(RectD rect, int aptLevel) throws Exception {
        if (database == null) {
            throw new Exception("The database could not be opened");
        }

        String query = "SELECT DISTINCT airport.*, X(airport.lat_lon) AS lon, Y(airport.lat_lon) AS lat, 1 AS Drawable FROM airport " +
                "left join airport_runway ar on airport.id = ar.airport_id " +
                "WHERE " + buildBoundsClause(rect, "airport") + buildAirportFilter();
        // aptLevel picks sizes: 8 or 9 keeps LARGE and MEDIUM, anything below 8 keeps only LARGE,
        // and 10 or more adds no size condition.
        if (aptLevel < 10 && aptLevel >= 8) {
            query += " AND (airport_size = 'LARGE' OR airport_size = 'MEDIUM')";
        } else if (aptLevel < 8) {
            query += " AND airport_size = 'LARGE'";
        }

        ArrayList<Airport> airports = new ArrayList<Airport>();
        SpatialCursor cursor = database.query(query);

        while (cursor != null && cursor.moveToNext()) {
            Airport airport = initializeAirport(cursor);
            airports.add(airport);
        }

        cursor.close();

        return airports;
    }

    /**
     * Uses buildRadiusClause, so the search area is a square of radius_ degrees on each side of
     * the point, narrowed by buildAirportFilter; the query text is written to the log before it
     * runs.
     */
    public ArrayList<Airport> getAirportsWithinRadius(double latitude_, double longitude_,
                                                      double radius_)
            throws Exception {
        if (database == null) {
            throw new Exception("The database could not be opened");
        }

        ArrayList<Airport> airports = new ArrayList<Airport>();

        String query =
                "SELECT distinct airport.*, X(lat_lon) AS lon, Y(lat_lon) AS lat FROM airport " +
                        "left join airport_runway ar on airport.id = ar.airport_id " +
                        "WHERE " + buildRadiusClause(latitude_, longitude_, radius_, "airport") + buildAirportFilter();

        Log.e("SkyNav", query);

        SpatialCursor cursor = database.query(query);

        while (cursor != null && cursor.moveToNext()) {
            Airport airport = initializeAirport(cursor);
            airports.add(airport);
        }

        cursor.close();

        return airports;
    }

    /**
     * Returns a map from a display label, such as a tower name, to one or more frequencies joined
     * by newlines.
     */
    public HashMap<String, String> getCommFrequencies(String icao_ident, String location_id)
            throws Exception {
        HashMap<String, String> commFrequencies = new HashMap<String, String>();

        String query = "select acf.label, acf.frequency, ac.rdo_call_tower, ac.rdo_call_approach, ac.rdo_call_approach_secondary, " +
                "ac.rdo_call_departure, ac.rdo_call_departure_secondary " +
                "from airport_comm_freq acf " +
                "inner join airport a on acf.airport_id = a.id " +
                "left outer join airport_comm ac on acf.comm_facility_id = ac.id " +
                "where a.icao_ident = '" + escapeSql(icao_ident) + "' and a.location_id = '" + escapeSql(location_id) + "' " +
                "order by acf.label desc;";

        SpatialCursor cursor =
                database.query(query);

        // Both start empty, so the first row always counts as a new group and gets a label
        // computed.
        String previousLabel = "";
        String label = "";
        // Rows come ordered by label descending, so equal raw labels are adjacent; a row whose raw
        // label equals the previous row's keeps the display label already computed and only adds
        // its frequency.
        while (cursor != null && cursor.moveToNext()) {
            String rawLabel = cursor.getString(0);
            String frequency = cursor.getString(1);

            // If the current record is not part of a group, set the value of the label.
            if (rawLabel.compareTo(previousLabel) != 0) {
                // Column 2 is the tower radio call; with a call of SPRINGFIELD, LCL/P becomes
                // SPRINGFIELD TOWER and GND/S becomes SPRINGFIELD GROUND.
                if (rawLabel.compareTo("LCL/P") == 0 || rawLabel.compareTo("LCL/S") == 0) {
                    label = cursor.getString(2) + " TOWER";
                } else if (rawLabel.compareTo("GND/P") == 0 || rawLabel.compareTo("GND/S") == 0) {
                    label = cursor.getString(2) + " GROUND";
                } else {
                    // Labels not matched above are kept raw so the chain below can still match
                    // combined and approach, departure or clearance codes, using column 3 for the
                    // approach call and column 5 for the departure call.
                    label = rawLabel;
                }

                // Check for tower/ground combo frequencies, which need a different label
                if (label.compareTo("LCL/P GND/P") == 0) {
                    label = cursor.getString(2) + " TOWER/GROUND";
                } else if (label.compareTo("APCH/P") == 0 || label.compareTo("APCH/S") == 0) {
                    label = cursor.getString(3) + " APPROACH";
                } else if (label.compareTo("DEP/P") == 0 || label.compareTo("DEP/S") == 0) {
                    label = cursor.getString(5) + " DEPARTURE";
                } else if (label.compareTo("APCH/P DEP/P") == 0) {
                    label = cursor.getString(3) + " APCH/DEP";
                } else if (label.compareTo("APCH/P DEP/P IC") == 0) {
                    label = cursor.getString(3) + " APCH/DEP IC";
                } else if (label.compareTo("APCH/S DEP/S") == 0) {
                    label = cursor.getString(3) + " APCH/DEP";
                } else if (label.compareTo("CD/P") == 0 || label.compareTo("CD/S") == 0) {
                    label = "CLEARANCE DELIVERY";
                }
            }

            // Normalize frequencies that start with "1"
            if (frequency.charAt(0) == '1') {
                // Only frequencies starting with 1 are reformatted; others are stored as read.
                int i;

                // Search for the index in the string where the frequency number ends and the descriptor begins
                for (i = 0; i < frequency.length(); i++) {
                    // Stops at the first character that is neither a digit nor a dot; if none is
                    // found, i ends at the string length and there is no descriptor.
                    if (!Character.isDigit(frequency.charAt(i)) && frequency.charAt(i) != '.')
                        break;
                }

                // Extract the frequency number and pad it with trailing zeroes
                String freq = "";
                String descript = null;
                if (i < frequency.length()) {
                    freq = frequency.substring(0, i);
                    descript = frequency.substring(i);
                } else {
                    freq = new String(frequency);
                }

                // Pads to six characters only, so 118.3 becomes 118.30; values already six or more
                // characters are left as they are.
                while (freq.length() < 6)
                    freq += "0";

                // A seven-character value shows its last digit only when it is 5, so 121.725
                // becomes 121.72(5) while 119.100 becomes 119.10; longer values are not trimmed.
                if (freq.length() == 7 && freq.charAt(6) == '5') {
                    freq = freq.substring(0, 6) + "(5)";
                } else if (freq.length() == 7){
                    freq = freq.substring(0, 6);
                }

                // Re-combine the descriptor with the frequency number
                if (i < frequency.length())
                    freq += descript;
                // For example 123.0 (ARR) splits at the space, pads 123.0 to 123.00 and becomes
                // 123.00 (ARR).
                frequency = freq;
            }

            // Rows that map to the same display label, including different raw labels that produce
            // the same text, are joined into one newline-separated value in row order.
            if (commFrequencies.get(label) == null) {
                commFrequencies.put(label, frequency);
            } else {
                commFrequencies.put(label, commFrequencies.get(label) + "\n" + frequency);
            }

            // The raw label, not the display label, is kept, so grouping compares raw labels.
            previousLabel = rawLabel;
        }

        cursor.close();

        return commFrequencies;
    }

    /**
     * Reads only the first matching row into fixed keys; with no row the map is empty, and a null
     * column is stored as a null value under its key.
     */
    public HashMap<String, String> getCommHoursOfOperation(String icao_ident, String location_id)
            throws Exception {
        HashMap<String, String> commHoursOfOperation = new HashMap<String, String>();

        String query = "select ach.atis, ach.primary_apch, ach.secondary_apch, ach.primary_dep, ach.secondary_dep, " +
                "ach.tower1, ach.tower2, ach.tower3, ach.tower4, ach.tower5, ach.tower6, ach.tower7 " +
                "from airport_comm_hrs ach " +
                "inner join airport a on ach.airport_id = a.id " +
                "where a.icao_ident = '" + escapeSql(icao_ident) + "' and a.location_id = '" + escapeSql(location_id) + "';";

        SpatialCursor cursor =
                database.query(query);

        if (cursor != null && cursor.moveToNext()) {
            commHoursOfOperation.put("ATIS", cursor.getString(0));
            commHoursOfOperation.put("APCH/P", cursor.getString(1));
            commHoursOfOperation.put("APCH/S", cursor.getString(2));
            commHoursOfOperation.put("DEP/P", cursor.getString(3));
            commHoursOfOperation.put("DEP/S", cursor.getString(4));
            commHoursOfOperation.put("TOWER1", cursor.getString(5));
            commHoursOfOperation.put("TOWER2", cursor.getString(6));
            commHoursOfOperation.put("TOWER3", cursor.getString(7));
            commHoursOfOperation.put("TOWER4", cursor.getString(8));
            commHoursOfOperation.put("TOWER5", cursor.getString(9));
            commHoursOfOperation.put("TOWER6", cursor.getString(10));
            commHoursOfOperation.put("TOWER7", cursor.getString(11));
        }

        cursor.close();

        return commHoursOfOperation;
    }

    /**
     * Remarks are joined through airport_comm and returned in sort_id order; an empty list means
     * none were found.
     */
    public ArrayList<String> getCommRemarks(String icao_ident, String location_id) throws Exception {
        ArrayList<String> remarks = new ArrayList<String>();

        String query = "select acr.remark " +
                "from airport_comm_rmk acr " +
                "inner join airport_comm ac on acr.facility_id = ac.id " +
                "inner join airport a on ac.airport_id = a.id " +
                "where a.icao_ident = '" + escapeSql(icao_ident) + "' and a.location_id = '" + escapeSql(location_id) + "' " +
                "order by acr.sort_id";

        SpatialCursor cursor =
                database.query(query);

        while (cursor != null && cursor.moveToNext()) {
            remarks.add(cursor.getString(0));
        }

        cursor.close();

        return remarks;
    }

    /**
     * Returns an empty string when no airport lies in the search box. With locationIdentifiers
     * true the location id is returned; otherwise the ICAO ident, falling back to the location id
     * when the ident is null or empty.
     */
    public String getNearestAirportIdent(double latitude_, double longitude_, boolean locationIdentifiers)
            throws Exception {
        if (database == null) {
            throw new Exception("The database could not be opened");
        }

        android.location.Location location1 = new android.location.Location("");
        android.location.Location location2 = new android.location.Location("");
        location1.setLatitude(longitude_);
        location1.setLongitude(latitude_);

        // A fixed half-width of 0.5 degrees passed to buildRadiusClause, so airports farther out
        // than the box are never considered.
        double range = .5;
        SpatialCursor cursor =
                database.query("SELECT location_id, icao_ident, X(lat_lon) AS lon, Y(lat_lon) AS lat " +
                        "FROM airport WHERE " + buildRadiusClause(latitude_, longitude_, range, "airport"));

        double minDist = Double.MAX_VALUE;
        String ident = "";
        while (cursor != null && cursor.moveToNext()) {
            location2.setLatitude(cursor.getDouble(3));
            location2.setLongitude(cursor.getDouble(2));

            // distanceTo gives meters; the comparison is strict, so on a tie the first row read is
            // kept.
            if (location1.distanceTo(location2) < minDist) {
                minDist = location1.distanceTo(location2);
                ident = locationIdentifiers ? cursor.getString(0) :
                        (cursor.getString(1) == null || cursor.getString(1).equals("")) ?
                                cursor.getString(0) : cursor.getString(1);
            }
        }

        cursor.close();

        return ident;
    }

    /**
     * Remarks come back in sort_order; an empty list means none were found.
     */
    public ArrayList<String> getRemarks(String icao_ident, String location_id) throws Exception {
        if (database == null) {
            throw new Exception("The database could not be opened");
        }

        String query =
                "SELECT remark " +
                        "FROM airport_remark ar " +
                        "INNER JOIN airport a ON ar.airport_id = a.id " +
                        "WHERE a.icao_ident = '" + escapeSql(icao_ident) + "' and a.location_id = '" + escapeSql(location_id) + "' " +
                        "ORDER BY sort_order;";

        SpatialCursor cursor = database.query(query);
        ArrayList<String> remarks = new ArrayList<String>();
        while (cursor != null && cursor.moveToNext()) {
            remarks.add(cursor.getString(0));
        }

        cursor.close();

        return remarks;
    }

    /**
     * Returns the runways of the airport matching both identifiers, reading ar.* by column
     * position. Columns 37 to 40 are the four coordinate aliases appended after ar.*, so these
     * indices depend on the exact column layout of airport_runway.
     */
    public ArrayList<Runway> getRunways(String icao_ident, String location_id) throws Exception {
        ArrayList<Runway> runways = new ArrayList<Runway>();

        String query = "select ar.*, X(base_end_lat_lon) AS base_lon, Y(base_end_lat_lon) AS base_lat, " +
                "X(recip_end_lat_lon) AS recip_lon, Y(recip_end_lat_lon) AS recip_lat " +
                "from airport_runway ar inner join airport a on ar.airport_id = a.id " +
                "where a.icao_ident = '" + escapeSql(icao_ident) + "' and a.location_id = '" + escapeSql(location_id) + "';";

        SpatialCursor cursor = database.query(query);

        while (cursor != null && cursor.moveToNext()) {
            Runway runway = new Runway();

            runway.airportIcaoIdent = icao_ident;
            runway.airportLocationId = location_id;

            // Column indices start at 2 and skip 12 and 27, which are never read.
            runway.length = cursor.getInt(2);
            runway.width = cursor.getInt(3);
            runway.surfaceType = cursor.getString(4);
            runway.edgeLightsIntensity = cursor.getString(5);
            runway.closed = cursor.getBool(6);

            runway.baseEndId = cursor.getString(7);
            runway.baseEndTrueHeading = cursor.getInt(8);
            runway.baseEndILSType = cursor.getString(9);
            runway.baseEndRightHandPattern = cursor.getBool(10);
            runway.baseEndRunwayMarkings = cursor.getString(11);
            runway.baseEndElevation = cursor.getFloat(13);
            runway.baseEndVisualGlidePathAngle = cursor.getFloat(14);
            runway.baseEndDisplacedThreshold = cursor.getInt(15);
            runway.baseEndTouchdownZoneElevation = cursor.getFloat(16);
            runway.baseEndVisualGSIndicators = cursor.getString(17);
            runway.baseEndApproachLightSystem = cursor.getString(18);
            runway.baseEndREIL = cursor.getBool(19);
            runway.baseEndCenterlineLights = cursor.getBool(20);
            runway.baseEndTouchdownLights = cursor.getBool(21);

            runway.recipEndId = cursor.getString(22);
            runway.recipEndTrueHeading = cursor.getInt(23);
            runway.recipEndILSType = cursor.getString(24);
            runway.recipEndRightHandPattern = cursor.getBool(25);
            runway.recipEndRunwayMarkings = cursor.getString(26);
            runway.recipEndElevation = cursor.getFloat(28);
            runway.recipEndVisualGlidePathAngle = cursor.getFloat(29);
            runway.recipEndDisplacedThreshold = cursor.getInt(30);
            runway.recipEndTouchdownZoneElevation = cursor.getFloat(31);
            runway.recipEndVisualGSIndicators = cursor.getString(32);
            runway.recipEndApproachLightSystem = cursor.getString(33);
            runway.recipEndREIL = cursor.getBool(34);
            runway.recipEndCenterlineLights = cursor.getBool(35);
            runway.recipEndTouchdownLights = cursor.getBool(36);

            // When either value is null the end has no coordinates; otherwise x holds longitude
            // and y latitude.
            Double lon = cursor.getDouble(37);
            Double lat = cursor.getDouble(38);
            if (lon != null && lat != null) {
                runway.baseEndCoordinates = new Coordinate(lon, lat);
            } else {
                runway.baseEndCoordinates = null;
            }

            lon = cursor.getDouble(39);
            lat = cursor.getDouble(40);
            if (lon != null && lat != null) {
                runway.recipEndCoordinates = new Coordinate(lon, lat);
            } else {
                runway.recipEndCoordinates = null;
            }

            // A surface ending in a dash and one letter has that suffix spelled out: ASPH-G
            // becomes ASPH-GOOD COND.; an unknown letter, as in ASPH-X, still loses the suffix and
            // gets no condition. The length check keeps at least one character before the dash.
            if (runway.surfaceType != null && !runway.surfaceType.equals("") &&
                    runway.surfaceType.length() > 2 && runway.surfaceType.charAt(runway.surfaceType.length() - 2) == '-') {
                String condition = "";
                switch (runway.surfaceType.charAt(runway.surfaceType.length() - 1)) {
                    case 'L':
                        condition = "-FAILED COND.";
                        break;
                    case 'P':
                        condition = "-POOR COND.";
                        break;
                    case 'F':
                        condition = "-FAIR COND.";
                        break;
                    case 'G':
                        condition = "-GOOD COND.";
                        break;
                    case 'E':
                        condition = "-EXCELLENT COND.";
                        break;
                }
                runway.surfaceType = runway.surfaceType.substring(0, runway.surfaceType.length() - 2);
                runway.surfaceType += condition;
            }

            // Shortens LOCALIZER to LOC in each ILS type text.
            if (runway.baseEndILSType != null) {
                runway.baseEndILSType = runway.baseEndILSType.replace("LOCALIZER", "LOC");
            }
            if (runway.recipEndILSType != null) {
                runway.recipEndILSType = runway.recipEndILSType.replace("LOCALIZER", "LOC");
            }

            // Plain substring replacements applied in order, so every occurrence of a code
            // anywhere in the text is expanded.
            if (runway.baseEndRunwayMarkings != null) {
                runway.baseEndRunwayMarkings = runway.baseEndRunwayMarkings.replace("PIR", "PRECISION INSTRUMENT")
                        .replace("NPI", "NONPRECISION INSRUMENT").replace("BSC", "BASIC").replace("NRS", "NUMBERS ONLY")
                        .replace("NSTD", "NONSTANDARD");
            }

            if (runway.recipEndRunwayMarkings != null) {
                runway.recipEndRunwayMarkings = runway.recipEndRunwayMarkings.replace("PIR", "PRECISION INSTRUMENT")
                        .replace("NPI", "NONPRECISION INSRUMENT").replace("BSC", "BASIC").replace("NRS", "NUMBERS ONLY")
                        .replace("NSTD", "NONSTANDARD");
            }

            // Runways with a null or non-positive length are dropped from the result.
            if (runway.length != null && runway.length > 0) {
                runways.add(runway);
            }
        }

        cursor.close();

        return runways;
    }

    /**
     * Collects open runways, excluding the country id checked in the query, inside a 0.75-degree
     * box around the point, for 3D display; only length, width, end ids, displaced thresholds, end
     * coordinates and, in the query, the ICAO ident are selected.
     */
    public List<Runway> getRunwaysFor3D(double longitude, double latitude) {
        List<Runway> runways = new ArrayList<>();
        String query = "select runway_length, runway_width, base_end_id, base_end_displaced_threshold, X(base_end_lat_lon) AS base_lon, Y(base_end_lat_lon) AS base_lat, " +
                        "recip_end_id, recip_end_displaced_threshold, X(recip_end_lat_lon) AS recip_lon, Y(recip_end_lat_lon) AS recip_lat, airport.icao_ident " +
                        "from airport_runway ar INNER JOIN airport ON ar.airport_id = airport.id " +
                        "WHERE airport.country <> 35 AND (ar.closed IS NULL OR ar.closed = 0) AND " +
                        buildRadiusClause(latitude, longitude, 0.75, "airport");

        SpatialCursor cursor = null;
        try {
            // The query text comes fully built from buildRadiusClause, and the call runs inside
            // try so a failure ends the scan without throwing.
            cursor = database.query(String.format(Locale.US, query, latitude, longitude));
            while (cursor != null && cursor.moveToNext()) {
                Runway runway = new Runway();
                runway.length = cursor.getInt(0);
                runway.width = cursor.getInt(1);
                runway.baseEndId = cursor.getString(2);
                runway.baseEndDisplacedThreshold = cursor.getInt(3);
                // A runway missing either coordinate at either end is skipped, so every runway
                // returned has both ends placed.
                if (cursor.isNull(4) || cursor.isNull(5)) continue;
                runway.baseEndCoordinates = new Coordinate(cursor.getDouble(4), cursor.getDouble(5));
                runway.recipEndId = cursor.getString(6);
                runway.recipEndDisplacedThreshold = cursor.getInt(7);
                if (cursor.isNull(8) || cursor.isNull(9)) continue;
                runway.recipEndCoordinates = new Coordinate(cursor.getDouble(8), cursor.getDouble(9));
                runways.add(runway);
            }
        } catch(Exception e) {
            // On an error the stack trace is printed and the runways collected so far are still
            // returned, with the cursor closed in finally.
            e.printStackTrace();
        } finally {
            if(cursor != null) cursor.close();
        }
        return runways;
    }

    /**
     * Looks up runways by airport id, reading only what is needed to draw them: dimensions, closed
     * flag, end ids, traffic pattern side and end coordinates.
     */
    public ArrayList<Runway> getRunwaysForDrawing(int id) throws Exception {
        ArrayList<Runway> runways = new ArrayList<Runway>();

        String query = "select ar.runway_length, ar.runway_width, ar.closed, ar.base_end_id, ar.base_end_right_hand_traffic, " +
                "ar.recip_end_id, ar.recip_end_right_hand_traffic, X(base_end_lat_lon) AS base_lon, Y(base_end_lat_lon) AS base_lat, " +
                "X(recip_end_lat_lon) AS recip_lon, Y(recip_end_lat_lon) AS recip_lat " +
                "from airport_runway ar inner join airport a on ar.airport_id = a.id " +
                "where a.id = " + id + ";";

        SpatialCursor cursor = database.query(query);

        while (cursor != null && cursor.moveToNext()) {
            Runway runway = new Runway();

            runway.length = cursor.getInt(0);
            runway.width = cursor.getInt(1);
            runway.closed = cursor.getBool(2);
            runway.baseEndId = cursor.getString(3);
            runway.baseEndRightHandPattern = cursor.getBool(4);
            runway.recipEndId = cursor.getString(5);
            runway.recipEndRightHandPattern = cursor.getBool(6);

            Double lon = cursor.getDouble(7);
            Double lat = cursor.getDouble(8);
            if (lon != null && lat != null) {
                runway.baseEndCoordinates = new Coordinate(lon, lat);
            } else {
                runway.baseEndCoordinates = null;
            }

            lon = cursor.getDouble(9);
            lat = cursor.getDouble(10);
            if (lon != null && lat != null) {
                runway.recipEndCoordinates = new Coordinate(lon, lat);
            } else {
                runway.recipEndCoordinates = null;
            }

            // Runways are kept only when both length and width are present and positive.
            if (runway.length != null && runway.length > 0 &&
                    runway.width != null && runway.width > 0) {
                runways.add(runway);
            }
        }

        cursor.close();

        return runways;
    }

    /**
     * Returns one entry per matching frequency row, so an airport with both ATIS and ASOS yields
     * two entries at the same coordinates.
     */
    public List<WxCommFrequency> getWxFrequenciesWithinRadius(double longitude_,
                                                              double latitude_,
                                                              double radius_)
            throws Exception {
        List<WxCommFrequency> wxFrequencies = new ArrayList<>();

        String query = "SELECT airport.icao_ident, airport.location_id, airport.facility_name, " +
                "acf.frequency, acf.label, X(airport.lat_lon) AS lon, Y(airport.lat_lon) AS lat " +
                "FROM airport INNER JOIN airport_comm_freq acf on airport.id = acf.airport_id WHERE " +
                buildRadiusClause(longitude_, latitude_, radius_, "airport");

        // Keeps weather and ATIS labels only; AWOS is matched by prefix so its variants are
        // included.
        query += " AND (label = 'D-ATIS' OR label = 'ATIS' OR label = 'ASOS' or label LIKE 'AWOS%' OR label = 'AWIS' OR label = 'AWIB')";

        SpatialCursor cursor = database.query(query);

        while (cursor != null && cursor.moveToNext()) {
            WxCommFrequency wxFrequency = new WxCommFrequency();
            wxFrequency.identifier = cursor.getString(0);
            String location_id = cursor.getString(1);
            // An empty ICAO ident is replaced by the location id so each entry has an identifier.
            if (wxFrequency.identifier.compareTo("") == 0) {
                wxFrequency.identifier = location_id;
            }
            wxFrequency.facilityName = cursor.getString(2);
            wxFrequency.frequency = cursor.getString(3);
            wxFrequency.label = cursor.getString(4);
            wxFrequency.coordinates = new Coordinate();
            // Column 5 is longitude, stored as x; column 6 is latitude, stored as y.
            wxFrequency.coordinates.x = cursor.getDouble(5);
            wxFrequency.coordinates.y = cursor.getDouble(6);

            wxFrequencies.add(wxFrequency);
        }

        cursor.close();

        return wxFrequencies;
    }

    /**
     * Reads airport columns strictly in table order by advancing col after each read, so
     * reordering or adding a column in airport shifts every later field. Callers must select
     * airport.* first, then lon and lat, and optionally a Drawable flag as the last column.
     */
    protected Airport initializeAirport(SpatialCursor cursor) {
        Airport airport = new Airport();
        int col = 0;

        airport.setId(cursor.getInt(col++));

        airport.icao_id = cursor.getString(col++);

        // Column 2 is passed over without being read.
        ++col;

        airport.site_num = cursor.getString(col++);

        airport.country_id = (cursor.getInt(col++));

        // Runs a separate country query for each airport built; a failed lookup gives an empty
        // country name.
        airport.country = lookupCountryName(airport.country_id).toUpperCase(Locale.US);

        airport.type = cursor.getString(col++);

        airport.location_id = cursor.getString(col++);

        airport.effective_date = cursor.getString(col++);

        airport.fsdo = cursor.getString(col++);

        airport.state_name = cursor.getString(col++);

        airport.city = cursor.getString(col++);

        airport.setName(cursor.getString(col++));

        airport.ownership_type = cursor.getString(col++);

        airport.open_to_public = cursor.getBool(col++);

        airport.facility_owner = cursor.getString(col++);

        airport.facility_owner_address_line1 = cursor.getString(col++);

        airport.facility_owner_address_line2 = cursor.getString(col++);

        airport.facility_owner_phone = cursor.getString(col++);

        airport.facility_manager_name = cursor.getString(col++);

        airport.facility_manager_address_line1 = cursor.getString(col++);

        airport.facility_manager_address_line2 = cursor.getString(col++);

        airport.facility_manager_phone = cursor.getString(col++);

        airport.elevation_ft_msl = cursor.getInt(col++);

        airport.mag_var = (cursor.getInt(col++));

        airport.traffic_pattern_alt_ft_agl = (cursor.getInt(col++));

        airport.sectional_chart = cursor.getString(col++);

        airport.distance_from_city_nm = (cursor.getInt(col++));

        airport.direction_from_city = cursor.getString(col++);

        airport.responsible_artcc_name = cursor.getString(col++);

        airport.fss_phone_number_admin = cursor.getString(col++);

        airport.fss_phone_number_briefing = cursor.getString(col++);

        airport.fss_name = cursor.getString(col++);

        airport.alternate_fss_phone_number_briefing = cursor.getString(col++);

        airport.alternate_fss_name = cursor.getString(col++);

        airport.notam_d = cursor.getBool(col++);

        airport.is_open = cursor.getBool(col++);

        airport.is_airport_of_entry = cursor.getBool(col++);

        airport.is_landing_rights_airport = cursor.getBool(col++);

        airport.fuel_types_avail = cursor.getString(col++);

        airport.airframe_repair_services = cursor.getString(col++);

        airport.engine_repair_services = cursor.getString(col++);

        airport.bottled_oxygen = cursor.getString(col++);

        airport.bulk_oxygen = cursor.getString(col++);

        airport.lighting_schedule = cursor.getString(col++);

        airport.control_tower = cursor.getBool(col++);

        airport.unicom = cursor.getString(col++);

        airport.ctaf_frequency = cursor.getString(col++);

        airport.segmented_circle = cursor.getBool(col++);

        airport.beacon_color = cursor.getString(col++);

        airport.pvt_acft_landing_fees = cursor.getBool(col++);

        airport.used_for_medical = cursor.getBool(col++);

        airport.single_ga_count = cursor.getInt(col++);
        airport.multi_ga_count = cursor.getInt(col++);
        airport.jet_ga_count = cursor.getInt(col++);
        airport.heli_ga_count = cursor.getInt(col++);
        airport.glider_count = cursor.getInt(col++);
        airport.military_count = cursor.getInt(col++);
        airport.ultralight_count = cursor.getInt(col++);

        airport.commercial_annual_ops = cursor.getInt(col++);
        airport.commuter_annual_ops = cursor.getInt(col++);
        airport.air_taxi_annual_ops = cursor.getInt(col++);
        airport.ga_local_ops = cursor.getInt(col++);
        airport.ga_transient_ops = cursor.getInt(col++);
        airport.military_ops = cursor.getInt(col++);

        airport.operations_end_date = cursor.getString(col++);

        airport.transient_storage_avail = cursor.getString(col++);

        airport.other_apt_services = cursor.getString(col++);

        airport.wind_indicator_type = cursor.getString(col++);

        // Read here but applied below, after the coordinates; a value other than SMALL, MEDIUM or
        // LARGE leaves airport.size unchanged.
        String size = cursor.getString(col++);

        // The two reads are the lon and lat aliases, so the Coordinate gets longitude then
        // latitude.
        airport.setCoordinates(
                new Coordinate(cursor.getDouble(col++),
                        cursor.getDouble(col++)));

        // The Drawable column is read only when a column remains after lat; with N airport
        // columns, lat is at N+1 and col is N+2, which exists only in getAirportsWithinBounds
        // results, where its value 1 makes drawable true.
        if (cursor.getColumnCount() - 1 >= col) {
            Integer res = cursor.getInt(col);
            airport.drawable = (res > 0);
        }

        if (size.equals("SMALL"))
            airport.size = SIZE_SMALL;
        else if (size.equals("MEDIUM"))
            airport.size = SIZE_MEDIUM;
        else if (size.equals("LARGE"))
            airport.size = SIZE_LARGE;

        // Null counts from the database are replaced by zero so callers can use every count and
        // operation total as a number.
        airport.single_ga_count = (airport.single_ga_count != null) ? airport.single_ga_count : 0;
        airport.multi_ga_count = (airport.multi_ga_count != null) ? airport.multi_ga_count : 0;
        airport.jet_ga_count = (airport.jet_ga_count != null) ? airport.jet_ga_count : 0;
        airport.heli_ga_count = (airport.heli_ga_count != null) ? airport.heli_ga_count : 0;
        airport.glider_count = (airport.glider_count != null) ? airport.glider_count : 0;
        airport.military_count = (airport.military_count != null) ? airport.military_count : 0;
        airport.ultralight_count = (airport.ultralight_count != null) ? airport.ultralight_count : 0;
        airport.commercial_annual_ops = (airport.commercial_annual_ops != null) ? airport.commercial_annual_ops : 0;
        airport.commuter_annual_ops = (airport.commuter_annual_ops != null) ? airport.commuter_annual_ops : 0;
        airport.air_taxi_annual_ops = (airport.air_taxi_annual_ops != null) ? airport.air_taxi_annual_ops : 0;
        airport.ga_local_ops = (airport.ga_local_ops != null) ? airport.ga_local_ops : 0;
        airport.ga_transient_ops = (airport.ga_transient_ops != null) ? airport.ga_transient_ops : 0;
        airport.military_ops = (airport.military_ops != null) ? airport.military_ops : 0;

        // Add/change some values from the database
        if (airport.country_id == 226) {
            // Replaces are plain substring replacements in order: 100LL A becomes 100LL JET A, and
            // any B anywhere becomes JET B.
            airport.fuel_types_avail =
                    airport.fuel_types_avail.replace(" A", " JET A").replace("B", "JET B");

            // Only exact codes are expanded; other beacon values stay as stored.
            if (airport.beacon_color.compareTo("CG") == 0) {
                airport.beacon_color = "CLEAR-GREEN";
            } else if (airport.beacon_color.compareTo("CY") == 0) {
                airport.beacon_color = ("CLEAR-YELLOW");
            } else if (airport.beacon_color.compareTo("CGY") == 0) {
                airport.beacon_color = "CLEAR-GREEN-YELLOW";
            } else if (airport.beacon_color.compareTo("SCG") == 0) {
                airport.beacon_color = "SPLIT-CLEAR-GREEN";
            } else if (airport.beacon_color.compareTo("C") == 0) {
                airport.beacon_color = "CLEAR";
            } else if (airport.beacon_color.compareTo("Y") == 0) {
                airport.beacon_color = "YELLOW";
            } else if (airport.beacon_color.compareTo("G") == 0) {
                airport.beacon_color = "GREEN";
            } else if (airport.beacon_color.compareTo("N") == 0) {
                airport.beacon_color = "NONE";
            }

            // Expands HGR and TIE wherever they appear in the text.
            airport.transient_storage_avail =
                    airport.transient_storage_avail.replace("HGR", "HANGAR").replace("TIE", "TIE-DOWN");
            airport.other_apt_services =
                    airport.other_apt_services.replace("AFRT", "AIR FREIGHT").replace("AGRI", "CROP DUSTING")
                            .replace("AMB", "AIR AMBULANCE").replace("AVNCS", "AVIONICS")
                            .replace("BCHGR", "BEACHING GEAR").replace("CARGO", "CARGO HANDLING SVCS")
                            .replace("CHTR", "CHARTER SVCS").replace("GLD", "GLIDER SERVICE")
                            .replace("INSTR", "PILOT INSTRUCTION").replace("PAJA", "PARACHUTE JUMP ACTIVITY")
                            .replace("RNTL", "AIRCRAFT RENTAL").replace("SALES", "AIRCRAFT SALES")
                            .replace("SURV", "ANNUAL SURVEYING").replace("TOW", "GLIDER TOWING SVCS");

            // The order matters: Y-L must become LIGHTED before the single Y is replaced, so Y-L
            // gives LIGHTED, Y gives UNLIGHTED and N gives NONE.
            airport.wind_indicator_type =
                    airport.wind_indicator_type.replace("N", "NONE").replace("Y-L", "LIGHTED")
                            .replace("Y", "UNLIGHTED");

            // Only exact ownership codes are expanded; others stay as stored.
            if (airport.ownership_type.compareTo("PU") == 0) {
                airport.ownership_type = "PUBLICLY OWNED";
            } else if (airport.ownership_type.compareTo("PR") == 0) {
                airport.ownership_type = "PRIVATELY OWNED";
            } else if (airport.ownership_type.compareTo("MA") == 0) {
                airport.ownership_type = "AIR FORCE OWNED";
            } else if (airport.ownership_type.compareTo("MN") == 0) {
                airport.ownership_type = "NAVY OWNED";
            } else if (airport.ownership_type.compareTo("MR") == 0) {
                airport.ownership_type = "ARMY OWNED";
            }

            //Add zeroes to frequencies
            while (airport.unicom.compareTo("") != 0) {
                // Pads a non-empty value to six characters, so 122.8 becomes 122.80; an empty
                // value stays empty and leaves the loop at once.
                if (airport.unicom.length() >= 6) {
                    break;
                } else {
                    airport.unicom = airport.unicom + "0";
                }
            }

            // A seven-character value keeps its last digit only when it is 5, so 122.725 becomes
            // 122.72(5) and 122.950 becomes 122.95.
            if (airport.unicom.length() == 7 && airport.unicom.charAt(6) == '5') {
                airport.unicom = airport.unicom.substring(0, 6) + "(5)";
            } else if (airport.unicom.length() == 7) {
                airport.unicom = airport.unicom.substring(0, 6);
            }

            // Same padding and trimming as for unicom, applied to the CTAF frequency.
            while (airport.ctaf_frequency.compareTo("") != 0) {
                if (airport.ctaf_frequency.length() >= 6) {
                    break;
                } else {
                    airport.ctaf_frequency = airport.ctaf_frequency + "0";
                }
            }

            if (airport.ctaf_frequency.length() == 7 && airport.ctaf_frequency.charAt(6) == '5') {
                airport.ctaf_frequency = airport.ctaf_frequency.substring(0, 6) + "(5)";
            } else if (airport.ctaf_frequency.length() == 7) {
                airport.ctaf_frequency = airport.ctaf_frequency.substring(0, 6);
            }
        }

        return airport;
    }

    /**
     * Both identifiers must match; only the first row is used, and null is returned when none
     * matches.
     */
    public Airport lookupAirport(String icao_ident_, String location_id_) throws Exception {
        if (database == null) {
            throw new Exception("The database could not be opened");
        }

        SpatialCursor cursor =
                database.query(String.format(Locale.US, "SELECT *, X(lat_lon) AS lon, Y(lat_lon) AS lat " +
                        "FROM airport WHERE location_id = '%s' AND icao_ident = '%s';",
                        escapeSql(location_id_), escapeSql(icao_ident_)));

        Airport airport = null;
        if (cursor != null && cursor.moveToNext()) {
            airport = initializeAirport(cursor);
        }
        cursor.close();
        return airport;
    }

    /**
     * Matches the identifier against either location id or ICAO ident, so several airports can be
     * returned.
     */
    public ArrayList<Airport> lookupAirports(String identifier_) throws Exception {

        if (database == null) {
            throw new Exception("The database could not be opened");
        }

        ArrayList<Airport> airports = new ArrayList<Airport>();

        SpatialCursor cursor =
                database.query("SELECT *, X(lat_lon) AS lon, Y(lat_lon) AS lat FROM airport WHERE " +
                        "location_id = '" + escapeSql(identifier_) + "' OR icao_ident = '" + escapeSql(identifier_) + "';");

        while (cursor != null && cursor.moveToNext()) {
            Airport airport = initializeAirport(cursor);
            airports.add(airport);
        }

        cursor.close();

        return airports;
    }

    /**
     * Returns at most 50 airports ordered by facility name, narrowed by buildAirportFilter.
     */
    public ArrayList<Airport> searchAirports(String term_) throws Exception {
        if (database == null) {
            throw new Exception("The database could not be opened");
        }

        ArrayList<Airport> airports = new ArrayList<Airport>();

        // Quotes are doubled before the length test below, so a term like AB' becomes AB'' and
        // counts as four characters.
        term_ = term_.replace("\'", "\'\'");
        String qualifier = "facility_name LIKE '%" + term_ + "%\' OR city = '" + term_.toUpperCase(Locale.US) + "'";

        String query =
                "SELECT distinct airport.*, X(lat_lon) AS lon, Y(lat_lon) AS lat FROM airport " +
                        "left join airport_runway ar on airport.id = ar.airport_id " +
                        "WHERE (location_id LIKE '" + term_ + "%\' OR icao_ident LIKE '" + term_ + "%\' OR " +
                        qualifier + ") " + buildAirportFilter() + " ORDER BY facility_name LIMIT 50;";

        // Terms shorter than four characters only match the start of an identifier; longer terms
        // also match any part of the facility name or the whole city name in upper case.
        if (term_.length() < 4) {
            query =
                    "SELECT distinct airport.*, X(lat_lon) AS lon, Y(lat_lon) AS lat FROM airport " +
                            "left join airport_runway ar on airport.id = ar.airport_id " +
                            "WHERE (location_id LIKE '" + term_ + "%\' OR icao_ident LIKE '" + term_ + "%\') " +
                            buildAirportFilter() + " ORDER BY facility_name LIMIT 50;";
        }

        SpatialCursor cursor = database.query(query);

        while (cursor != null && cursor.moveToNext()) {
            Airport airport = initializeAirport(cursor);
            airports.add(airport);
        }

        cursor.close();

        return airports;
    }
}
