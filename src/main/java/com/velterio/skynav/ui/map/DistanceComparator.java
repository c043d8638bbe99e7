/*
 * Orders flight service stations by distance from a fixed origin, nearest first, for use by the
 * nearest-FSS load task.
 */
package com.velterio.skynav.ui.map;

import android.location.Location;

import com.velterio.skynav.entities.FlightServiceStation;

import java.util.Comparator;

class DistanceComparator implements Comparator<FlightServiceStation> {

    final NearestFSSActivity.FssLoadTask parent;

    /**
     * Origin point
     */
    final Location origin;

    DistanceComparator(NearestFSSActivity.FssLoadTask parent, Location origin) {
        this.parent = parent;
        this.origin = origin;
    }
    
    @Override
    public int compare(FlightServiceStation a, FlightServiceStation b) {
        // Coordinates are stored with y as latitude and x as longitude.
        Location locA = new Location("");
        locA.setLatitude(a.coords.y);
        locA.setLongitude(a.coords.x);

        Location locB = new Location("");
        locB.setLatitude(b.coords.y);
        locB.setLongitude(b.coords.x);

        // For example, stations 5 km and 12 km away give -1, so the nearer one sorts first.
        int result = origin.distanceTo(locA) < origin.distanceTo(locB) ? -1 :
                origin.distanceTo(locA) > origin.distanceTo(locB) ? 1 : 0;
        return result;
    }
}
