/*
 * Handles a pick in the dialog shown for a selected waypoint on the route overlay and edits the
 * application's active route to match. The first entries are fixed actions (two when
 * newWaypointAdded is set, three otherwise), and the entries after them pick a Waypoint from the
 * choice list to replace the selected one. Whatever is picked, the map is redrawn and the route is
 * saved to disk.
 */
package com.velterio.skynav.ui.map.overlays;

import android.content.DialogInterface;
import android.util.Log;

import com.velterio.skynav.Application;
import com.velterio.skynav.data.AirwayData;
import com.velterio.skynav.entities.Coordinate;
import com.velterio.skynav.entities.Route;
import com.velterio.skynav.entities.UserWaypoint;
import com.velterio.skynav.entities.Waypoint;
import com.velterio.skynav.ui.map.AirwayUtility;

import java.util.ArrayList;

class WaypointChoiceClickListener implements DialogInterface.OnClickListener
{
    final RouteOverlay overlay;
    final ArrayList waypeointChoiceItems;
    final ArrayList menuItemChoices;

    WaypointChoiceClickListener(final RouteOverlay overlay, final ArrayList waypeointChoiceItems, final ArrayList menuItemChoices) {
        this.overlay = overlay;
        this.waypeointChoiceItems = waypeointChoiceItems;
        this.menuItemChoices = menuItemChoices;
    }
    
    @Override
    public void onClick(final DialogInterface dialogInterface, final int which) {
        try {
            dialogInterface.dismiss();
        }
        catch (Exception ex2) {
            ex2.printStackTrace();
        }
        // With newWaypointAdded set, indexes 0 and 1 are fixed actions and 2 upward are waypoint
        // choices; without it, 0 to 2 are fixed and 3 upward are choices.
        if ((!overlay.newWaypointAdded || which >= 2) && (overlay.newWaypointAdded || which >= 3)) {
            // Waypoint choices follow the fixed menu entries in the item list
            final Waypoint waypeointChoiceItem = (Waypoint)waypeointChoiceItems.get(which - (menuItemChoices.size() - waypeointChoiceItems.size()));
            if (waypeointChoiceItem != null) {
                final AirwayData airwayData = new AirwayData();
                try {
                    // The choice replaces the selected waypoint directly unless a waypoint comes
                    // before it and AirwayData reports the choice and that earlier waypoint on an
                    // airway, in which case the move dialog takes over.
                    if (Application.getInstance().getActiveRoute().getWaypointBefore(overlay.selectedWaypoint) == null || !airwayData.areWaypointsOnAirway(waypeointChoiceItem, Application.getInstance().getActiveRoute().getWaypointBefore(overlay.selectedWaypoint))) {
                        // Read before the removal, while the selected waypoint can still match the
                        // route's previous waypoint; if it does, the replacement becomes the next
                        // waypoint.
                        final boolean wasPrevious = Application.getInstance().getActiveRoute().getPreviousWaypoint() == overlay.selectedWaypoint;
                        // Inserting before removing keeps the selected waypoint in the route as
                        // the insertion point.
                        Application.getInstance().getActiveRoute().addWaypointAfter(overlay.selectedWaypoint, waypeointChoiceItem);
                        Application.getInstance().getActiveRoute().removeWaypoint(overlay.selectedWaypoint);
                        if (wasPrevious) {
                            Application.getInstance().getActiveRoute().setNextWaypoint(waypeointChoiceItem);
                        }
                        overlay.selectedCoordinate = null;
                        overlay.selectedWaypoint = null;
                        overlay.anchorWaypoint = null;
                    } else {
                        AirwayUtility.showMoveWaypointDialog(overlay.context, overlay.selectedWaypoint, waypeointChoiceItem);
                        overlay.selectedCoordinate = null;
                        overlay.selectedWaypoint = null;
                        overlay.anchorWaypoint = null;
                    }
                }
                catch (Exception ex) {
                    // An exception thrown before the selection fields are reset leaves them set.
                    Log.e("SkyNav", "Error: " + ex.toString());
                }
            }
        } else {
            switch (which) {
                case 0: {
                    final Route activeRoute = Application.getInstance().getActiveRoute();
                    final boolean wasPrevious = Application.getInstance().getActiveRoute().getPreviousWaypoint() == overlay.selectedWaypoint;
                    final UserWaypoint userWaypoint = new UserWaypoint();
                    // A new Coordinate copies x and y, so the user waypoint does not share the
                    // selected waypoint's coordinate object.
                    userWaypoint.setCoordinates(new Coordinate(overlay.selectedWaypoint.getCoordinates().x, overlay.selectedWaypoint.getCoordinates().y));
                    userWaypoint.setName("USERWP");
                    activeRoute.addWaypointAfter(overlay.selectedWaypoint, userWaypoint);
                    activeRoute.removeWaypoint(overlay.selectedWaypoint);
                    if (wasPrevious) {
                        activeRoute.setNextWaypoint(userWaypoint);
                        break;
                    }
                    break;
                }
                case 1: {
                    Application.getInstance().getActiveRoute().removeWaypoint(overlay.selectedWaypoint);
                    break;
                }
                case 2: {
                    // Moves the selected waypoint to selectedCoordinate, puts anchorWaypoint after
                    // it when the waypoint was not newly added, then removes the selected
                    // waypoint, which leaves the anchor in its place.
                    overlay.selectedWaypoint.setCoordinates(overlay.selectedCoordinate);
                    if (!overlay.newWaypointAdded) {
                        Application.getInstance().getActiveRoute().addWaypointAfter(overlay.selectedWaypoint, overlay.anchorWaypoint);
                    }
                    Application.getInstance().getActiveRoute().removeWaypoint(overlay.selectedWaypoint);
                    break;
                }
            }
            overlay.selectedCoordinate = null;
            overlay.selectedWaypoint = null;
            overlay.anchorWaypoint = null;
        }
        // Runs on every path, including a null choice, so the route is written to disk even when
        // nothing changed.
        overlay.mapView.invalidate();
        Application.getInstance().getActiveRoute().saveRouteToDisk();
    }
}
