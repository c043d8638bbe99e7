/*
 * Reads an OpenAir text stream into a list of Airspace objects, one for each block that opens with
 * an "AC " line and yields a valid polygon. parse scans for those lines, resets the per-block
 * state and hands the reader to parseAirspace. parseAirspace consumes lines until the next
 * AC/TO/TC line or the end of input, collecting name, floor, ceiling and drawing points. V lines
 * update the shared fields clockwise and center, which the circle and arc builders read, so a
 * block's "V X=" must come before any DC, DA or DB that uses it.
 */
package com.velterio.skynav.data.userimport;

import android.util.Log;

import com.velterio.skynav.Utility;
import com.velterio.skynav.entities.Airspace;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.geom.PrecisionModel;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parser for the OpenAir file format.
 *
 */
class OpenAirParser implements InputParser {

    // Latitude as deg:min[:sec] n|s, then longitude as deg:min[:sec] w|e
    private final Pattern coordinatePattern = Pattern.compile("(\\d{0,2}):(\\d{0,2}\\.*\\d*):?(\\d{0,2}\\.*\\d*)?" +
            "\\s*(n|s)\\s*(\\d{0,3}):(\\d{0,2}\\.*\\d*):?(\\d{0,2}\\.*\\d*)?\\s*(w|e)");
    /**
     * Set by "V X=" and reset to null at every AC line; DC, DA and DB throw a ParseException while
     * it is null.
     */
    protected Coordinate center;
    /**
     * Set by "V D=" and reset to true at every AC line.
     */
    protected boolean clockwise;

    /**
     * Builds a full circle by taking the point due east of center and passing it as both start and
     * end to ArcGenerator.arcPoints, which reads identical start and end bearings as a 360-degree
     * sweep.
     */
    private List<Coordinate> createCircle(float radius) {

        // Point on the circle due east of the center
        com.velterio.skynav.entities.Coordinate edge = Utility.radialDistance(
                center.y, center.x, 90, radius, false
        );

        Coordinate edgePoint = new Coordinate(edge.x, edge.y);

        // 150 vertices by default; a radius below 5 drops this to 50.
        int numVertices = 150;

        // Reduce vertex count for very small geometries
        if(radius < 5) numVertices = 50;

        return ArcGenerator.arcPoints(clockwise, numVertices, edgePoint, edgePoint, center);
    }

    /**
     * Expects "radius,angle1,angle2" with the DA prefix already removed. Missing fields throw, and
     * parse wraps that into a ParseException.
     */
    private List<Coordinate> parseArcRadial(String line) {
        // Pattern: V D = +/-
        // DA radius,angle1,angle2

        String[] parts = line.split(",");
        float radius = Float.parseFloat(parts[0].trim());
        float angle1 = Float.parseFloat(parts[1].trim());
        float angle2 = Float.parseFloat(parts[2].trim());

        // The sweep is used only to pick the resolution and is always measured from angle1 to
        // angle2. For example, 350 to 20 gives -330, normalized to 30, so 50 points; radius 10
        // from 0 to 180 gives 180, so 100 points.
        float sweepAngle = angle2 - angle1;
        if(sweepAngle < 0) sweepAngle += 360;

        int crosstrackCount = 50;

        // Use a higher resolution for larger arcs spanning more than 90 degrees
        if(radius > 5 && sweepAngle > 90) crosstrackCount = 100;

        return ArcGenerator.arcFromCenter(clockwise, crosstrackCount, center, radius, angle1, angle2);
    }

    /**
     * Expects "start,end" as two OpenAir coordinates, joined around the current center with a
     * fixed 100 points.
     */
    private List<Coordinate> parseArcEndpoints(String line) {
        // Pattern: DB start,end

        String[] parts = line.split(",");

        Coordinate start = parseCoordinate(parts[0].trim());
        Coordinate end = parseCoordinate(parts[1].trim());

        int crosstrackingPoints = 100;

        return ArcGenerator.arcPoints(clockwise, crosstrackingPoints, start, end, center);
    }

    /**
     * Lowercases the text, then requires the whole string to match coordinatePattern, returning
     * null otherwise. For example, "51:30:36 N 1:15 E" gives latitude 51 + 30/60 + 36/3600 = 51.51
     * and longitude 1 + 15/60 = 1.25; the empty seconds group is skipped. The result has x as
     * longitude and y as latitude.
     */
    private Coordinate parseCoordinate(String coordinate) {
        Coordinate result = null;

        coordinate = coordinate.toLowerCase(Locale.US);
        Matcher coordinateMatcher = coordinatePattern.matcher(coordinate);

        if(coordinateMatcher.matches()) {
            // Latitude
            double latitude = Double.parseDouble(coordinateMatcher.group(1)) + (Double.parseDouble(coordinateMatcher.group(2)) / 60);
            if(!coordinateMatcher.group(3).equals("")) {
                latitude += (Double.parseDouble(coordinateMatcher.group(3)) / 3600);
            }
            if(coordinateMatcher.group(4).equals("s")) {
                latitude *= -1;
            }

            // Longitude
            double longitude = Double.parseDouble(coordinateMatcher.group(5)) + (Double.parseDouble(coordinateMatcher.group(6)) / 60);
            if(!coordinateMatcher.group(7).equals("")) {
                longitude += (Double.parseDouble(coordinateMatcher.group(7)) / 3600);
            }
            if(coordinateMatcher.group(8).equals("w")) {
                longitude *= -1;
            }

            result = new Coordinate(longitude, latitude);
        }

        return result;
    }

    /**
     * Takes the first run of digits in the string, or 0 if there is none. "FL95" becomes 9500,
     * "2500ft MSL" stays 2500, "SFC" is 0, and "UNL" or "unlimited" become 100000.
     */
    protected int parseAltitude(String altitudeString) {
        altitudeString = altitudeString.toLowerCase(Locale.US);
        int result = 0;

        Pattern valuePattern = Pattern.compile("([0-9]+)");
        Matcher matcher = valuePattern.matcher(altitudeString);
        if (matcher.find()) {
            result = Integer.parseInt(matcher.group(1));
        }

        if (altitudeString.startsWith("fl")) {
            // It's a flight level, so convert it
            result *= 100;
        } else if (altitudeString.equals("unlimited") || altitudeString.equals("unl")) {
            // Some files use "unlimited", so use a sentinel value
            result = 100000;
        }

        return result;
    }

    /**
     * Fills one Airspace from the lines after an AC line. It returns null when the points cannot
     * form a closed ring. It throws when the floor or ceiling is missing, but that check runs only
     * after the geometry is built, so a block without geometry returns null either way.
     */
    protected Airspace parseAirspace(LookaheadLineReader reader) throws ParseException, IOException {

        Airspace workingAirspace = new Airspace();
        List<Coordinate> airspacePoints = new ArrayList<>();
        boolean hasLowerVerticalLimit = false, hasUpperVerticalLimit = false;

        String airspaceLine;
        // Peeking rather than reading leaves the next block's AC line in the reader, so parse's
        // readLine picks it up.
        while (reader.peekLine() != null && // Make sure there are still lines to read
                !reader.peekLine().startsWith("AC ") &&  // Make sure we didn't stumble into a new airspace block
                !reader.peekLine().startsWith("TO ") &&  // and stop if we did
                !reader.peekLine().startsWith("TC ")) {  // We don't want to accidentally gobble in another airspace

            // Empty lines are only logical separation; just skip over them
            String line = reader.readLine().trim();
            if (line.length() == 0) {
                continue;
            }

            // Keyword checks use startsWith with no following space, so a line's first letters
            // alone select the branch.
            if (line.startsWith("*")) {
                continue; // We don't differentiate between types of comments now
            } else if (line.startsWith("AN")) {
                workingAirspace.name = line.substring(2).trim();
            } else if (line.startsWith("AH")) {
                airspaceLine = line.substring(2).trim();
                workingAirspace.ceilingAGL = isGroundReferenced(airspaceLine);
                workingAirspace.ceiling = parseAltitude(airspaceLine);
                hasUpperVerticalLimit = true;
            } else if (line.startsWith("AL")) {
                airspaceLine = line.substring(2).trim();
                workingAirspace.floorAGL = isGroundReferenced(airspaceLine);
                workingAirspace.floor = parseAltitude(airspaceLine);
                hasLowerVerticalLimit = true;
            } else if (line.startsWith("V ")) {
                try {
                    parseVariable(line.substring(1).trim());
                } catch (ParseException e) {
                    e.printStackTrace();
                    throw new ParseException("Error parsing variable at line " + reader.getLineNumber(), e);
                }
            } else if (line.startsWith("DC")) {
                if(center == null) {
                    throw new ParseException("Center coordinate is null at line " + reader.getLineNumber());
                }
                // The radius is the text left after removing "DC".
                airspacePoints.addAll(createCircle(Float.parseFloat(line.replace("DC", "").trim())));
            } else if (line.startsWith("DP")) {
                airspacePoints.add(parseCoordinate(line.replace("DP", "").trim()));
            } else if (line.startsWith("DA")) {
                if(center == null) {
                    throw new ParseException("Center coordinate is null at line " + reader.getLineNumber());
                }
                airspacePoints.addAll(parseArcRadial(line.replace("DA", "").trim()));
            } else if (line.startsWith("DB")) {
                if(center == null) {
                    throw new ParseException("Center coordinate is null at line " + reader.getLineNumber());
                }
                airspacePoints.addAll(parseArcEndpoints(line.replace("DB", "").trim()));
            }
        }

        // Fewer than two points means no usable outline. For example, three distinct DP points
        // plus the closing copy give four and pass, while two distinct points give three and
        // return null.
        if(airspacePoints.size() > 1) {
            // Close the polygon
            if (airspacePoints.get(0).x != airspacePoints.get(airspacePoints.size() - 1).x ||
                    airspacePoints.get(0).y != airspacePoints.get(airspacePoints.size() - 1).y) {
                airspacePoints.add(new Coordinate(
                        airspacePoints.get(0).x,
                        airspacePoints.get(0).y
                ));
            }

            // Minimum number of points needed to make a closed polygon is four
            if(airspacePoints.size() < 4) {
                return null;
            }

            // Floating precision with SRID 4326; the single hole-free polygon is wrapped in a
            // MultiPolygon.
            GeometryFactory geometryFactory = new GeometryFactory(
                    new PrecisionModel(PrecisionModel.FLOATING), 4326);

            workingAirspace.geometry = geometryFactory.createMultiPolygon(new Polygon[] {
                    geometryFactory.createPolygon(geometryFactory.createLinearRing(
                            airspacePoints.toArray(new Coordinate[0])), null)});
        } else {
            return null;
        }

        // We have to have both an upper and lower vertical limit to load this airspace
        if(!hasLowerVerticalLimit || !hasUpperVerticalLimit) {
            // The reported line number is where reading stopped, which is the last line of this
            // block.
            throw new ParseException("Airspace is missing floor and/or ceiling altitudes at line: "
                    + reader.getLineNumber());
        }

        return workingAirspace;
    }

    /**
     * Substring test, so "1500ft AGL", "SFC" and "GND" all count as ground referenced.
     */
    protected boolean isGroundReferenced(String altitudeString) {
        altitudeString = altitudeString.toLowerCase(Locale.US);
        return (altitudeString.contains("sfc") ||
                altitudeString.contains("agl") ||
                altitudeString.contains("gnd"));
    }

    /**
     * Receives the text after the V, such as "D=+" or "X=51:30 N 0:10 W". For D, only "+" means
     * clockwise and any other value means counterclockwise. Names other than D and X are accepted
     * and ignored.
     */
    protected void parseVariable(final String line) throws ParseException {

        if (!line.contains("=")) {
            throw new ParseException("Invalid statement: " + line);
        }

        String[] parts = line.split("=");

        if (parts[0].trim().equals("D")) {
            clockwise = parts[1].trim().equals("+");
        } else if (parts[0].trim().equals("X")) {
            center = parseCoordinate(parts[1].trim());
            if(center == null) {
                throw new ParseException("Error parsing coordinate: " + parts[1].trim());
            }
        }
    }

    /**
     * Returns null only when the UTF8 charset is unavailable. Any other exception during reading,
     * including number-format and index errors from malformed lines, becomes a ParseException
     * carrying the reader's current line number.
     */
    @Override
    public List<Airspace> parse(InputStream stream) throws ParseException {

        LookaheadLineReader reader;
        try {
            reader = new LookaheadLineReader(
                    new InputStreamReader(stream, "UTF8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        List<Airspace> airspaces = new ArrayList<>();

        try {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();

                // Lines outside AC blocks, including TO and TC blocks, are skipped here.
                if (!line.startsWith("AC ")) {
                    continue;
                }

                String airspaceClass;

                // Resetting here stops a previous block's direction or center from carrying into
                // this one.
                clockwise = true;
                center = null;

                airspaceClass = line.substring(2).trim();

                Airspace workingAirspace;
                workingAirspace = parseAirspace(reader);
                if (workingAirspace != null) {
                    workingAirspace.airspaceClass = airspaceClass;
                    airspaces.add(workingAirspace);
                } else {
                    // A block that yields no geometry is logged and dropped without failing the
                    // whole file.
                    Log.e("SkyNav", "Skipped airspace block at line: " + reader.getLineNumber());
                }
            }
        } catch(Exception e) {
            e.printStackTrace();

            throw new ParseException(String.format(Locale.US, "Error loading OpenAir file at line %d: %s",
                    reader.getLineNumber(), e.getMessage()), e);
        }

        // The reader is closed only after a successful read; on the exception path above it stays
        // open.
        try {
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
            throw new ParseException("An IO error occurred while parsing input", e);
        }

        return airspaces;
    }
}
