/*
 * Holds a route's id and name with its departure and destination.
 */
package com.velterio.skynav.webservices.aopa;

public class AOPARouteSummary {
	public int id;
	public String name;
	public String departure;
	public String destination;
}
