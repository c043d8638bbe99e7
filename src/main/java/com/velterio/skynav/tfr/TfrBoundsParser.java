/*
 * Turns a compact boundary string into a JTS MultiPolygon in Mercator coordinates. The string is a
 * run of shapes. Each shape opens with 'R' for an included area or 'B' for a cut-out, followed by
 * L (point), A (arc) and C (circle) segments. parseBoundsString loops over parseShape, which
 * dispatches each segment to a parser. Each parser appends projected points to a shared list and
 * returns the unread rest of the string. Arcs look ahead with parseFirstCoordinate to find where
 * they end, and cut-outs are subtracted from the included shapes at the end.
 */
package com.velterio.skynav.tfr;

import android.util.Log;

import com.velterio.skynav.MercatorProjection;
import com.velterio.skynav.Utility;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Polygon;

import java.util.ArrayList;
import java.util.List;

public class TfrBoundsParser {

    // Returns the first point of the next line or arc segment, or null when the shape ends here
    private static Coordinate parseFirstCoordinate(GeometryFactory factory, String boundsString) {

        Coordinate first = null;
        ArrayList<Coordinate> coordList = new ArrayList<Coordinate>();

        // An empty remainder or a 'B'/'R' marks the end of the current shape, which makes the
        // calling arc close back to the shape's start. Points are parsed into a throwaway list, so
        // the caller's list is untouched. A following arc recurses through parseArc, and a circle
        // yields null.
        if (boundsString.length() == 0 || boundsString.charAt(0) == 'B' || boundsString.charAt(0) == 'R') {

            return null;
        } else {

            if (isLine(boundsString)) {

                parseLine(coordList,boundsString);
            }
            else
            if (isArc(boundsString)) {

                parseArc(factory, coordList,boundsString);
            }

            if (coordList.size() > 0)
            {
                first = coordList.get(0);
            }
        }

        return first;
    }

    /**
     * Parses 'A', then '+' for the decreasing-angle direction (any other character means
     * increasing), then the centre, then the arc's start point. Each point is a hemisphere letter,
     * a nine-character latitude, a hemisphere letter and a longitude. The arc runs around the
     * centre from the start point to the next segment's first point.
     */
    private static String parseArc(GeometryFactory factory, List<Coordinate> coordList, String boundsString) {

        String boundsRest = boundsString;

        if (boundsRest.length() == 0 || boundsRest.charAt(0) != 'A')
            return boundsRest;

        Coordinate latLon;

        while (boundsRest.length() > 0 && boundsRest.charAt(0) != 'A')
            boundsRest = boundsRest.substring(1);

        boolean counterClockwise = false;

        double yDir = 1;
        double xDir = 1;

        String tempStr = boundsRest.substring(1);

        counterClockwise = (tempStr.charAt(0) == '+');
        tempStr = tempStr.substring(1);

        yDir = tempStr.charAt(0) == 'S' ? -1 : 1;
        tempStr = tempStr.substring(1);

        latLon = new Coordinate();
        // The latitude is always exactly nine characters, e.g. "38.500000". The longitude has no
        // fixed width and runs until the first character that is neither a digit nor a dot.
        latLon.y = Double.parseDouble(tempStr.substring(0,9));
        tempStr = tempStr.substring(9);

        xDir = tempStr.charAt(0) == 'W' ? -1 : 1;
        tempStr = tempStr.substring(1);
        String numStr = "";
        while (tempStr.length() > 0 && isNumberChar(tempStr.charAt(0))) {

            numStr += tempStr.charAt(0);

            tempStr = tempStr.substring(1);
        }

        latLon.x = Double.parseDouble(numStr);
        latLon.y *= yDir;
        latLon.x *= xDir;

        // directions of the second point default to those of the first
        yDir = tempStr.charAt(0) == 'S' ? -1 : yDir;
        tempStr = tempStr.substring(1);

        Coordinate latLon2 = new Coordinate();
        latLon2.y = Double.parseDouble(tempStr.substring(0,9));
        tempStr = tempStr.substring(9);

        xDir = tempStr.charAt(0) == 'W' ? -1 : xDir;
        tempStr = tempStr.substring(1);
        numStr = "";
        while (tempStr.length() > 0 && isNumberChar(tempStr.charAt(0))) {

            numStr += tempStr.charAt(0);

            tempStr = tempStr.substring(1);
        }

        latLon2.x = Double.parseDouble(numStr);
        latLon2.y *= yDir;
        latLon2.x *= xDir;

        // Both points are projected before getArc, so the arc is a circle in Mercator space rather
        // than on the sphere.
        latLon2.y = MercatorProjection.latToY(latLon2.y);
        latLon2.x = MercatorProjection.lonToX(latLon2.x);

        latLon.y = MercatorProjection.latToY(latLon.y);
        latLon.x = MercatorProjection.lonToX(latLon.x);

        Coordinate firstPointInNextPart = parseFirstCoordinate(factory, tempStr);

        // With no following point, the arc closes back to the shape's first point. If the arc is
        // the shape's first segment, it returns to its own start point, and getArc then draws a
        // full circle because the two angles are equal.
        if (firstPointInNextPart == null && coordList.size() > 0) {

            firstPointInNextPart = new Coordinate(coordList.get(0).x, coordList.get(0).y);
        } else
            if (firstPointInNextPart == null && coordList.size() == 0) {

                firstPointInNextPart = new Coordinate(latLon2.x, latLon2.y);
            }

        // Draws 25 points, both ends included. latLon, the first point parsed, is the centre.
        ArrayList<Coordinate> arcLineSegments = (ArrayList<Coordinate>) getArc(counterClockwise, 25, latLon2, firstPointInNextPart, latLon);
        coordList.addAll(arcLineSegments);
        boundsRest = tempStr;

        return boundsRest;
    }

    /**
     * Parses 'L' plus one point and appends it projected. For example, "LN38.500000W077.25L..."
     * adds (-77.25, 38.5) before projection and returns "L...".
     */
    private static String parseLine(List<Coordinate> coordList, String boundsString) {

        String boundsRest = boundsString;

        if (boundsRest.length() == 0 || boundsRest.charAt(0) != 'L')
            return boundsRest;

        while (boundsRest.length() > 0 && boundsRest.charAt(0) != 'L')
            boundsRest = boundsRest.substring(1);

        String tempStr = boundsRest.substring(1);

        double yDir = tempStr.charAt(0) == 'S' ? -1 : 1;
        tempStr = tempStr.substring(1);

        double latitude = Double.parseDouble(tempStr.substring(0,9));
        tempStr = tempStr.substring(9);

        double xDir = tempStr.charAt(0) == 'W' ? -1 : 1;
        tempStr = tempStr.substring(1);
        String numStr = "";
        while (tempStr.length() > 0 && isNumberChar(tempStr.charAt(0))) {

            numStr += tempStr.charAt(0);

            tempStr = tempStr.substring(1);
        }

        double longitude = Double.parseDouble(numStr);
        double tempLat = MercatorProjection.latToY(latitude * yDir);
        double tempLon = MercatorProjection.lonToX(longitude * xDir);
        coordList.add(new Coordinate(tempLon, tempLat));
        boundsRest = tempStr;

        return boundsRest;
    }

    /**
     * A minus sign does not count, because signs come only from the hemisphere letters.
     */
    private static boolean isNumberChar(char c) {

        if (Character.isDigit(c) || c == '.') {

            return true;
        }

        return false;
    }

    private static boolean isArc(String boundsString) {

        if (boundsString.length() > 0 && boundsString.charAt(0) == 'A') {

            return true;
        }

        return false;
    }

    /**
     * Returns the direction from point1 to point2 in degrees from the positive x axis, normalised
     * to [0, 360). For example, dx=0, dy=-1 gives -90, which is returned as 270.
     */
    public static double angleDeg(Coordinate point1, Coordinate point2) {

        double dx = point2.x - point1.x ;
        double dy = point2.y - point1.y;
        double r = Math.atan2(dy, dx) * 180.0 / Math.PI;

        if( r < 0.0 )
            r += 360.0;

        return r;
    }

    /**
     * What parseShape hands back: the ring as a polygon, the unparsed rest (empty, or starting at
     * the next 'B' or 'R'), and whether the shape adds area or is cut out.
     */
    private static class ShapeResult {

        Polygon polygon;
        String rest;
        boolean include;
    }

    private static ShapeResult parseShape(GeometryFactory factory, String boundsString) {

        ArrayList<Coordinate> points = new ArrayList<Coordinate>();
        // A shape with no leading marker counts as included, just like one opened by 'R'.
        boolean include = true;

        if (boundsString.startsWith("B")) {

            boundsString = boundsString.substring(1);
            include = false;
        }
        else
        if (boundsString.startsWith("R")) {

            boundsString = boundsString.substring(1);
        }

        String rest = boundsString;

        // Segments are consumed until the next shape marker. Characters that start no known
        // segment are skipped one at a time, so the loop always advances.
        while (rest.length() > 0 && rest.charAt(0) != 'B' && rest.charAt(0) != 'R') {

            if (isLine(rest)) {

                rest = parseLine(points, rest);
            }
            else
            if (isArc(rest)) {

                rest = parseArc(factory, points, rest);
            }
            else
            if (isCircle(rest)) {

                rest = parseCircle(factory, points, rest);
            }
            else
            {
                rest = rest.substring(1);
            }
        }

        // A JTS ring must end on its start point, so the first point is appended whenever the last
        // one differs.
        if (points.size() > 1) {

            if (points.get(0).x != points.get(points.size() - 1).x || points.get(0).y != points.get(points.size() - 1).y) {

                points.add(new Coordinate(points.get(0).x, points.get(0).y));
            }
        } else {

            Log.e("SkyNav","Polygon size <= 1");
        }

        ShapeResult shapeResult = new ShapeResult();
        shapeResult.polygon = factory.createPolygon(factory.createLinearRing(points.toArray(new Coordinate[] {})), null);
        shapeResult.rest = rest;
        shapeResult.include = include;

        return shapeResult;
    }

    /**
     * Parses 'C', the centre in the same layout as a line point, one separator character and a
     * radius in nautical miles. The ring's start comes from Utility.radialDistance with the
     * centre, 90.0 and the radius. Because the from and to points coincide, getArc sweeps a full
     * 360 degrees around the projected centre.
     */
    private static String parseCircle(GeometryFactory factory, List<Coordinate> coordList, String boundsString) {

        String boundsRest = boundsString;

        if (boundsRest.length() == 0 || boundsRest.charAt(0) != 'C')
            return boundsRest;

        while (boundsRest.length() > 0 && boundsRest.charAt(0) != 'C')
            boundsRest = boundsRest.substring(1);

        String tempStr = boundsRest.substring(1);

        double yDir = tempStr.charAt(0) == 'S' ? -1 : 1;
        tempStr = tempStr.substring(1);

        double latitude = Double.parseDouble(tempStr.substring(0,9));
        tempStr = tempStr.substring(9);

        double xDir = tempStr.charAt(0) == 'W' ? -1 : 1;
        tempStr = tempStr.substring(1);
        String numStr = "";
        while (tempStr.length() > 0 && isNumberChar(tempStr.charAt(0))) {

            numStr += tempStr.charAt(0);
            tempStr = tempStr.substring(1);
        }

        double longitude = Double.parseDouble(numStr);
        latitude *= yDir;
        longitude *= xDir;

        // radius is given with two decimals
        tempStr = tempStr.substring(1);
        // pos lies two characters past the decimal point, so "12.50L..." yields 12.50 and leaves
        // "L...".
        int pos = tempStr.indexOf(".") + 3;
        double radiusNM = Double.parseDouble(tempStr.substring(0,pos));
        boundsRest = tempStr.substring(pos);

        com.velterio.skynav.entities.Coordinate tempPB = Utility.radialDistance(latitude, longitude, 90.0, radiusNM, false);
        tempPB.x = MercatorProjection.lonToX(tempPB.x);
        tempPB.y = MercatorProjection.latToY(tempPB.y);
        double middleLatitude = MercatorProjection.latToY(latitude);
        double middleLongitude = MercatorProjection.lonToX(longitude);
        Coordinate firstPointInNextPart = new Coordinate(tempPB.x, tempPB.y);

        // A radius of 4.99 NM gives 50 points, while 5.00 NM and above gives 150.
        int circleSegments = radiusNM < 5.0 ? 50 : 150;

        ArrayList<Coordinate> arcLineSegments = (ArrayList<Coordinate>) getArc(true, circleSegments, firstPointInNextPart, firstPointInNextPart, new Coordinate(middleLongitude, middleLatitude));
        coordList.addAll(arcLineSegments);

        return boundsRest;
    }

    private static boolean isCircle(String boundsString) {

        if (boundsString.length() > 0 && boundsString.charAt(0) == 'C') {

            return true;
        }

        return false;
    }

    private static boolean isLine(String boundsString) {

        if (boundsString.length() > 0 && boundsString.charAt(0) == 'L') {

            return true;
        }

        return false;
    }

    // Creates pointCount points on the arc around middlePoint from fromPoint to toPoint (clockwise unless counterClockwise)
    public static List<Coordinate> getArc(boolean counterClockwise, int pointCount, Coordinate fromPoint, Coordinate toPoint, Coordinate middlePoint) {

        ArrayList<Coordinate> points = new ArrayList<Coordinate>();

        // The radius comes from fromPoint alone. toPoint only supplies its angle, so it need not
        // lie on the circle.
        double dis = Math.sqrt(Math.pow((middlePoint.x - fromPoint.x), 2) + Math.pow((middlePoint.y - fromPoint.y), 2));

        double fromAngle = angleDeg(middlePoint, fromPoint);

        double toAngle = angleDeg(middlePoint, toPoint);

        double totalAngle = 360;

        if (toAngle != fromAngle) {

            // This is the sweep in degrees. When counterClockwise is false the angle grows from
            // fromAngle, otherwise it shrinks. From 90 to 0 with the flag false: 360 - 90 = 270,
            // stepping 90 up to 360. With the flag true: (360 + 90) % 360 = 90, stepping 90 down
            // to 0.
            totalAngle =  (360.0 - (!counterClockwise ? fromAngle - toAngle : toAngle - fromAngle)) % 360.0;
        }

        // Dividing by pointCount - 1 places the last point exactly at the end angle. This means
        // pointCount must be at least 2.
        double totalAngleDivision = totalAngle / (pointCount - 1);

        for (int i = 0; i < pointCount; i++) {

            double angle = !counterClockwise ? fromAngle + (totalAngleDivision * i) : fromAngle - (totalAngleDivision * i);

            double x = (Math.cos(Math.toRadians(angle)) * dis) + middlePoint.x;
            double y = (Math.sin(Math.toRadians(angle)) * dis) + middlePoint.y;
            points.add(new Coordinate(x, y));
        }

        return points;
    }

    /**
     * Reads shapes until the string is used up and sorts them into included areas and cut-outs. It
     * returns the included shapes minus the cut-outs, e.g. "R...B..." gives a ring with a hole. If
     * the difference is neither a Polygon nor a MultiPolygon, the included shapes are returned
     * without any cut-out.
     */
    public static MultiPolygon parseBoundsString (String boundsString) {

        GeometryFactory factory = new GeometryFactory();

        ArrayList<Polygon> polygons = new ArrayList<Polygon>();
        ArrayList<Polygon> holes = new ArrayList<Polygon>();

        String rest = boundsString;

        while (rest.length() > 0) {

            ShapeResult shapeResult = parseShape(factory, rest);
            rest = shapeResult.rest;

            if (shapeResult.include) {

                polygons.add(shapeResult.polygon);
            }
            else
            {
                holes.add(shapeResult.polygon);
            }
        }

        MultiPolygon base = factory.createMultiPolygon(polygons.toArray(new Polygon[]{}));
        MultiPolygon except = factory.createMultiPolygon(holes.toArray(new Polygon[]{}));

        Geometry result = base.difference(except);

        MultiPolygon multiPolygon;

        if (result instanceof MultiPolygon) {
            multiPolygon = (MultiPolygon) result;
        }
        else
        if (result instanceof Polygon) {
            multiPolygon = factory.createMultiPolygon(new Polygon[] {(Polygon)result});
        }
        else
        {
            Log.e("SkyNav", "Error calculating polygon difference");
            multiPolygon = base;
        }

        return multiPolygon;
    }
}
