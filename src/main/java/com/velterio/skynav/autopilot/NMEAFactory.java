/*
 * Builds NMEA 0183 sentences from the current fix and the application's active route for
 * AutopilotManager to send. getRMC reports position, time, speed, course and magnetic declination.
 * getRMB and getAPB report steering to the route's next waypoint and return an empty string when
 * there is no active route or next waypoint. Each body is formatted with Locale.US so decimals use
 * a dot, then wrapped with its checksum by buildSentence.
 */
package com.velterio.skynav.autopilot;

import android.location.Location;

import com.velterio.skynav.Application;
import com.velterio.skynav.entities.LocationData;
import com.velterio.skynav.entities.Route;
import com.velterio.skynav.entities.Waypoint;

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class NMEAFactory {

    /**
     * Returns the fractional degrees as minutes, ignoring sign: 47.5 gives 30.0 and -122.25 gives
     * 15.0.
     */
    private static float getMinutesPart(double coordinate) {
        coordinate = Math.abs(coordinate);
        double mins = coordinate - ((int) coordinate);
        return (float) mins * 60;
    }

    /**
     * XORs every character of the body, which excludes the $ and the *; e.g. a body of just A
     * gives 0x41, shown as 41, and a result of 0x5 is padded to 05.
     */
    private static String computeChecksum(String sentence) {
        int result = 0;
        for (int i = 0; i < sentence.length(); i++) {
            result = result ^ sentence.charAt(i);
        }
        String checksum = Integer.toHexString(result).toUpperCase();

        // Left-pad with zeros if necessary
        while (checksum.length() < 2) {
            checksum = "0" + checksum;
        }

        return checksum;
    }

    private static String buildSentence(String content) {
        String checksum = computeChecksum(content);
        // Produces $body*XX followed by CR LF.
        return String.format(Locale.US, "$%s*%s\r\n", content, checksum);
    }

    public static String getAPB(Location currentLocation) {
        String result = "";

        Route activeRoute = Application.getInstance().getActiveRoute();
        if (activeRoute != null && activeRoute.getNextWaypoint() != null)
        {
            Waypoint nextWaypoint = activeRoute.getNextWaypoint();
            Waypoint previousWaypoint = activeRoute.getPreviousWaypoint();
            // Cross-track error goes from metres to nautical miles at 1852 m each; a positive
            // value reports R and zero or negative reports L.
            float crossTrackNM = ((float)activeRoute.getCrosstrackError() / 1852);
            String crossTrackDir = crossTrackNM > 0 ? "R" : "L";
            // bearingTo returns -180 to 180 degrees; adding 360 to negatives maps e.g. -90 to 270,
            // and the int cast truncates 45.8 to 45.
            int desiredBearing = (int)currentLocation.bearingTo(nextWaypoint.getLocation());
            if (desiredBearing < 0)
                desiredBearing += 360;
            // Stays 0 when the route has no previous waypoint.
            int bearingOriginToDest = 0;
            if (previousWaypoint != null)
            {
                bearingOriginToDest = (int)previousWaypoint.bearingTo(nextWaypoint);
                if (bearingOriginToDest < 0)
                    bearingOriginToDest += 360;
            }
            String nextTurn = nextWaypoint.getShortName();
            // Waypoint names are cut to their first 4 characters.
            if (nextTurn.length() > 4)
                nextTurn = nextTurn.substring(0, 4);

            // %04.2f prints 0.5 as 0.50, with the error capped at 9.99, and %03d pads 7 to 007.
            // The same desired bearing fills both of the last two bearing fields.
            String body = String.format(Locale.US, "GPAPB,A,A,%04.2f,%s,N,V,V,%03d,T,%s,%03d,T,%03d,T",
                    Math.min(Math.abs(crossTrackNM), 9.99),
                    crossTrackDir,
                    bearingOriginToDest,
                    nextTurn,
                    desiredBearing,
                    desiredBearing);

            result = buildSentence(body);
        }

        return result;
    }

    public static String getRMB(Location currentLocation) {
        String result = "";

        Route activeRoute = Application.getInstance().getActiveRoute();
        if (activeRoute == null || activeRoute.getNextWaypoint() == null)
            return result;

        Waypoint nextWaypoint = activeRoute.getNextWaypoint();

        // Steer direction
        float crossTrackNM = ((float) activeRoute.getCrosstrackError() / 1852);
        String crossTrackDir = crossTrackNM > 0 ? "R" : "L";

        // Origin WP
        String originWpShortName = "";
        if (activeRoute.getPreviousWaypoint() != null)
            originWpShortName = activeRoute.getPreviousWaypoint().getShortName();
        if (originWpShortName.length() > 4)
            originWpShortName = originWpShortName.substring(0, 4);

        // Dest WP lat/lon
        String destWpShortName = nextWaypoint.getShortName();
        // Latitude is y and longitude is x. Each becomes degrees then decimal minutes, e.g. y =
        // -33.8568 gives 33 and 51.41, so 3351.41 with S.
        int degrees = (int) Math.floor(Math.abs(nextWaypoint.getCoordinates().y));
        String latitude = String.format(Locale.US, "%02d%05.2f", degrees,
                getMinutesPart(nextWaypoint.getCoordinates().y));
        String ns = (nextWaypoint.getCoordinates().y > 0) ? "N" : "S";
        // Longitude takes three degree digits, e.g. 151.2153 gives 15112.92 with E.
        degrees = (int) Math.floor(Math.abs(nextWaypoint.getCoordinates().x));
        String longitude = String.format(Locale.US, "%03d%05.2f", degrees,
                getMinutesPart(nextWaypoint.getCoordinates().x));
        String ew = (nextWaypoint.getCoordinates().x > 0) ? "E" : "W";

        // Range/bearing to next WP
        float rangeToWp = (float)(currentLocation.distanceTo(nextWaypoint.getLocation()) / 1852.0);
        float bearingToWp = (float)currentLocation.bearingTo(nextWaypoint.getLocation());
        if (bearingToWp < 0)
            bearingToWp += 360;

        // Velocity
        float speedKnots = (float) activeRoute.getVelocityMadeGood() * 1.9438444f;

        String body = String.format(Locale.US, "GPRMB,A,%04.2f,%s,%s,%s,%s,%s,%s,%s,%05.1f,%05.1f,%05.1f,V",
                Math.min(Math.abs(crossTrackNM), 9.99),
                crossTrackDir,
                originWpShortName,
                (destWpShortName.length() > 4) ? destWpShortName.substring(0, 4) : destWpShortName,
                latitude, ns, longitude, ew,
                Math.min(rangeToWp, 999.9),
                bearingToWp,
                speedKnots > 0 ? speedKnots : 0);

        result = buildSentence(body);

        return result;
    }

    public static String getRMC(Location location) {
        // The fix time is rendered in UTC, so a fix at 14:05:09 UTC becomes 140509.
        DateTime d = new DateTime(location.getTime(), DateTimeZone.UTC);
        float declination = (new LocationData(location)).getMagneticDeclination();
        // A positive declination reports E and anything else W; the value itself is sent unsigned.
        String magneticDir = (declination > 0) ? "E" : "W";
        int degrees = (int) Math.floor(Math.abs(location.getLatitude()));
        String latitude = String.format(Locale.US, "%02d%05.2f", degrees, getMinutesPart(location.getLatitude()));
        String ns = (location.getLatitude() > 0) ? "N" : "S";
        degrees = (int) Math.floor(Math.abs(location.getLongitude()));
        String longitude = String.format(Locale.US, "%03d%05.2f", degrees, getMinutesPart(location.getLongitude()));
        String ew = (location.getLongitude() > 0) ? "E" : "W";
        float bearing = location.getBearing();
        if (bearing < 0)
            bearing += 360;

        // getSpeed is in metres per second and is converted to knots here, e.g. 5 m/s prints as
        // 009.7 under %05.1f.
        String body = String.format(Locale.US, "GPRMC,%s,A,%s,%s,%s,%s,%05.1f,%05.1f,%s,%05.1f,%s",
                d.toString("HHmmss", Locale.US),
                latitude,
                ns,
                longitude,
                ew,
                location.getSpeed() * 1.9438444f,
                bearing,
                d.toString("ddMMyy", Locale.US),
                Math.abs(declination),
                magneticDir);

        return buildSentence(body);
    }
}
