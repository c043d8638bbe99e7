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

/**
 * A runnable implementation that resolves a list of route element names
 * into waypoints and adds them to a route.
 */
class QuickPlanRunnable implements Runnable
{
	/**
	 * Construct a new instance of <b>QuickPlanRunnable</b>
	 * 
	 * @param dlg The dialog fragment that will be updated with current information
	 * @param names The pre-split array of route elements
	 * @param route The route to which the new navigation points will be added
	 */
	QuickPlanRunnable(QuickPlanDialogFragment dlg, String[] names, Route route, boolean clearExisting)
	{
		this.names = names;
		this.route = route;
		this.flag = clearExisting;
		fragment = dlg;
	}
	
	/** The fragment managing the quick plan UI */
	final QuickPlanDialogFragment fragment;
	
	/** The names of the waypoints to be included in the quick plan */
	final String[] names;
	
	/** The destination route that will contain the completed flight plan */
	final Route route;
	
	final boolean flag;

	/**
	 * Parse the waypoint names supplied and add each to the current route
	 */
	public void run()
	{
		// The lookup helpers are created once per run and reused for every element.
		AirportData ad = new AirportData();
		NavaidData nd = new NavaidData();
		AirwayData aw = new AirwayData();
		UserWaypointData uwd = new UserWaypointData();
		
		// Elements are resolved in input order, so waypoints are appended in the order they were
		// typed. Blank elements are skipped.
		for(int i = 0; i < names.length; i++)
		{
			boolean found = false;
			if(names[i].trim().equals(""))
				continue;
			else
			{
				ArrayList<Waypoint> points = new ArrayList<Waypoint>();
				Waypoint point;
				String name = names[i].toUpperCase();
				
				//Check if it is a lat/lon coordinate
				Coordinate coord = Utility.parseLatLon(name);
				if(coord != null)
				{
					point = new UserWaypoint();
					point.setName(name);
					point.setCoordinates((Coordinate)coord);
					route.addWaypoint(point);
				}
				else if(name.matches("[JVABGRQT]\\d+")
						&& ((fragment.insertAfter == -1 && i > 0 && i < names.length - 1)
						|| (fragment.insertAfter >= 0 && fragment.insertAfter != Application.getInstance().getActiveRoute().waypoints.size() - 1)))
				{
					// Reaching here means the name looks like an airway ident and has a point on
					// each side. For a new plan, the element is neither first nor last. When
					// inserting, insertAfter is not the route's last waypoint, so insertAfter + 1
					// exists.
					String navpoint1 = "";
					String navpoint2 = "";
					
					if(fragment.insertAfter == -1)
					{
						// The endpoints are the neighbouring elements. For "ABC V16 DEF", V16 runs
						// from ABC to DEF.
						navpoint1 = names[i-1].toUpperCase();
						navpoint2 = names[i+1];
					}
					else
					{
						// When inserting, the endpoints are the route waypoints on either side of
						// the insertion point.
						navpoint1 = Application.getInstance().getActiveRoute().waypoints.get(fragment.insertAfter).getShortName().toUpperCase();
						navpoint2 = Application.getInstance().getActiveRoute().waypoints.get(fragment.insertAfter + 1).getShortName();
					}
					navpoint2 = navpoint2.toUpperCase();
					
					try
					{
						//Try to find the reference points
						if(aw.getAirwayIdFromIdentAndWaypoint(name, navpoint1) >= 0)
						{
							found = true;
							for(Waypoint w : aw.getAirwayPoints(name, navpoint1, navpoint2, fragment.bendsOnly))
							{
								route.addWaypoint(w);
							}
						}
					}
					catch(Exception e)
					{
						Log.e("SkyNav", "Error converting airway to its waypoints: " + e.toString());
					}
				}
				else
				{
					// Check if it looks like a radial/distance search
					if(name.matches("^([a-zA-Z]{2,3})([0-9]{3})([0-9]{3})$"))
					{
						// Matches a 2-3 letter ident, a three-digit radial and a three-digit
						// distance. "ABC090015" gives radial 90 and distance 15.
						Pattern pat = Pattern.compile("^([a-zA-Z]{2,3})([0-9]{3})([0-9]{3})$");
						Matcher match = pat.matcher(name);
						
						if(match.find())
						{
							String navaidId = match.group(1);
							String rad = match.group(2);
							String dis = match.group(3);

							try
							{
								List<Navaid> ndbs = nd.lookupNavaids(navaidId);
								int radial = Integer.parseInt(rad);
								int distance = Integer.parseInt(dis);
								if(ndbs != null && ndbs.size() > 0)
								{
									Waypoint ndb = ndbs.get(0);
									
									// When several navaids share the ident, the one nearest the
									// route's last waypoint wins. With an empty route, the user
									// picks.
									if(ndbs.size() > 1)
									{
										if(route.getWaypointCount() > 0)
										{
											ndb = ndbs.get(0);
											Waypoint w = route.waypoints.get(route.waypoints.size() -1);
											float dist = Float.MAX_VALUE;
											for(Waypoint n : ndbs)
											{
												if(n.distanceFrom(w) < dist)
												{
													dist = n.distanceFrom(w);
													ndb = n;
												}
											}
										}
										else
										{
											//Show user menu with a list of possible NDBs that they can choose from
											fragment.latch = new CountDownLatch(1);
											// This worker thread blocks until the choice dialog
											// counts the latch down. An interrupt abandons the
											// whole parse, and completion is never posted.
											fragment.getActivity().runOnUiThread(new ShowSelectWaypointListRunnable(this, name, ndbs));
											try
											{
												fragment.latch.await();
											}
											catch (InterruptedException e)
											{
												return;
											}
											
											ndb = (Navaid)fragment.selectedWaypoint;
											fragment.selectedWaypoint = null;
										}
									}

									// The bearing passed is 360 minus the radial, so radial 090
									// gives 270.
									Coordinate pnt = Utility.radialDistance(ndb.getCoordinates().y, ndb.getCoordinates().x, 360 - radial, distance, true);
									Waypoint w = new UserWaypoint();
									w.setName(name);
									w.setCoordinates(pnt);
									route.addWaypoint(w);
								}
							}
							catch(Exception e)
							{
								Log.e("SkyNav", e.toString());
							}
						}
					}
				}
				
				// Every element not resolved as an airway reaches this name search. Each source is
				// tried separately, so one failing still lets the others add matches.
				if(!found)
				{
					//Search airports
					try
					{
						points.addAll(ad.lookupAirports(name));
					}
					catch (Exception e)
					{
						Log.e("SkyNav", "Error searching airports: " + e.toString());
					}
			
					//Search NDBs
					try
					{
						points.addAll(nd.lookupNavaids(name));
					}
					catch(Exception e)
					{
						Log.e("SkyNav", "Error searching navaids: " + e.toString());
					}
					
					//Search Intersections
					try
					{
						points.addAll(nd.lookupIntersections(name));
					}
					catch(Exception e)
					{
						Log.e("SkyNav", "Error searching intersections: " + e.toString());
					}
					
					//Search User Waypoints
					try
					{
						points.addAll(uwd.lookupUserWaypoints(name));
					}
					catch(Exception e)
					{
						Log.e("SkyNav", "Error searching user waypoints: " + e.toString());
					}
					
					point = null;
					// No match adds nothing. One match is added directly, and several ask the
					// user.
					if(points.size() == 1)
						point = points.get(0);
					else if(points.size() > 1)
					{
						//Show user menu with a list of possible points that they can choose from
						fragment.latch = new CountDownLatch(1);
						fragment.getActivity().runOnUiThread(new ShowSelectWaypointArrayRunnable(this, name, points));
						try
						{
							fragment.latch.await();
						}
						catch (InterruptedException e)
						{
							return;
						}
						
						point = (Waypoint)fragment.selectedWaypoint;
						fragment.selectedWaypoint = null;
					}
					
					if(point != null)
						route.addWaypoint(point);
				}
			}
		}
		// Posted after all elements, even if some were unresolved.
		fragment.getActivity().runOnUiThread(new ParseCompletedRunnable(this));
	}
}
