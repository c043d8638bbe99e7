/*
 * Holds one waypoint's latitude, longitude, type and ident as plain fields.
 */
package com.velterio.skynav.webservices.aopa;

public class AOPAWaypoint {
	public double lat;
	public double lon;
	public String type;
	public String ident;
}
