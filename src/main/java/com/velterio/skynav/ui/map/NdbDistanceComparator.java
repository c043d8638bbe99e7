/*
 * Sorts navaids for NearestNDBActivity's load task by straight-line distance from one reference
 * Location. That Location is set in the constructor and must not change while a sort runs.
 */
package com.velterio.skynav.ui.map;

import android.location.Location;

import com.velterio.skynav.entities.Waypoint;

import java.util.Comparator;

/**
 * Orders waypoints nearest first from location and returns 0 for equal distances. Each comparison
 * builds two Locations and may compute distances four times.
 */
class NdbDistanceComparator implements Comparator<Waypoint> {
    final NearestNDBActivity.NavaidLoadTask ndbContext;
    final Location location;

    NdbDistanceComparator(NearestNDBActivity.NavaidLoadTask ndbContext, Location location) {
        this.ndbContext = ndbContext;
        this.location = location;
    }

    @Override
    public int compare(Waypoint lhs, Waypoint rhs) {
        Location wpLocationLhs = new Location("");
        // Waypoint coordinates hold latitude in y and longitude in x.
        wpLocationLhs.setLatitude(lhs.getCoordinates().y);
        wpLocationLhs.setLongitude(lhs.getCoordinates().x);

        Location wpLocationRhs = new Location("");
        wpLocationRhs.setLatitude(rhs.getCoordinates().y);
        wpLocationRhs.setLongitude(rhs.getCoordinates().x);

        // distanceTo gives metres as a float. Ties return 0, so a stable sort keeps tied waypoints
        // in their input order.
        return (location.distanceTo(wpLocationLhs) < location.distanceTo(wpLocationRhs)) ? -1 : ((location.distanceTo(wpLocationLhs)
                > location.distanceTo(wpLocationRhs)) ? 1 : 0);
    }
}
