/*
 * Holds one route's waypoints, full route string, flight rules, id and name.
 */
package com.velterio.skynav.webservices.aopa;

import java.util.List;

public class AOPARouteDetails {
	public List<AOPAWaypoint> waypoints;
	public String full_route_string;
	public String flight_rules;
	public int id;
	public String name;
}
