/*
 * An ordered flight route that keeps an active "next" waypoint, whose leg sets the HSI course,
 * along with vertical-navigation (VNAV) and cruise settings. processLocationUpdate is the per-fix
 * entry point. It first runs the VNAV checks, which raise alerts and capture or release a descent
 * or climb profile. It then moves to the next waypoint when the estimate to it drops under 30 or
 * when the path since the previous fix crosses a line through it at right angles to the leg. The
 * list-editing methods reassign nextWaypoint in many cases and call updateHsiCourse after doing
 * so. Many calculations read the application-wide last location, and the route can be written out
 * as GPX text or as a serialized object.
 */
package com.velterio.skynav.entities;

import android.location.Location;
import android.os.Environment;
import android.util.Log;

import com.velterio.skynav.Application;
import com.velterio.skynav.alerts.AlertManager;
import com.velterio.skynav.ui.hsi.HsiView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

public class Route implements Serializable  {
	
	/**
	 * Fixed for the ObjectOutputStream in saveRouteToDisk; changing it makes Java deserialization
	 * reject a previously saved route.obj.
	 */
	private static final long serialVersionUID = 1840143103077190121L;
	
	
	// VERTICAL
	public Waypoint vnavTargetWaypoint = null;
	/**
	 * Multiplied by 0.00508 to get meters per second: 500 fpm × 0.00508 = 2.54 m/s.
	 */
	public float vnavProfile = 500.0f; // in feet/minute
	/**
	 * Added to the distance to the target, so the profile is planned to end 5556 m short of the
	 * waypoint.
	 */
	public float vnavOffset = -5556.0f; // in meters from nav target (=3nm)
	/**
	 * When vnavMSL is false, getVnavTargetAltitude adds the elevation of an Airport or Navaid
	 * target to this value.
	 */
	public float vnavTargetAltitude = 304.9f; // in meters (=1000 feet)
	public boolean vnavMSL = false;
	/**
	 * Transient, so these are skipped by saveRouteToDisk; a deserialized route gets Java defaults
	 * (0) here, not the NaN initializers, until releaseVnavProfile runs.
	 */
	private transient float capturedVnavAltitude = Float.NaN;
	private transient float capturedVnavSpeed = Float.NaN;
	private transient long capturedVnavTimestamp = 0;
	/**
	 * A non-null approaching alert stops updateVnav from raising it again until releaseVnavProfile
	 * clears it.
	 */
	private AlertManager.Alert vnavApproachingAlert = null;
	private AlertManager.Alert vnavActivatedAlert = null;
	
	// Cruise planning
	public float cruiseSpeed = -1;
	/**
	 * -1 marks unset; clear restores this value.
	 */
	public float cruiseAltitude = -1;
	public float fuelRateGph = 0;
	public float estimatedHeadwind = 0;
	
	// HORIZONTAL
	public ArrayList<Waypoint> waypoints = new ArrayList<Waypoint>();
	/**
	 * The "to" waypoint of the active leg; the list entry before it is the "from" waypoint, and
	 * null means no active leg.
	 */
	protected Waypoint nextWaypoint = null;
	
	// Meta-data
	public int routeId = -1;
	/**
	 * Sentinel that exportToGpx replaces with "first_last" short names when building the file
	 * name.
	 */
	public String routeName = "UNTITLED";
	public long lastUsed = 0;
	public long departureTime;

	
	/**
	 * The crossing test treats the application's stored last location as the previous fix, so this
	 * must run before that stored location is replaced by loc.
	 */
	public void processLocationUpdate(Location loc) {
		
		// Is it time to capture the VNAV profile?
		updateVnav(loc);
		
		// If no active route, skip any autoadvance
		if (nextWaypoint == null || waypoints.indexOf(nextWaypoint) == waypoints.size() - 1) return;
		
		// Location.getSpeed gives meters per second; at zero speed the quotient below becomes
		// Infinity (or NaN at zero distance), and both fail the < 30 test.
		float kts = loc.getSpeed();
		
		float ete_s = nextWaypoint.distanceFrom(loc) / kts;
		// For example, 1500 / 60 = 25 is under 30, so the route advances early and skips the
		// crossing test.
		if (ete_s < 30) { activateNextWaypoint(); return; }
		
		// Otherwise we need to do more complicated checks for waypoint advancement
		
		int lastIndex = waypoints.indexOf(nextWaypoint) - 1;
		// The next waypoint is first in the list, so there is no leg to test against.
		if (lastIndex < 0) return;
		
		Waypoint last = waypoints.get(lastIndex);
		
		// Check for route overflight by drawing a short line through the next waypoint, perpendicular to the
		// current leg, and then checking if our movement since the last location fix crosses that line
		
		double dX = nextWaypoint.getCoordinates().x - last.getCoordinates().x;
		double dY = nextWaypoint.getCoordinates().y - last.getCoordinates().y;
		// Zero when both waypoints share coordinates; the divisions below then yield NaN, and
		// lineIntersects returns false.
		double mag = Math.sqrt(dX * dX + dY * dY);
		// Half-length, in coordinate degrees, of the crossing line on each side of the next
		// waypoint: a due-north leg (dX 0, dY 1) gives an east-west line from x1 - 0.25 to x1 +
		// 0.25 at y1.
		double extendedLine = 0.25;
		
		double x1 = nextWaypoint.getCoordinates().x;
		double y1 = nextWaypoint.getCoordinates().y;
		double x2 = nextWaypoint.getCoordinates().x + dY / mag * extendedLine;
		double y2 = nextWaypoint.getCoordinates().y - dX / mag * extendedLine;
		
		// x is compared with longitude and y with latitude throughout.
		Location lastLoc = Application.getInstance().getLastLocation().location;
		double x3 = lastLoc.getLongitude();
		double y3 = lastLoc.getLatitude();
		
		double x4 = loc.getLongitude();
		double y4 = loc.getLatitude();
		
		// If these two lines intersect, our leg has ended, so update the leg
		if (lineIntersects(x1 - dY / mag * extendedLine, y1 + dX / mag * extendedLine, x2, y2, x3, y3, x4, y4)) {
			activateNextWaypoint();
		}
	}
	
	
	
	
	/**
	 * Moves the specified waypoint up an index in the waypoint
	 * array. Checks to ensure that the waypoint is not the active
	 * leg.
	 */
	public void moveUp(Waypoint p) {
		// indexOf gives -1 for an absent waypoint, and 0 for the first one; neither case moves
		// anything.
		int idx = waypoints.indexOf(p);
		if (idx > 0) {
			waypoints.remove(p);
			waypoints.add(idx-1, p);
		}
		
		// Moving the active next waypoint from index 1 to index 0 would leave a leg with no start,
		// so the waypoint now at index 1 becomes next.
		if (waypoints.get(0) == nextWaypoint) {
			nextWaypoint = waypoints.get(1);
			updateHsiCourse();
		}
	}
	
	/**
	 * Moves the specified waypoint down an index in the 
	 * waypoint array. Checks to ensure that the waypoint
	 * is not the active leg.
	 */
	public void moveDown(Waypoint p) {
		int idx = waypoints.indexOf(p);
		if (idx < waypoints.size() - 1) {
			waypoints.remove(p);
			waypoints.add(idx+1, p);
		}
		
		// For example, with [A,B,C] and next B, moveDown(A) gives [B,A,C], and next becomes A, so
		// the active leg is B to A.
		if (waypoints.get(0) == nextWaypoint) {
			nextWaypoint = waypoints.get(1);
			updateHsiCourse();
		}
	}
	
	public int getWaypointCount() {
		return waypoints.size();
	}
	
	public String getFromIdent() {
		return this.waypoints.size() > 0 ? waypoints.get(0).getShortName() : "";
	}
	
	public String getToIdent() {
		// A single-waypoint route reports an empty "to" ident.
		return this.waypoints.size() > 1 ? waypoints.get(waypoints.size() - 1).getShortName() : "";
	}
	
	public Waypoint[] getWaypoints() {
		// The array is new, so reordering it leaves the route's list unchanged.
		return this.waypoints.toArray(new Waypoint[0]);
	}
	
	public Waypoint getNextWaypoint() {
		return this.nextWaypoint;
	}
	
	public void setNextWaypoint(Waypoint p) {
		// Takes any value, including null or a waypoint not in the list; updateHsiCourse then
		// finds no previous waypoint and leaves the course alone.
		this.nextWaypoint = p;
		updateHsiCourse();
	}
	
	public void activateLeg(Waypoint p) {
		// Activates the leg starting at p by making its successor next; p at the last index is
		// ignored.
		int legIdx = this.waypoints.indexOf(p);
		if (legIdx < this.waypoints.size() - 1) {
			this.nextWaypoint = waypoints.get(this.waypoints.indexOf(p) + 1);
			updateHsiCourse();
		}
	}
	
	public Waypoint getLastWaypoint() {
		return (this.waypoints.size() == 0) ? null : this.waypoints.get(this.waypoints.size() - 1);
	}
	
	public void activateNextWaypoint() {
		// At the last waypoint this changes nothing.
		if (waypoints.indexOf(nextWaypoint) < waypoints.size() - 1) {
			nextWaypoint = waypoints.get(waypoints.indexOf(nextWaypoint) + 1);
			updateHsiCourse();
			return;
		}
	}
	
	public Waypoint getWaypointBefore(Waypoint p) {
		int legIdx = waypoints.indexOf(p) - 1;
		return (legIdx >= 0) ? waypoints.get(legIdx) : null;
	}
	
	public Waypoint getWaypointAfter(Waypoint p) {
		int legIdx = waypoints.indexOf(p) + 1;
		return (waypoints.size() > legIdx) ? waypoints.get(legIdx) : null;
	}
	
	public Waypoint getPreviousWaypoint() {
		// Returns the start of the active leg, or null when next is first or not in the list.
		if (nextWaypoint == null || waypoints.size() < 2) return null;
		int toIndex = waypoints.indexOf(nextWaypoint);
		return (toIndex > 0) ? waypoints.get(toIndex - 1) : null;
	}
	
	public void updateHsiCourse() {
		Waypoint prev, next;
		prev = getPreviousWaypoint();
		next = getNextWaypoint();
		// The course is set only when a full leg exists.
		if (prev == null || next == null) return;
		// Magnetic bearing from the leg's start to its end, computed at the start's position.
		HsiView.setCourse(getMagneticBearing(prev.getLocation(), next.getLocation()));
	}
	
	public void deletePlaceholders() {
		if (waypoints == null) return;
		
		// Runs backwards so a removal does not shift indexes still to be visited; it stops at 1,
		// so the first waypoint is never removed.
		for (int i=waypoints.size()-1; i>0; --i) {
			if (waypoints.get(i).isPlaceholder()) {
				// A removed next waypoint hands over to the following waypoint, else the preceding
				// one unless that is index 0, else null: [A,B,C*] with next C gives next B; [A,B*]
				// with next B gives null.
				if (getNextWaypoint() == waypoints.get(i)) setNextWaypoint(i + 1 < waypoints.size() ? waypoints.get(i+1) : (i > 1 ? waypoints.get(i-1) : null));
				waypoints.remove(i);
			}
		}
	}
	
	public void resetPlaceholderFlags() {
		if (waypoints == null) return;
		
		for (Waypoint wpt : waypoints)
			wpt.setIsPlaceholder(false);
	}
	
	public void resetDrawFlags() {
		if (waypoints == null) return;
		
		for (Waypoint wpt : waypoints)
			wpt.setDrawWaypoint(true);
	}
	
	public boolean removeWaypoint(Waypoint p) {
		
		// If removing the next waypoint, reorder
		if (p == nextWaypoint) {
			int myIndex = waypoints.indexOf(p);
			if (myIndex == waypoints.size() - 1 && waypoints.size() > 1) {
				nextWaypoint = waypoints.get(myIndex - 1);
				updateHsiCourse();
			}
			else if (waypoints.size() > 1) {
				nextWaypoint = waypoints.get(myIndex + 1);
				updateHsiCourse();
			}
		}
		
		boolean result = waypoints.remove(p);
		
		// The first waypoint can never be the next waypoint
		if (waypoints.size() > 0 && waypoints.get(0) == nextWaypoint) {
			if (waypoints.size() > 1) {
				nextWaypoint = waypoints.get(1);
				updateHsiCourse();
			}
			else {
				nextWaypoint = null;
			}
		}
		return result;
	}
	
	public void addWaypoint(Waypoint p) {
		waypoints.add(p);
		 // Adding the second waypoint activates the first leg, but only if no leg is already
		 // active.
		 if (waypoints.size() == 2 && nextWaypoint == null) {
			 nextWaypoint = p;
			 updateHsiCourse();
		 }
	}
	
	public void addWaypointBefore(Waypoint before, Waypoint myNew) {
		int index = waypoints.indexOf(before);
		// An absent before gives index -1, and ArrayList.add then throws
		// IndexOutOfBoundsException; neither insert method changes nextWaypoint.
		waypoints.add(index, myNew);
	}
	
	public void addWaypointAfter(Waypoint after, Waypoint myNew) {
		int index = waypoints.indexOf(after);
		waypoints.add(index+1, myNew);
	}
	
	public void addWaypoint(int index, Waypoint wpt) {
		waypoints.add(index, wpt);
		 // Makes the waypoint at index 1 next, which is not always wpt.
		 if (waypoints.size() == 2 && nextWaypoint == null) {
			 nextWaypoint = waypoints.get(1);
			 updateHsiCourse();
		 }
	}
	
	public void removeWaypointsBefore(Waypoint p) {
		Waypoint point;
		while ((point = getWaypointBefore(p)) != null) removeWaypoint(point);
	}
	
	public void reverse() {
		if (waypoints.size() <= 1) return;
		ArrayList<Waypoint> newList = new ArrayList<Waypoint>();
		for (int i=waypoints.size()-1; i>=0; --i) newList.add(waypoints.get(i));
		// Replaces the list object, so a reference held to the old list keeps the old order.
		waypoints = newList;
		
		// Progress is discarded: [A,B,C] becomes [C,B,A] with next B, the first leg.
		nextWaypoint = waypoints.get(1);
		updateHsiCourse();
	}
	
	public void clear() {
		// Flags are reset before the list is emptied, because afterwards the waypoint objects are
		// no longer reachable here; routeName, lastUsed, vnavProfile and any captured VNAV state
		// are left unchanged.
		resetDrawFlags();
		resetPlaceholderFlags();
		waypoints.clear();
		nextWaypoint = null;
		routeId = -1;
		vnavTargetWaypoint = null;
		vnavOffset = -5556.0f;
		vnavTargetAltitude = 304.9f;
		vnavMSL = false;
		cruiseSpeed = -1;
		cruiseAltitude = -1;
	}
	
	public String exportToGpx() throws IOException {
		
		// The content and the file name both come from this instance.
		String gpx = getRouteGpx();
		String path = null;
		// Needs at least one waypoint; an untitled route from A to B is saved as "A_B.gpx".
		String routeNameActual = routeName.equals("UNTITLED") ? waypoints.get(0).getShortName() + "_" + getLastWaypoint().getShortName() : routeName;
		
		File f = new File(Environment.getExternalStorageDirectory(), "Naviator/Routes/" + routeNameActual + ".gpx");
		f.getParentFile().mkdirs();
		
		// Overwrites any existing file of the same name.
		FileOutputStream fos = new FileOutputStream(f, false);
		// Characters outside ASCII become '?' in this encoding.
		fos.write(gpx.getBytes("US-ASCII"));
		fos.flush();
		fos.close();
		
		path = f.getPath();
		return path;
	}
	
	public String getRouteGpx() {
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n");
		sb.append("<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" xmlns:gpxx=\"http://www.garmin.com/xmlschemas/GpxExtensions/v3\" xmlns:gpxtpx=\"http://www.garmin.com/xmlschemas/TrackPointExtension/v1\" creator=\"Naviator for Androidt\" version=\"1.1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd http://www.garmin.com/xmlschemas/GpxExtensions/v3 http://www.garmin.com/xmlschemas/GpxExtensionsv3.xsd http://www.garmin.com/xmlschemas/TrackPointExtension/v1 http://www.garmin.com/xmlschemas/TrackPointExtensionv1.xsd\">\n");
		sb.append("<rte>\n\t<name>" + escapeXml(routeName) + "</name>\n");
		
		for (Waypoint wpt : waypoints) {
			// Locale.US keeps '.' as the decimal separator; %f writes six decimal places.
			sb.append(String.format(Locale.US, "\t<rtept lat=\"%f\" lon=\"%f\">\n", wpt.coords.y, wpt.coords.x));
			sb.append(String.format(Locale.US, "\t\t<name>%s</name>\n", escapeXml(wpt.getShortName())));
			// Splits any "]]>" across two CDATA sections so the name cannot end the section early;
			// a null name is written as "null".
			sb.append(String.format(Locale.US, "\t\t<desc><![CDATA[%s]]></desc>\n", String.valueOf(wpt.getName()).replace("]]>", "]]]]><![CDATA[>")));
			sb.append("\t</rtept>\n");
		}
		
		return sb.append("</rte>\n</gpx>").toString();
	}
	
	// Escapes text for use as XML element content
	private static String escapeXml(String text) {
		// & is replaced first so the entities added by the later replacements are not escaped
		// again; quotes are left alone, which suits element content only.
		return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
	
	public void clearVnavProfile() {
		this.releaseVnavProfile();
		this.vnavTargetWaypoint = null;
	}
	
	public void captureVnavProfile() {
		// getVnavProfileError measures against this snapshot of speed and altitude.
		capturedVnavSpeed = Application.getInstance().getLastLocation().speedMetersPerSecond;
		capturedVnavAltitude = (float)Application.getInstance().getLastLocation().altitude;
		capturedVnavTimestamp = System.currentTimeMillis();
		Log.e("SkyNav", "VNAV profile captured!");
	}
	
	public void releaseVnavProfile() {
		capturedVnavTimestamp = 0; 
		capturedVnavAltitude = Float.NaN;
		capturedVnavSpeed = Float.NaN;
		// Clearing the approaching alert allows updateVnav to raise a new one.
		vnavApproachingAlert = null;
		vnavActivatedAlert = null;
	}
	
	public boolean isVnavCaptured() {
		// capturedVnavTimestamp is set to a nonzero value by captureVnavProfile and back to 0 by
		// releaseVnavProfile.
		return (capturedVnavAltitude != Float.NaN && capturedVnavSpeed != Float.NaN && capturedVnavTimestamp != 0);
	}
	
	/**
	 * Gets the time until vertical profile descent should be initiated if it hasn't already,
	 * or negative if it has already begun. Returns Long.MAX_VALUE if no vnav profile has been set
	 * @return Time in milliseconds until or since descent should begin
	 */
	public long getTimeTillVnavProfile() {
		
		if (vnavTargetWaypoint == null || vnavTargetAltitude == Float.NaN || vnavOffset == Float.NaN || vnavProfile == Float.NaN) return Long.MAX_VALUE;
		
		// If we haven't commenced VNAV profile descent, do the math.
		
		float speed = Application.getInstance().getLastLocation().speedMetersPerSecond;
		float dt = vnavTargetWaypoint.getLocation().distanceTo(Application.getInstance().getLastLocation().location);
		// Distance left to the point where the profile should end.
		float twd = dt + vnavOffset;
		// +1 for a climb, -1 for a descent, taken from the sign of getVerticalSpeedRequired.
		float fpm = getVerticalSpeedRequired() > 0 ? 1 : -1;
		float mps = vnavProfile * 0.00508f * fpm;
		
		// The profile needs altDiff / mps × speed meters; the rest is flown before it starts. For
		// example, twd 20000 m, altDiff -600, mps -2.54 and speed 50 give 236.2 s × 50 = 11811 m,
		// and (20000 - 11811) / 50 ≈ 163.8 s, returned as about 163780 ms.
		return (long)(((twd - getVnavAltitudeDifference() / mps * speed) / speed) * 1000f);
	}
	
	/**
	 * Returns the magnetic bearing from <param>p1</param> to <param>p2</param> at the altitude of <param>p1</param>
	 */
	private float getMagneticBearing(Location p1, Location p2) {		
		float bearing = p1.bearingTo(p2);
		return LocationData.getMagneticTrack(p1.getLatitude(), p1.getLongitude(), p1.getAltitude(), bearing);
	}
	
	/**
	 * Sum of the leg distances; an empty or single-waypoint route gives 0.
	 */
	public double getTotalDistance() {
		double dist = 0;
		
		for (int i=1; i<waypoints.size(); ++i) {
			dist += waypoints.get(i-1).distanceFrom(waypoints.get(i));
		}
		
		return dist;
	}
	
	public double getVelocityMadeGood() {
		double vmg = 0;
		LocationData myLocation;
		if (nextWaypoint == null) return 0;
		myLocation = Application.getInstance().getLastLocation();
		
		// The component of average speed toward the next waypoint: 100 m/s with track 60° off the
		// bearing gives 50.
		vmg = Application.getInstance().getAverageSpeed(LocationData.SpeedUnits.METERS_PER_SECOND) * Math.cos(Math.toRadians(myLocation.trueTrack - myLocation.location.bearingTo(nextWaypoint.getLocation())));
		
		return vmg;
	}
	
	public float getVerticalSpeedRequired() {
		if (vnavTargetWaypoint == null || vnavTargetAltitude == Float.NaN || vnavOffset == Float.NaN) return Integer.MIN_VALUE;
		float distance = Application.getInstance().getLastLocation().location.distanceTo(vnavTargetWaypoint.getLocation());
		float twd_m = distance + vnavOffset;
		// Dividing by speed × 60 gives minutes, so the result is altitude change per minute: 14444
		// m at 50 m/s is 4.81 min, and -600 m over that is about -124.7.
		float twd_s = twd_m / (Application.getInstance().getLastLocation().speedMetersPerSecond * 60);
		float vsi = getVnavAltitudeDifference() / twd_s;
		
		return vsi;
	}
	
	public float getVnavAltitudeDifference() {
		if (vnavTargetWaypoint == null) return Float.NaN;
		// Positive means a climb is needed to reach the target.
		return getVnavTargetAltitude() - (float)Application.getInstance().getLastLocation().altitude;
	}
	
	public long getEte(Waypoint p) {	
		int startIdx = waypoints.indexOf(nextWaypoint) + 1;
		LocationData myLocation;
		myLocation = Application.getInstance().getLastLocation();
		float speed = myLocation == null ? 0 : myLocation.getSpeed(LocationData.SpeedUnits.METERS_PER_SECOND);
		long utc = 0;
		
		// Also returns Long.MAX_VALUE when next is not in the list, or when speed is 1 m/s or less
		// (or NaN).
		if (myLocation == null || nextWaypoint == null || startIdx == 0 || !(speed > 1)) {
			return Long.MAX_VALUE;
		}
		
		float dist_to_next = myLocation.location.distanceTo(nextWaypoint.getLocation());
		utc = (long)(dist_to_next / speed);
		
		// Add the distance from the next waypoint to the target waypoint
		// Note max iteration is force terminated by the next if-block
		if (nextWaypoint == p) return utc;
		for (int i=startIdx; i<waypoints.size(); ++i) {
			double add = (double)waypoints.get(i-1).distanceFrom(waypoints.get(i)) / speed;
			// Each leg's seconds are truncated on their own, so the sum can be a few seconds under
			// the exact value.
			utc += (long)add; 
			if (waypoints.get(i) == p) return utc;
		}
		
		// Reached when p is not after next; the result is then the time to the end of the route.
		return utc;
	}
	
	public float getVnavProfileError() {
		if (capturedVnavAltitude == Float.NaN || capturedVnavTimestamp == 0 ||
			vnavTargetWaypoint == null || vnavTargetAltitude == Float.NaN || vnavOffset == Float.NaN || vnavProfile == Float.NaN) return Float.NaN;
		
		// -1 = descent, 1 = climb
		float fpm = getVerticalSpeedRequired() > 0 ? 1 : -1;
		float mps = vnavProfile * 0.00508f * fpm;
		float altDiff = getVnavTargetAltitude() - capturedVnavAltitude;
		float prescribedTimeSeconds = altDiff / mps;
		float prescribedDistanceMeters = prescribedTimeSeconds * capturedVnavSpeed;
		
		float dt = vnavTargetWaypoint.getLocation().distanceTo(Application.getInstance().getLastLocation().location) + vnavOffset;
		// How far along the profile the aircraft should now be: the profile's full length minus
		// what is left.
		float pto = prescribedDistanceMeters - dt; // Positive means we need to advance
		float dt2 = pto / capturedVnavSpeed;
		float projectedAlt = capturedVnavAltitude + mps * dt2;
		
		// Worked example: captured 1500 m, target 900 m, speed 50 → profile length 11811 m; with
		// 5811 m left, dt2 = 120 s and the profile altitude is 1195.2 m; at 1200 m actual, the
		// result is -4.8 m × 3.28084 ≈ -15.7 ft.
		return (projectedAlt - (float)Application.getInstance().getLastLocation().altitude) * 3.28084f;
	}
	
	private float getVnavTargetAltitude() {
		float vnavAltMsl = 0f;
		
		if (vnavTargetWaypoint == null) return Float.NaN;
		
		vnavAltMsl = vnavTargetAltitude;
		if (!vnavMSL) {
			// The target's elevation in feet, converted to meters: a 1000 ft airport adds 304.8,
			// giving 609.7 m.
			if (vnavTargetWaypoint instanceof Airport) vnavAltMsl += ((Airport)vnavTargetWaypoint).elevation_ft_msl * 0.3048f;
			else if (vnavTargetWaypoint instanceof Navaid) vnavAltMsl += ((Navaid)vnavTargetWaypoint).elevation_ft_msl * 0.3048f;
		}
		return vnavAltMsl;
	}
	
	public boolean radiusCollisionTest(double midX, double midY, double radius) {
		for (int i=0; i<waypoints.size() - 1; ++i) {
			
		}
		
		return false;
	}
	
	private boolean circleTest(PointD circle, double r, PointD P0, PointD P1) {
		PointD    V = P1.sub(P0);
	    PointD    W = P0.sub(circle);

	    double    a = V.dot(V);
	    double    b = 2 * W.dot(V);
	    double    c = W.dot(W) - r*r;
	    
	    double    D = b*b - 4*a*c;
	    if (D < 0) return false;
	    else {
	        D = Math.sqrt(D);
	        double t2 = (-b + D) / (2*a);
	        if (t2 < 0 || t2 > 1) return false;
	    }

	    return true;
	}
	
	/**
	 * Parametric test of segment p0→p1 against segment p2→p3; the ends count as crossings.
	 * Parallel segments give ±Infinity or NaN, which fail the range checks.
	 */
	private boolean lineIntersects(double p0_x, double p0_y, double p1_x, double p1_y, 
			double p2_x, double p2_y, double p3_x, double p3_y) {
		
		double s1_x, s1_y, s2_x, s2_y;
		s1_x = p1_x - p0_x;     s1_y = p1_y - p0_y;
		s2_x = p3_x - p2_x;     s2_y = p3_y - p2_y;

		double s, t;
		s = (-s1_y * (p0_x - p2_x) + s1_x * (p0_y - p2_y)) / (-s2_x * s1_y + s1_x * s2_y);
		t = ( s2_x * (p0_y - p2_y) - s2_y * (p0_x - p2_x)) / (-s2_x * s1_y + s1_x * s2_y);

		return (s >= 0 && s <= 1 && t >= 0 && t <= 1);
	}
	
	/**
	 * Great-circle distance as an angle in radians, using the haversine form; all inputs are in
	 * radians.
	 */
	private double dist(double lat1, double lon1, double lat2, double lon2) {
		return 2 * Math.asin(Math.sqrt(Math.pow(Math.sin((lat1-lat2)/2), 2) + 
			Math.cos(lat1)*Math.cos(lat2)*Math.pow(Math.sin((lon1-lon2)/2), 2)));
	}
	
	/**
	 * Initial course from point 1 to point 2 in radians; the sign of sin(lon2 - lon1) picks either
	 * the acos result or 2π minus it.
	 */
	private double crs(double lat1, double lon1, double lat2, double lon2) {
		double d = dist(lat1,lon1,lat2,lon2);
		if (Math.sin(lon2-lon1) < 0) return Math.acos((Math.sin(lat2)-Math.sin(lat1)*Math.cos(d))/(Math.sin(d)*Math.cos(lat1)));
		else return 2 * Math.PI - Math.acos((Math.sin(lat2)-Math.sin(lat1)*Math.cos(d))/(Math.sin(d)*Math.cos(lat1)));
	}
	
	public double getCrosstrackError() {
		// By the code, last holds the active next waypoint and next holds the leg's start.
		Waypoint last = nextWaypoint, next = getPreviousWaypoint();
		
		if (next == null || last == null || Application.getInstance().getLastLocation() == null) return Double.NaN;
		
		double lat1 = Math.toRadians(next.getCoordinates().y);
		double lon1 = Math.toRadians(next.getCoordinates().x);
		double lat2 = Math.toRadians(Application.getInstance().getLastLocation().latitude);
		double lon2 = Math.toRadians(Application.getInstance().getLastLocation().longitude);
		double lat3 = Math.toRadians(last.getCoordinates().y);
		double lon3 = Math.toRadians(last.getCoordinates().x);
		
		double d12 = dist(lat1,lon1,lat2,lon2);
		double crs13 = crs(lat1,lon1,lat3,lon3);
		double crs12 = crs(lat1,lon1,lat2,lon2);
		// Angular distance off the great circle through the leg; its sign shows which side of the
		// course line the aircraft is on.
		double dxt = Math.asin(Math.sin(d12)*Math.sin(crs12-crs13));
		
		// Radians are converted to degrees and then to arcminutes (nautical miles), which are
		// converted to meters at 1852 each.
		return dxt * 180 * 60 / Math.PI * 1852;
	}
	
	public void saveRouteToDisk() {
		try {
			// Overwrites route.obj in externalDir; failures, including a non-serializable field,
			// are only logged.
			FileOutputStream fos = new FileOutputStream(Application.getInstance().externalDir + "/route.obj");
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(this);
			oos.close();
		} catch(Exception e) {
			Log.e("SkyNav", "Error serializing the active route: " + e.getMessage());
		}
	}
	
	private void updateVnav(Location loc) {
		float vnavAltDiff = getVnavAltitudeDifference();
		// 152.4 m is 500 ft; being captured, or within 500 ft of the target, counts as being at
		// the VNAV altitude.
		boolean atVnavAlt = isVnavCaptured() || (vnavAltDiff != Float.NaN && Math.abs(vnavAltDiff) < 152.4f);
		
		if (!atVnavAlt && vnavAltDiff != Float.NaN && Math.abs(vnavAltDiff) > 152.4f) {
			long timeTillProfile = getTimeTillVnavProfile();
			// A negative time means the profile point has been passed, so it is captured now and
			// the approaching alert is cancelled if still shown.
			if (timeTillProfile < 0) {
				captureVnavProfile();
				vnavActivatedAlert = AlertManager.getInstance().addAlert("VNAV Profile Activated", "Begin climb or descent now");
				if (vnavApproachingAlert != null && !vnavApproachingAlert.isDismissed()) vnavApproachingAlert.cancel();
			}
			else if (timeTillProfile < 60 * 1000 && vnavApproachingAlert == null) {
				vnavApproachingAlert = AlertManager.getInstance().addAlert(
					"Approaching VNAV Profile",
					String.format(Locale.US, "Target: %d ft msl at %d fpm", (int)(this.getVnavTargetAltitude() * 3.28084f), (int)vnavProfile));
			}
		}
		else {
			getVnavProfileError();
			// Once captured and within 500 ft, the final alert fires, and the profile and target
			// are cleared, so later fixes skip VNAV alerts.
			if (isVnavCaptured() && (vnavAltDiff == Float.NaN || Math.abs(vnavAltDiff) < 152.4f)) {
				AlertManager.getInstance().addAlert("Approaching Target Altitude", String.format(Locale.US, "Approaching %d ft msl. Tap to dismiss.", (int)(this.getVnavTargetAltitude() * 3.28084f)), 10000L);
				releaseVnavProfile();
				this.vnavTargetWaypoint = null;
			}
		}
	}
}
