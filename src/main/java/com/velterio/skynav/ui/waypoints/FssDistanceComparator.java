/*
 * Orders flight service stations by straight-line distance from one fixed reference Location,
 * nearest first. For each comparison it builds two temporary Locations from the stations' coords,
 * with y as latitude and x as longitude, and compares their distanceTo results.
 */
package com.velterio.skynav.ui.waypoints;

import android.location.Location;

import com.velterio.skynav.entities.FlightServiceStation;

import java.util.Comparator;

class FssDistanceComparator implements Comparator<FlightServiceStation> {

    final Location location;
    final NearestFssFragment.FssLoadTask task;

    FssDistanceComparator(final NearestFssFragment.FssLoadTask task, final Location location) { this.task = task; this.location = location; }

    @Override
    public int compare(final FlightServiceStation FlightServiceStation, final FlightServiceStation FlightServiceStation1) {
        Location fssLoc = new Location("");
        fssLoc.setLatitude(FlightServiceStation.coords.y);
        fssLoc.setLongitude(FlightServiceStation.coords.x);
        Location fss1Loc = new Location("");
        fss1Loc.setLatitude(FlightServiceStation1.coords.y);
        fss1Loc.setLongitude(FlightServiceStation1.coords.x);
        // Distances are recomputed for each test. For example, 1200 m against 800 m returns 1, so
        // the farther station sorts after; equal distances return 0.
        return location.distanceTo(fssLoc) < location.distanceTo(fss1Loc) ? -1 : location.distanceTo(fssLoc) > location.distanceTo(fss1Loc) ? 1 : 0;
    }
}
