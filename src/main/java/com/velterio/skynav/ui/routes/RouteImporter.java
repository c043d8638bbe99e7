/*
 * Turns routes from a GPX stream or from an AOPA route description into Route objects. Both paths
 * first collect PendingWaypoints holding raw coordinates, a name and an optional type. buildRoute
 * then resolves each one against the navaid, intersection and airport searches, keeping the
 * nearest result if it lies within 1000 meters and otherwise creating a user waypoint at the raw
 * coordinates. GPX parsing walks an XmlPullParser through the gpx, rte and rtept elements and
 * skips any other element along with its children; GPX points carry no type, so all three searches
 * are tried for them.
 */
package com.velterio.skynav.ui.routes;

import android.location.Location;
import android.util.Xml;

import com.velterio.skynav.data.AirportData;
import com.velterio.skynav.data.NavaidData;
import com.velterio.skynav.entities.Coordinate;
import com.velterio.skynav.entities.Route;
import com.velterio.skynav.entities.UserWaypoint;
import com.velterio.skynav.entities.Waypoint;
import com.velterio.skynav.webservices.aopa.AOPARouteDetails;
import com.velterio.skynav.webservices.aopa.AOPAWaypoint;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RouteImporter {
	
	private enum WaypointType { AIRPORT, NAVAID, INTERSECTION, USER }
	
	public class ImportException extends Exception {
		public ImportException(String message) {
			super(message);
		}
		
		public ImportException(String message, Throwable inner) {
			super(message, inner);
		}
	}
	
	/**
	 * Represents an unresolved waypoint from a GPX or external system source.
	 */
	private static class PendingWaypoint {
		double latitude;
		double longitude;
		String name;
		/**
		 * Null for GPX points, which means every database search is tried.
		 */
		WaypointType type;
		
		PendingWaypoint(double latitude, double longitude, String name, WaypointType type) {
			this.latitude = latitude;
			this.longitude = longitude;
			this.name = name;
			this.type = type;
		}
	}
	
	private Route buildRoute(List<PendingWaypoint> pendingWaypoints) throws ImportException {
		Route route = new Route();

		NavaidData navaidData = new NavaidData();
		AirportData airportData = new AirportData();
		
		try {
			for (PendingWaypoint pending : pendingWaypoints) {
				Waypoint match = null;
				
				// Get the nearest matching global waypoint
				if (pending.type == null || pending.type != WaypointType.USER) {
					List<Waypoint> potentialMatches = new ArrayList<Waypoint>();
					
					// With a null type, candidates from all three searches go into one list, so
					// the nearest among them wins regardless of category.
					if (pending.type == null || pending.type == WaypointType.NAVAID) {
						potentialMatches.addAll(navaidData.searchNavaids(pending.name));
					}
					
					if (pending.type == null || pending.type == WaypointType.INTERSECTION) {
						potentialMatches.addAll(navaidData.searchIntersections(pending.name));
					}
					
					if (pending.type == null || pending.type == WaypointType.AIRPORT) {
						potentialMatches.addAll(airportData.searchAirports(pending.name));
					}
					
					match = findNearestWaypoint(pending.latitude, pending.longitude, potentialMatches);
				}
				
				// A match is kept only when it is under 1000 meters from the given coordinate;
				// otherwise a user waypoint with the same name is created, and its Coordinate
				// takes longitude first, then latitude.
				if (pending.type != WaypointType.USER && match != null &&
						isNear(pending.latitude, pending.longitude, match)) {
					// Found a match, use it
				} else {
					// No match found, create a user waypoint
					match = new UserWaypoint();
					((UserWaypoint)match).setCoordinates(new Coordinate(pending.longitude, pending.latitude));
					match.setName(pending.name);
				}
				
				if (match != null) {
					route.addWaypoint(match);
				} else {
					throw new NullPointerException("The selected waypoint is null");
				}
			}
		} catch (Exception ex) {
			// Any failure, including a search that throws, abandons the whole route and is
			// rethrown wrapped in an ImportException.
			ex.printStackTrace();
			throw new ImportException("An error occurred while parsing a waypoint", ex);
		}
		
		return route;
	}
	
	/**
	 * Test whether the GPX coordinate is within the tolerance of the database coordinate.
	 */
	private boolean isNear(double gpxLat, double gpxLong, Waypoint resolved) {
		boolean isMatch;
		
		Location l1 = new Location("");
		l1.setLatitude(gpxLat);
		l1.setLongitude(gpxLong);
		
		// The tolerance is 1000 meters, since distanceFrom results are treated as meters.
		isMatch = resolved.distanceFrom(l1) < 1000;
		
		return isMatch;
	}
	
	/**
	 * Gets the nearest waypoint to the specified coordinate.
	 */
	private Waypoint findNearestWaypoint(double latitude, double longitude, List<? extends Waypoint> waypoints) {
		// A null or empty candidate list yields null, which buildRoute turns into a user waypoint.
		if (waypoints == null || waypoints.size() == 0) return null;
		
		Location tmp = new Location("");
		tmp.setLatitude(latitude);
		tmp.setLongitude(longitude);
		
		Waypoint nearest = waypoints.get(0);
		// Starting at Float.MAX_VALUE lets the first candidate with a finite distance replace the
		// initial pick; because the comparison is strict, a tie keeps the earlier candidate.
		float leastDistance = Float.MAX_VALUE;
		for (Waypoint waypoint : waypoints) {
			float distance = waypoint.distanceFrom(tmp);
			if (distance < leastDistance) {
				nearest = waypoint;
				leastDistance = distance;
			}
		}
		
		return nearest;
	}
	
	private WaypointType parseWaypointType(String type) {
		WaypointType waypointType;
		// Lowercasing with Locale.US makes matching case-insensitive on any device locale, so
		// "VOR" and "vor" both map to NAVAID.
		type = type.toLowerCase(Locale.US);
		
		if (type.equals("airport")) {
			waypointType = WaypointType.AIRPORT;
		} else if (type.equals("vor") || type.equals("ndb")) {
			waypointType = WaypointType.NAVAID;
		} else if (type.equals("fix")) {
			waypointType = WaypointType.INTERSECTION;
		} else if (type.equals("user")) {
			waypointType = WaypointType.USER;
		} else {
			// importAopa wraps this exception in an ImportException, so a single unknown type
			// fails the whole import.
			throw new IllegalArgumentException("Unknown waypoint type: " + type);
		}
		
		return waypointType;
	}
	
	private PendingWaypoint parseRoutePoint(XmlPullParser parser) throws IOException, XmlPullParserException {
		// Must be called with the parser on an rtept start tag; the method returns with the parser
		// on the matching end tag.
		parser.require(XmlPullParser.START_TAG, null, "rtept");
		// A missing or non-numeric lat or lon is reported as an XmlPullParserException at the return below.
		String attrLat = parser.getAttributeValue(null, "lat");
		String attrLon = parser.getAttributeValue(null, "lon");
		
		String name = "";
		
		// Child elements other than name are skipped together with their whole subtree, and text
		// between children is ignored.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			
			String tagName = parser.getName();
			if (tagName.equals("name")) {
				parser.require(XmlPullParser.START_TAG, null, "name");
				name = this.readText(parser);
				parser.require(XmlPullParser.END_TAG, null, "name");
			} else {
				skipElement(parser);
			}
		}
		
		// An empty or absent name, including <name/>, becomes "Untitled".
		if (name.equals("")) {
			name = "Untitled";
		}
		
		try {
			return new PendingWaypoint(Double.parseDouble(attrLat), Double.parseDouble(attrLon), name, null);
		} catch (RuntimeException ex) {
			throw new XmlPullParserException("Invalid rtept coordinates", parser, ex);
		}
	}
	
	private Route parseRoute(XmlPullParser parser) throws IOException, XmlPullParserException {
		List<PendingWaypoint> pendingWaypoints = new ArrayList<PendingWaypoint>();
		String routeName = "Untitled";
		
		// The loop ends at the rte end tag; name and rtept children are read and every other
		// element is skipped.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			
			String nodeName = parser.getName();
			if (nodeName.equals("name")) {
				parser.require(XmlPullParser.START_TAG, null, "name");
				routeName = this.readText(parser);
				parser.require(XmlPullParser.END_TAG, null, "name");
			} else if (nodeName.equals("rtept")) {
				PendingWaypoint wpt = this.parseRoutePoint(parser);
				pendingWaypoints.add(wpt);
			} else {
				skipElement(parser);
			}
		}
			
		// Resolve the relevant waypoints.
		Route route = null;
		try {
			// If resolution fails, null is returned, and importGpx leaves it out of its list.
			route = buildRoute(pendingWaypoints);
			route.routeName = routeName;
		} catch (ImportException ex) {
			ex.printStackTrace();
		}
		
		return route;
	}
	
	private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
		String result = "";
		// For an empty element, next() lands directly on the end tag and "" is returned; otherwise
		// nextTag moves past the text to the end tag, so the caller's require(END_TAG) holds in
		// both cases.
		if (parser.next() == XmlPullParser.TEXT) {
			result = parser.getText();
			parser.nextTag();
		}
		
		return result;
	}
	
	/**
	 * If the parser is currently positioned on a START_TAG, this method will skip
	 * tags until the corresponding END_TAG is read.
	 */
	private void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException {
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new IllegalStateException();
		}
		// depth counts open elements; for example, for <a><b/></a> starting on a, b's start raises
		// it to 2, b's end lowers it to 1 and a's end to 0, leaving the parser on a's end tag.
		int depth = 1;
		while (depth != 0) {
			switch (parser.next()) {
			case XmlPullParser.END_TAG:
				depth--;
				break;
			case XmlPullParser.START_TAG:
				depth++;
				break;
			}
		}
	}
	
	public Route importAopa(AOPARouteDetails details) throws ImportException {
		// A null details object, a null list or fewer than two waypoints returns null rather than
		// a route.
		if (details == null || 
				details.waypoints == null ||
				details.waypoints.size() < 2) {
			return null;
		}
		
		List<PendingWaypoint> pendingWaypoints = new ArrayList<PendingWaypoint>();
		try {
			for (AOPAWaypoint wpt : details.waypoints) {
				// Types are parsed before any database lookup, so an unknown type fails the import
				// early.
				pendingWaypoints.add(new PendingWaypoint(wpt.lat, wpt.lon, wpt.ident, parseWaypointType(wpt.type)));
			}
		} catch (Exception ex) {
			throw new ImportException("Route import failed", ex);
		}

		Route route = buildRoute(pendingWaypoints);
		route.routeName = details.name;
		
		return route;
	}
	
	/**
	 * Parses the data from a GPX input stream and converts the data to a list of routes.
	 */
	public List<Route> importGpx(InputStream inputStream) {
		List<Route> routes = new ArrayList<Route>();
		
		try {
			XmlPullParser parser = Xml.newPullParser();
			// With namespace processing off, getName returns raw names, so element names are
			// matched exactly as written.
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(inputStream, null);
			parser.nextTag();
			// If the root element is not gpx, an XmlPullParserException is thrown and caught
			// below.
			parser.require(XmlPullParser.START_TAG, null, "gpx");

			while (parser.next() != XmlPullParser.END_TAG) {
		        if (parser.getEventType() != XmlPullParser.START_TAG) {
		            continue;
		        }
		        String name = parser.getName();
		        
		        // Parse each route element, skip everything else
		        if (name.equals("rte")) {
		            Route route = parseRoute(parser);
		            // Routes whose waypoints failed to resolve come back as null and are left out.
		            if (route != null) routes.add(route);
		        } else {
		            skipElement(parser);
		        }
		    }
			
			inputStream.close();
		} catch (XmlPullParserException ex) {
			// A parse or I/O error stops parsing, but the routes completed before the failure are
			// still returned.
			ex.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		
		return routes;
	}
}
