/*
 * Orders waypoints by straight-line distance from one fixed reference location, nearest first, so
 * a sorted list starts with the closest waypoint.
 */
package com.velterio.skynav.ui.waypoints;

import android.location.Location;

import com.velterio.skynav.entities.Waypoint;

import java.util.Comparator;

class LocationDistanceComparator implements Comparator<Waypoint> {
    final Location location;
    final NearestVORFragment.NavaidLoadTask loader;

    LocationDistanceComparator(NearestVORFragment.NavaidLoadTask navaidLoadTask, Location location) {
        loader = navaidLoadTask;
        this.location = location;
    }

    @Override
    public int compare(Waypoint w1, Waypoint w2) {
        // Coordinates keep longitude in x and latitude in y; each comparison builds two throwaway
        // Location objects from them.
        Location l1 = new Location("");
        l1.setLatitude(w1.getCoordinates().y);
        l1.setLongitude(w1.getCoordinates().x);

        Location l2 = new Location("");
        l2.setLatitude(w2.getCoordinates().y);
        l2.setLongitude(w2.getCoordinates().x);

        // Compares the float metre distances instead of subtracting them; equal distances give 0.
        return location.distanceTo(l1) < location.distanceTo(l2) ? -1 :
                location.distanceTo(l1) > location.distanceTo(l2) ? 1 :
                0;
    }
};
