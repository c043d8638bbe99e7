/*
 * Plain data holder for waypoints, altitudes, a departure time and a token, all in public fields.
 */
package com.velterio.skynav.ui.routes;

import java.util.ArrayList;
import java.util.List;

public class OptimizerRequest {
	public List<LatLon> Waypoints = new ArrayList<LatLon>();
	public List<Float> Altitudes = new ArrayList<Float>();
	public String DepartureTime;
	public String Token;
}
