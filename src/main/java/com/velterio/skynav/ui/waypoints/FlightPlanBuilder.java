/*
 * Turns flight plan tokens into waypoints on a background thread and appends each result to the
 * given route in token order. Each token is tried as a latitude/longitude, as an airway between
 * two endpoints, and as a VOR bearing/distance fix. Unless it resolved as an airway, it is also
 * looked up among airports, navaids, intersections and user waypoints. For ambiguous matches the
 * thread posts a selection dialog to the UI thread and waits on the activity's latch until
 * WaypointSelectListener stores the choice in selectedWaypoint and counts down.
 */
package com.velterio.skynav.ui.waypoints;

import android.util.Log;

import com.velterio.skynav.Application;
import com.velterio.skynav.Utility;
import com.velterio.skynav.data.AirportData;
import com.velterio.skynav.data.AirwayData;
import com.velterio.skynav.data.NavaidData;
import com.velterio.skynav.data.UserWaypointData;
import com.velterio.skynav.entities.Coordinate;
import com.velterio.skynav.entities.Navaid;
import com.velterio.skynav.entities.Route;
import com.velterio.skynav.entities.UserWaypoint;
import com.velterio.skynav.entities.Waypoint;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class FlightPlanBuilder implements Runnable
{
    /**
     * Supplies insertAfter, bendsOnly, and the latch and selectedWaypoint shared with the
     * UI-thread dialogs, and runs the posted runnables on the UI thread.
     */
    final QuickPlanActivity activity;
    /**
     * Raw tokens; when insertAfter is -1, the tokens either side of an airway token give its entry
     * and exit points.
     */
    final String[]          tokens;
    /**
     * Receives every resolved waypoint; its last waypoint decides between same-named VORs.
     */
    final Route             route;
    final boolean           reroute;

    FlightPlanBuilder(QuickPlanActivity activity, String[] tokens, Route route, boolean reroute)
    {
        this.activity = activity;
        this.tokens   = tokens;
        this.route    = route;
        this.reroute  = reroute;
    }

    /**
     * Must run off the UI thread: a selection dialog posted with runOnUiThread would otherwise be
     * blocked by the latch wait it is meant to release.
     */
    public void run()
    {
        AirportData     adata = new AirportData();
        NavaidData      ndata = new NavaidData();
        AirwayData      awdata = new AirwayData();
        UserWaypointData uwdata = new UserWaypointData();

        for (int i=0; i < tokens.length; i++)
        {
            // Blank tokens, such as those from doubled spaces, add nothing.
            if (tokens[i].trim().equals(""))
                continue;

            // Collects the matches from all four lookup sources for this token.
            ArrayList       lla = new ArrayList();
            String          currentToken = tokens[i].toUpperCase();
            // A non-null result means the token is a coordinate; it becomes a user waypoint named
            // after the token.
            Coordinate      lpc = Utility.parseLatLon(currentToken);
            Waypoint        w = null;
            boolean         airwayFound = false;

            if (lpc != null)
            {
                w = new UserWaypoint();
                w.setName(currentToken);
                w.setCoordinates(lpc);
                route.addWaypoint(w);
            }
            else if ((currentToken.matches("[JVABGRQT]\\d+")) && ((activity.insertAfter == -1 && i > 0 && i < tokens.length - 1) || (activity.insertAfter >= 0 && activity.insertAfter != Application.getInstance().getActiveRoute().waypoints.size() - 1)))
            {
                // possible airway - check with the database
                String wp1, wp2;
                // Airway tokens are one of the letters JVABGRQT followed by digits, e.g. V23. With
                // insertAfter == -1 the token needs a token on each side (i > 0 and i <
                // tokens.length - 1) to serve as endpoints. Otherwise insertAfter must not be the
                // active route's last index, so that waypoint insertAfter + 1 exists as the exit
                // point.
                if (activity.insertAfter == -1)
                {
                    wp1 = tokens[i-1].toUpperCase();
                    wp2 = tokens[i+1].toUpperCase();
                }
                else
                {
                    // In insert mode the endpoints are the active route's waypoints on either side
                    // of the insertion point, not the neighbouring tokens.
                    wp1 = Application.getInstance().getActiveRoute().waypoints.get(activity.insertAfter).getShortName().toUpperCase();
                    wp2 = Application.getInstance().getActiveRoute().waypoints.get(activity.insertAfter + 1).getShortName().toUpperCase();
                }

                try
                {
                    // A non-negative id means the airway passes through wp1; otherwise airwayFound
                    // stays false and the token goes on to the identifier lookups below.
                    if (awdata.getAirwayIdFromIdentAndWaypoint(currentToken, wp1) >= 0)
                    {
                        airwayFound = true;
                        // Every returned point is appended in list order, with the activity's
                        // bendsOnly flag passed through.
                        List<Waypoint> airwayPoints = awdata.getAirwayPoints(currentToken, wp1, wp2, activity.bendsOnly);
                        for (Waypoint wpt : airwayPoints)
                            route.addWaypoint(wpt);
                    }
                } catch (Exception e) {
                    // Only logged; if the failure came after airwayFound was set, the token is not
                    // retried as a plain identifier.
                    Log.e("SkyNav", "Error converting airway to its waypoints: " + e.toString());
                }
            }
            else if (currentToken.matches("^([a-zA-Z]{2,3})([0-9]{3})([0-9]{3})$"))
            {
                // VOR bearing/distance format
                Pattern p = Pattern.compile("^([a-zA-Z]{2,3})([0-9]{3})([0-9]{3})$");
                // Matches 2-3 letters and then six digits, e.g. ABC090015, which splits into ident
                // ABC, bearing 090 and distance 015.
                Matcher m = p.matcher(currentToken);
                if (m.find())
                {
                    String vor = m.group(1);
                    String brg = m.group(2);
                    String dist = m.group(3);

                    try
                    {
                        List rvor = ndata.lookupNavaids(vor);
                        // parseInt drops leading zeros, so 090 gives 90 and 015 gives 15.
                        int vorb = Integer.parseInt(brg);
                        int vord = Integer.parseInt(dist);
                        Navaid nvor = null;
                        if (rvor != null && rvor.size() > 0)
                        {
                            nvor = (Navaid)rvor.get(0);

                            if (rvor.size() > 1)
                            {
                                // If the route already has waypoints, the same-named navaid
                                // nearest to its last waypoint is chosen without asking the user.
                                if (route.getWaypointCount() > 0)
                                {
                                    nvor = (Navaid)rvor.get(0);

                                    Waypoint wpt = route.waypoints.get(route.waypoints.size() - 1);
                                    float minDist = Float.MAX_VALUE;

                                    // minDist starts at Float.MAX_VALUE, so the first finite
                                    // distance is taken. A later navaid replaces it only if
                                    // strictly closer, so ties keep the earlier one.
                                    for (Object o : rvor)
                                    {
                                        Navaid n = (Navaid)o;
                                        if (n.distanceFrom(wpt) < minDist)
                                        {
                                            nvor = n;
                                            minDist = n.distanceFrom(wpt);
                                        }
                                    }

                                }
                                else
                                {
                                    // show a dialog to choose which navaid
                                    activity.latch = new CountDownLatch(1);
                                    // With nothing to compare against, the user picks. A fresh
                                    // latch with count 1 is set before posting, so that the
                                    // selection's countDown releases exactly this wait.
                                    activity.runOnUiThread(new DismissAndUpdateRunnable(this, currentToken, rvor));
                                    try {
                                        activity.latch.await();
                                    } catch (InterruptedException e) {
                                        // Interruption abandons the build, skipping the remaining
                                        // tokens and the final DismissAndRefreshRunnable.
                                        return;
                                    }
                                    // The selection is cleared after it is read, so a later prompt
                                    // cannot pick up a stale value.
                                    nvor = (Navaid)activity.selectedWaypoint;
                                    activity.selectedWaypoint = null;
                                }
                            }

                            // Projects the fix from the navaid (y is latitude, x is longitude) by
                            // the given distance, passing the bearing as 360 - vorb, so 090 is
                            // passed as 270.
                            Coordinate ix = Utility.radialDistance(nvor.getCoordinates().y, nvor.getCoordinates().x, 360 - vorb, vord, true);
                            w = new UserWaypoint();
                            w.setName(currentToken);
                            w.setCoordinates(ix);
                            route.addWaypoint(w);
                        }
                    }
                    catch (Exception ex)
                    {
                        // Any failure here, including an empty lookup result that throws, is only
                        // logged.
                        Log.e("SkyNav", ex.toString());
                    }
                }
            }

            // Every token not expanded as an airway is also searched as an identifier, including
            // coordinates and VOR fixes already added above. Each source is queried separately, so
            // one failing search does not stop the others.
            if (!airwayFound) {
                try {
                    lla.addAll(adata.lookupAirports(currentToken));
                } catch (Exception e) {
                    Log.e("SkyNav", "Error searching airports: " + e.toString());
                }
                try {
                    lla.addAll(ndata.lookupNavaids(currentToken));
                } catch (Exception e) {
                    Log.e("SkyNav", "Error searching navaids: " + e.toString());
                }
                try {
                    lla.addAll(ndata.lookupIntersections(currentToken));
                } catch (Exception e) {
                    Log.e("SkyNav", "Error searching intersections: " + e.toString());
                }
                try {
                    lla.addAll(uwdata.lookupUserWaypoints(currentToken));
                } catch (Exception e) {
                    Log.e("SkyNav", "Error searching user waypoints: " + e.toString());
                }

                // One match is used directly, several prompt the user, and none adds nothing.
                if (lla.size() == 1)
                    w = (Waypoint) lla.get(0);
                else if (lla.size() > 1) {
                    // let the user pick among several matches
                    activity.latch = new CountDownLatch(1);
                    // Same handshake as the VOR choice: the new latch must exist before the UI
                    // runnable can count it down.
                    activity.runOnUiThread(new DismissAndUpdateListRunnable(this, currentToken, lla));
                    try {
                        activity.latch.await();
                    } catch (InterruptedException e) {
                        return;
                    }
                    w = activity.selectedWaypoint;
                    activity.selectedWaypoint = null;
                }
                else
                    w = null;

                if (w != null)
                    route.addWaypoint(w);
            }
        }

        // Reached only after every token is processed; an interrupted wait returns before this
        // point.
        activity.runOnUiThread(new DismissAndRefreshRunnable(this));
    }
}
