package com.velterio.skynav.data.userimport;

import com.velterio.skynav.MercatorProjection;
import com.velterio.skynav.Utility;
import com.vividsolutions.jts.geom.Coordinate;

import java.util.ArrayList;
import java.util.List;

/**
 * Generates points along an arc with a given number of points.
 *
 */
class ArcGenerator {

    /**
     * Degrees counterclockwise from the +x axis, in [0, 360), not a compass bearing; a point
     * straight above the origin gives 90.
     */
    private static double bearing(Coordinate from, Coordinate to) {
        double deltaLng = to.x - from.x;

        double y = to.y - from.y;

        double bearing = Math.atan2(y, deltaLng) * 180.0 / Math.PI;

        // Normalize the angle to the range of zero to 360 degrees
        if(bearing < 0) {
            bearing += 360;
        }

        return bearing;
    }

    /**
     * Generates points representing an arc from a center point, a specified radius and angle extents.
     *
     * @param clockwise Whether the arc should run clockwise
     * @param n Number of points along the arc
     * @param center Center of the arc as a double-precision coordinate
     * @param radius Radius of the arc
     * @param bearingFrom Bearing of the start point in degrees
     * @param bearingTo Bearing of the endpoint in degrees
     * @return List of points along the arc
     */
    static List<Coordinate> arcFromCenter(boolean clockwise, int n, Coordinate center, float radius,
                                          float bearingFrom, float bearingTo) {
        com.velterio.skynav.entities.Coordinate start = Utility.radialDistance(
                center.y, center.x, 360 - bearingFrom, radius, false
        );

        com.velterio.skynav.entities.Coordinate end = Utility.radialDistance(
                center.y, center.x, 360 - bearingTo, radius, false
        );

        return arcPoints(clockwise, n, new Coordinate(start.x, start.y), new Coordinate(end.x, end.y), center);
    }

    static List<Coordinate> arcPoints(boolean clockwise, final int n, final Coordinate start,
                                      final Coordinate end, final Coordinate center) {
        ArrayList<Coordinate> result = new ArrayList<>();

        // Copies keep the caller's geographic coordinates unchanged while their fields are
        // overwritten with Mercator values.
        Coordinate startLoc = new Coordinate(start);
        Coordinate endLoc = new Coordinate(end);
        Coordinate centerLoc = new Coordinate(center);

        // Project these as Mercator
        startLoc.x = MercatorProjection.lonToX(start.x);
        startLoc.y = MercatorProjection.latToY(start.y);

        endLoc.x = MercatorProjection.lonToX(end.x);
        endLoc.y = MercatorProjection.latToY(end.y);

        centerLoc.x = MercatorProjection.lonToX(center.x);
        centerLoc.y = MercatorProjection.latToY(center.y);

        // Radius comes from the start point only; the end contributes just its angle.
        double radius = Math.sqrt(Math.pow(centerLoc.x - startLoc.x, 2) + Math.pow(centerLoc.y - startLoc.y, 2));

        double bearingStart = bearing(centerLoc, startLoc);
        double bearingEnd = bearing(centerLoc, endLoc);

        double spannedDegrees;
        // Passing the same point as start and end is how a full circle is requested.
        if(bearingStart == bearingEnd) {
            spannedDegrees = 360; // Both points are at the same bearing, so interpret this as a full circle
        } else {
            if(clockwise) {
                spannedDegrees = bearingEnd - bearingStart;
            } else {
                spannedDegrees = bearingStart - bearingEnd;
            }

            // Example: clockwise from 90 to 0 gives 0 - 90 = -90, and (360 + 90) % 360 = 90
            // degrees.
            spannedDegrees = (360 - spannedDegrees) % 360;
        }

        // n must be at least 2; both endpoints are included, so n points give n - 1 steps.
        double stepIncrement = spannedDegrees / (n - 1);

        for(int i = 0; i < n; i++) {
            double crosstrackBearing;

            // Counterclockwise adds to the angle and clockwise subtracts, matching the atan2
            // convention of bearing.
            if(!clockwise) {
                crosstrackBearing = bearingStart + (i * stepIncrement);
            } else {
                crosstrackBearing = bearingStart - (i * stepIncrement);
            }

            double xPos = (radius * Math.cos(Math.toRadians(crosstrackBearing))) + centerLoc.x;
            double yPos = (radius * Math.sin(Math.toRadians(crosstrackBearing))) + centerLoc.y;

            Coordinate crosstrackPoint = new Coordinate(MercatorProjection.xToLon(xPos),
                    MercatorProjection.yToLat(yPos));

            result.add(crosstrackPoint);
        }

        return result;
    }
}
