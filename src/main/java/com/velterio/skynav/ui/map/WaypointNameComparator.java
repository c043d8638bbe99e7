/*
 * Sorts waypoints by name ignoring case, so "kabc" and "KABC" compare equal; a null name on either
 * side throws NullPointerException.
 */
package com.velterio.skynav.ui.map;

import com.velterio.skynav.entities.Waypoint;

import java.util.Comparator;

class WaypointNameComparator implements Comparator<Waypoint> {
    final WaypointListBuilder host;
    WaypointNameComparator(WaypointListBuilder host) { this.host = host; }
    public int compare(Waypoint item1, Waypoint item2) {
        return item1.getName().compareToIgnoreCase(item2.getName());
    }
}
