/*
 * Orders waypoints alphabetically by name, ignoring case, so "kabc" sorts before "KABD"; a null
 * name on either side throws NullPointerException.
 */
package com.velterio.skynav.ui.map.overlays;

import com.velterio.skynav.entities.Waypoint;

import java.util.Comparator;

class WaypointNameComparator implements Comparator<Waypoint>
{
    final RouteOverlay overlay;

    WaypointNameComparator(final RouteOverlay overlay) {
        this.overlay = overlay;
    }
    
    @Override
    public int compare(final Waypoint waypoint, final Waypoint waypoint2) {
        return waypoint.getName().compareToIgnoreCase(waypoint2.getName());
    }
}
