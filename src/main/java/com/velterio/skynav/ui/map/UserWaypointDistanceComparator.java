/*
 * Orders user waypoints for NearestUserWPActivity's load task by distance from the location given
 * at construction. compare reads only that location, not the task.
 */
package com.velterio.skynav.ui.map;

import android.location.Location;

import com.velterio.skynav.entities.Waypoint;

import java.util.Comparator;

/**
 * Orders waypoints nearest first from the given location, using Location.distanceTo.
 */
class UserWaypointDistanceComparator implements Comparator<Waypoint>
{
    final NearestUserWPActivity.UserWaypointLoadTask task;
    /**
     * This is the reference point. If it changes during a sort, the comparisons disagree and the
     * sort can fail.
     */
    final Location location;

    UserWaypointDistanceComparator(NearestUserWPActivity.UserWaypointLoadTask _task, Location _location)
    {
        task = _task;
        location = _location;
    }

    @Override
    public int compare(Waypoint arg0, Waypoint arg1)
    {
        Location loc0 = new Location("");
        // Latitude comes from y and longitude from x; swapping them would measure distances to the
        // wrong points.
        loc0.setLatitude(arg0.getCoordinates().y);
        loc0.setLongitude(arg0.getCoordinates().x);

        Location loc1 = new Location("");
        loc1.setLatitude(arg1.getCoordinates().y);
        loc1.setLongitude(arg1.getCoordinates().x);

        // Equal distances compare as 0. Both distances are recomputed on every call and
        // comparison.
        return (location.distanceTo(loc0) < location.distanceTo(loc1) ? -1 :
            (location.distanceTo(loc0) > location.distanceTo(loc1) ? 1 : 0));
    }
};
