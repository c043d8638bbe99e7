/*
 * Builds the option list shown after a route waypoint is dragged on the map. It starts from fixed
 * option labels, whose set depends on whether the view is dirty. It then gathers airports, user
 * waypoints, navaids and intersections within a 0.05 radius of the dragged point and sorts them
 * with WaypointNameComparator. After appending a label for each, it posts
 * ShowWaypointOptionsRunnable to the view.
 */
package com.velterio.skynav.ui.map;

import android.util.Log;

import com.velterio.skynav.R;
import com.velterio.skynav.data.AirportData;
import com.velterio.skynav.data.NavaidData;
import com.velterio.skynav.data.UserWaypointData;
import com.velterio.skynav.entities.Airport;
import com.velterio.skynav.entities.Coordinate;
import com.velterio.skynav.entities.Intersection;
import com.velterio.skynav.entities.Navaid;
import com.velterio.skynav.entities.UserWaypoint;
import com.velterio.skynav.entities.Waypoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

class WaypointListBuilder implements Runnable {

    final MapView view;

    WaypointListBuilder(MapView view) {
        this.view = view;
    }

    public void run() {

        ArrayList<Waypoint> waypoints = new ArrayList<Waypoint>();
        ArrayList<String> labels;

        // The dirty flag picks which fixed array heads the list; WaypointOptionsClickListener
        // treats the first two rows as fixed when dirty and three otherwise, so these arrays must
        // keep those lengths.
        if (view.dirty)
            labels = new ArrayList<String>(Arrays.asList(view.getResources().getStringArray(R.array.moveNewWaypointItems)));
        else
            labels = new ArrayList<String>(Arrays.asList(view.getResources().getStringArray(R.array.moveWaypointItems)));

        Coordinate coord = view.draggedWaypoint.getCoordinates();

        // One try covers all four lookups, so a failure in one skips the lookups after it while
        // the waypoints already added are kept.
        try {
            NavaidData navaidData = new NavaidData();
            AirportData airportData = new AirportData();

            waypoints.addAll(airportData.getAirportsWithinRadius(coord.x, coord.y, 0.05));

            UserWaypointData userWaypointData = new UserWaypointData();

            waypoints.addAll(userWaypointData.getUserWaypointsWithinRadius(coord.x, coord.y, 0.05));
            waypoints.addAll(navaidData.getNavaidsWithinRadius(coord.x, coord.y, 0.05));
            waypoints.addAll(navaidData.getIntersectionsWithinRadius(coord.x, coord.y, 0.05));

        } catch (Exception ex) {
            Log.e("SkyNav", "Error (3): " + ex.toString());
        }

        // Sort the list
        Collections.sort(waypoints, new WaypointNameComparator(this));

        // Build the list labels from the data
        for (Waypoint waypoint : waypoints) {
            // Labels follow the sorted waypoint order, so row i after the fixed rows matches
            // waypoint i when every waypoint is one of these four types; a navaid, for instance,
            // shows its name, then its ident and facility type.
            if (waypoint instanceof Airport) {
                labels.add(((Airport) waypoint).getName() + "\n" + ((Airport) waypoint).getShortName() + " - " + ((Airport) waypoint).type);
            } else if (waypoint instanceof UserWaypoint) {
                labels.add(waypoint.getName() + "\nUSER WAYPOINT");
            } else if (waypoint instanceof Navaid) {
                labels.add(((Navaid) waypoint).getName() + "\n" + ((Navaid) waypoint).ident + " - " + ((Navaid) waypoint).facility_type);
            } else if (waypoint instanceof Intersection) {
                labels.add(((Intersection) waypoint).getName() + "\nWAYPOINT");
            }
        }

        // The dialog takes the array, while the list goes along too for the row-to-waypoint
        // arithmetic on click.
        String[] items = new String[labels.size()];
        labels.toArray(items);

        // Posting to the view opens the dialog on the UI thread.
        view.post(new ShowWaypointOptionsRunnable(this, items, waypoints, labels));
    }
}
