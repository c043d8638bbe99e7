/*
 * Orders waypoints nearest first by Location.distanceTo from one fixed location, for sorting
 * nearby VOR results.
 */
package com.velterio.skynav.ui.map;

import android.location.Location;

import com.velterio.skynav.entities.Waypoint;

import java.util.Comparator;

class VorDistanceComparator implements Comparator<Waypoint> {
    final NearestVORActivity.NavaidLoadTask task;
    final Location location;
    VorDistanceComparator(NearestVORActivity.NavaidLoadTask task, Location location) {
        this.task = task;
        this.location = location;
    }
    public int compare(Waypoint item1, Waypoint item2) {
        // Coordinates hold longitude in x and latitude in y, so y is used for setLatitude.
        Location loc1 = new Location("");
        loc1.setLatitude(item1.getCoordinates().y);
        loc1.setLongitude(item1.getCoordinates().x);
        Location loc2 = new Location("");
        loc2.setLatitude(item2.getCoordinates().y);
        loc2.setLongitude(item2.getCoordinates().x);
        // Returns -1, 1 or 0 by comparing the two distances; for example, 1200 m against 3400 m
        // gives -1, and equal distances give 0.
        return (location.distanceTo(loc1) < location.distanceTo(loc2)) ? -1 : (location.distanceTo(loc1) > location.distanceTo(loc2)) ? 1 : 0;
    }
}
