/*
 * Orders intersection waypoints by straight-line distance from one fixed reference Location,
 * nearest first. For each comparison it builds two temporary Locations from getCoordinates(), with
 * y as latitude and x as longitude, and compares their distanceTo results.
 */
package com.velterio.skynav.ui.waypoints;

import android.location.Location;

import com.velterio.skynav.entities.Waypoint;

import java.util.Comparator;

class IntersectionDistanceComparator implements Comparator<Waypoint> {

    final Location location;
    final NearestIntersectionFragment.IntersectionLoadTask task;

    IntersectionDistanceComparator(final NearestIntersectionFragment.IntersectionLoadTask task, final Location location) { this.task = task; this.location = location; }

    @Override
    public int compare(final Waypoint intersection, final Waypoint intersection1) {
        Location intLoc = new Location("");
        intLoc.setLatitude(intersection.getCoordinates().y);
        intLoc.setLongitude(intersection.getCoordinates().x);
        Location int1Loc = new Location("");
        int1Loc.setLatitude(intersection1.getCoordinates().y);
        int1Loc.setLongitude(intersection1.getCoordinates().x);
        // Distances are recomputed for each test. For example, 300 m against 450 m returns -1, so
        // the nearer intersection sorts first; equal distances return 0.
        return location.distanceTo(intLoc) < location.distanceTo(int1Loc) ? -1 : location.distanceTo(intLoc) > location.distanceTo(int1Loc) ? 1 : 0;
    }
}
