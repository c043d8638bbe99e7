/*
 * Orders waypoints by straight-line distance from a fixed location, nearest first. It is built
 * with an IntersectionLoadTask, but compare uses only the location.
 */
package com.velterio.skynav.ui.map;

import android.location.Location;

import com.velterio.skynav.entities.Waypoint;

import java.util.Comparator;

class WaypointDistanceComparator implements Comparator<Waypoint> {

    final Location location;
    final NearestINTActivity.IntersectionLoadTask task;

    WaypointDistanceComparator(NearestINTActivity.IntersectionLoadTask task, Location location) {
        this.task = task;
        this.location = location;
    }

    @Override

    public int compare(Waypoint arg0, Waypoint arg1) {
        // Coordinates store longitude in x and latitude in y. The Location objects only carry the
        // points for distanceTo.
        Location airportLoc0 = new Location("");
        airportLoc0.setLatitude(arg0.getCoordinates().y);
        airportLoc0.setLongitude(arg0.getCoordinates().x);

        Location airportLoc1 = new Location("");
        airportLoc1.setLatitude(arg1.getCoordinates().y);
        airportLoc1.setLongitude(arg1.getCoordinates().x);

        // Distances are recomputed for the second test. Equal distances return 0, so a stable sort
        // keeps tied waypoints in their input order.
        if (location.distanceTo(airportLoc0) < location.distanceTo(airportLoc1))
            return -1;
        else if (location.distanceTo(airportLoc0) > location.distanceTo(airportLoc1))
            return 1;
        else
            return 0;

    }

}
