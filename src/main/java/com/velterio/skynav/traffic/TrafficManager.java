/*
 * Keeps the shared list of traffic targets, works out each one's bearing, range and height
 * relative to the ownship fix, and speaks traffic callouts. Other code feeds targets in through
 * addTarget and updateTarget and calls update periodically. update drops targets that have been
 * silent for over 60 seconds or that carry the ownship callsign, recomputes their relative
 * geometry, picks the nearest alert and the nearest advisory, and limits how often callouts are
 * spoken. The target list is a synchronized list shared with readers such as getNearestTraffic and
 * getTargets, so every loop over it holds its lock.
 */
package com.velterio.skynav.traffic;

import android.location.Location;

import com.velterio.skynav.Application;
import com.velterio.skynav.SpeechManager;
import com.velterio.skynav.entities.LocationData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class TrafficManager {
	/**
	 * Wrapped by Collections.synchronizedList, so a single add, remove or clear locks itself, but
	 * any iteration must run inside synchronized (targets), as every loop here does.
	 */
	private List<TrafficTarget> targets;
	/**
	 * Millisecond timestamps of the last spoken alert and advisory. update resets each to 0 once
	 * no such target exists, so the next one to appear is announced at once.
	 */
	private long lastAlertTime;
	private long lastAdvisoryTime;
	private boolean audioAlertsEnabled;
	/**
	 * Stored in lower case by setOwnshipCallsign and compared with lower-cased target callsigns to
	 * skip our own aircraft.
	 */
	private String ownshipCallsign;

	private static TrafficManager instance;

	private TrafficManager() {
		targets = Collections.synchronizedList(new ArrayList<TrafficTarget>());
		lastAlertTime = 0L;
		lastAdvisoryTime = 0L;
		audioAlertsEnabled = true;
		ownshipCallsign = "";
	}

	/**
	 * Builds and speaks "Traffic advisory. <clock> <height>. <range>." and returns silently when
	 * there is no ownship fix.
	 */
	private void speakAdvisory(TrafficTarget target) {
		String relRange = "";
		// Ranges above 2 are truncated to whole miles, so 3.7 gives "3 miles". At or below 2,
		// whole values print as integers and others with one decimal, and an "s" is added unless
		// the range is exactly 1: 1.0 gives "1 mile", 2.0 gives "2 miles" and 1.5 gives "1.5
		// miles".
		if (target.rangeMiles > 2)
			relRange = String.format("%d miles", (int)target.rangeMiles);
		else {
			if(target.rangeMiles % 1 == 0)
				relRange = String.format("%d mile", (int)target.rangeMiles);
			else
				relRange = String.format("%.1f mile", target.rangeMiles);
			if (target.rangeMiles != 1)
				relRange = relRange  + "s";
		}

		String relAlt = "low";
		// Within 100 ft either way counts as same altitude; otherwise the sign of relativeAltitude
		// picks low or high.
		if (Math.abs(target.relativeAltitude) < 100)
			relAlt = "same altitude";
		else if(target.relativeAltitude < 0)
			relAlt = "low";
		else
			relAlt = "high";

		LocationData location = Application.getInstance().getLastLocation();
		if(location == null)
			return;
		float trueTrack = location.trueTrack;
		// track is the whole-degree difference between true and magnetic track. For example,
		// bearing 90, true track 30 and magnetic 20 give 90 + 10 - 30 = 70, which is 2 o'clock.
		int track = (int)(location.trueTrack - location.magTrack);
		// Java's remainder keeps the sign of the dividend, so this can be negative;
		// getClockBearing adds 360 once to bring it into range.
		float adjustedBearing = (target.bearing + track - trueTrack) % 360f;
		
		int relBearing = getClockBearing(adjustedBearing);

		String fullString = String.format("Traffic advisory. %d o'clock %s. %s.", relBearing, relAlt, relRange);

		SpeechManager.getInstance().speak(fullString);
	}
	
	/**
	 * Uses the same range, height and clock wording as speakAdvisory but with a "Traffic alert!"
	 * prefix; update calls it for the nearest alerting target.
	 */
	private void speakAlert(TrafficTarget target) {
		String relRange = "";
		if (target.rangeMiles > 2)
			relRange = String.format("%d miles", (int)target.rangeMiles);
		else {
			if(target.rangeMiles % 1 == 0)
				relRange = String.format("%d mile", (int)target.rangeMiles);
			else
				relRange = String.format("%.1f mile", target.rangeMiles);
			if (target.rangeMiles != 1)
				relRange = relRange  + "s";
		}

		String relAlt = "low";
		if (Math.abs(target.relativeAltitude) < 100)
			relAlt = "same altitude";
		else if(target.relativeAltitude < 0)
			relAlt = "low";
		else
			relAlt = "high";

		LocationData location = Application.getInstance().getLastLocation();
		if(location == null)
			return;
		float trueTrack = location.trueTrack;
		int track = (int)(location.trueTrack - location.magTrack);
		float adjustedBearing = (target.bearing + track - trueTrack) % 360f;
		int relBearing = getClockBearing(adjustedBearing);

		String fullString = String.format("Traffic alert! %d o'clock %s. %s.", relBearing, relAlt, relRange);

		SpeechManager.getInstance().speak(fullString);
	}

	/**
	 * Fills bearing, rangeMiles and relativeAltitude from the ownship fix. If there is no fix or
	 * the target has no position, the previous values stay.
	 */
	private void updateRelativePosition(TrafficTarget target) {
		LocationData ownship = Application.getInstance().getLastLocation(); 

		if (ownship == null || Double.isNaN(target.latitude) || Double.isNaN(target.longitude))
			return;

		Location targetLocation = new Location("temp");
		targetLocation.setLatitude(target.latitude);
		targetLocation.setLongitude(target.longitude);

		// Location.bearingTo returns degrees east of true north in the range -180 to 180,
		// truncated here to whole degrees.
		target.bearing = (int)ownship.location.bearingTo(targetLocation);
		// meters to nautical miles
		target.rangeMiles = ownship.location.distanceTo(targetLocation) * 0.000539957f;

		// Pressure altitude is used only when the target reports pressure altitude and the
		// barometric value is not NaN; otherwise the ownship GPS altitude is used. Metres become
		// feet, so 1000 m gives 3280 ft, and a target at 4000 ft ends up 720 ft high.
		float altitude = Application.getInstance().getPressureAltitude();
		if(Float.isNaN(altitude) || !target.isPressureAltitude)
			altitude = (float)Application.getInstance().getLastLocation().altitude;
		float altitudeFeet = altitude*3.28084f;
		target.relativeAltitude = target.altitude - (int)altitudeFeet;
	}

	/**
	 * Maps a relative bearing to a clock hour in 30-degree sectors centred on each hour, so 15 up
	 * to 45 is 1 o'clock. Inputs from -360 up to 0 are shifted by one turn. Values that match no
	 * branch, such as exactly 0 or 345, fall through to the default of 12.
	 */
	public static int getClockBearing(float bearing) {
		if(bearing < 0) bearing += 360f;

		int relBearing = 12;

		if(bearing > 345 || (bearing > 0 && bearing < 15))
			relBearing = 12;
		else if(bearing >= 15 && bearing < 45) 
			relBearing = 1;
		else if(bearing >= 45 && bearing < 75) 
			relBearing = 2;
		else if(bearing >= 75 && bearing < 105) 
			relBearing = 3;
		else if(bearing >= 105 && bearing < 135) 
			relBearing = 4;
		else if(bearing >= 135 && bearing < 165) 
			relBearing = 5;
		else if(bearing >= 165 && bearing < 195) 
			relBearing = 6;
		else if(bearing >= 195 && bearing < 225) 
			relBearing = 7;
		else if(bearing >= 225 && bearing < 255) 
			relBearing = 8;
		else if(bearing >= 255 && bearing < 285) 
			relBearing = 9;
		else if(bearing >= 285 && bearing < 315) 
			relBearing = 10;
		else if(bearing >= 315 && bearing < 345) 
			relBearing = 11;

		return relBearing;

	}

	/**
	 * Lazy singleton; the first call creates the instance.
	 */
	public static TrafficManager getInstance() {
		if (instance == null)
			instance = new TrafficManager();

		return instance;
	}

	public void addTarget(TrafficTarget target) {
		targets.add(target);
	}

	public void clearTargets() {
		targets.clear();
	}
	
	public void enableAudioAlerts(boolean enable) {
		audioAlertsEnabled = enable;
	}

	/**
	 * px is used as latitude and py as longitude, and radius is compared with Location.distanceTo,
	 * so it is in metres. Excluded targets are skipped, and distance is measured to the
	 * extrapolated predicted position, not the last reported one.
	 */
	public List<TrafficTarget> getNearestTraffic(double px, double py, double radius) {
		Location location = new Location("");
		location.setLatitude(px);
		location.setLongitude(py);

		Location firenzeLocation = new Location("");
		List<TrafficTarget> nearestTracks = new ArrayList<TrafficTarget>();
		synchronized (targets) {
			for (TrafficTarget aircraft : targets) {
				if (aircraft.isExcluded)
					continue;
				firenzeLocation.setLatitude(aircraft.predictedLatitude);
				firenzeLocation.setLongitude(aircraft.predictedLongitude);

				if (location.distanceTo(firenzeLocation) < radius)
					nearestTracks.add(aircraft);
			}
		}

		return nearestTracks;
	}

	/**
	 * Linear search that returns the first target with a matching id, or null.
	 */
	public TrafficTarget getTargetById(int targetId) {
		synchronized (targets) {
			for (TrafficTarget track : targets) {
				if (track.targetId == targetId)
					return track;
			}
		}

		return null;
	}

	/**
	 * Returns a copy taken under the lock, so callers can iterate it while other threads keep
	 * adding and removing targets.
	 */
	public List<TrafficTarget> getTargets() {
		synchronized (targets) {
			return new ArrayList<TrafficTarget>(targets);
		}
	}

	/**
	 * Lower-cases with Locale.US so comparisons do not depend on the device language; a null
	 * argument throws NullPointerException.
	 */
	public void setOwnshipCallsign(String ownshipCallsign) {
		this.ownshipCallsign = ownshipCallsign.toLowerCase(Locale.US);
	}

	/**
	 * True when any target other than our own callsign passes isAlert. Relative positions are not
	 * recomputed here, so the result reflects the ranges from the last update.
	 */
	public boolean trafficAlert() {
		boolean alert = false;

		synchronized (targets) {
			TrafficTarget alertTarget = null;
			for (TrafficTarget target : targets) {
				if (target.callsign != null && target.callsign.toLowerCase(Locale.US).equals(ownshipCallsign))
					continue;
				if(!target.isAlert())
					continue;
				if (alertTarget == null || target.rangeMiles < alertTarget.rangeMiles)
					alertTarget = target;
			}

			alert = alertTarget != null;
		}

		return alert;
	}

	public void update() {
		TrafficTarget alertTarget = null;
		TrafficTarget advisoryTarget = null;
		synchronized (targets) {
			// drop stale targets and our own aircraft
			Iterator<TrafficTarget> iterator = targets.iterator();
			while (iterator.hasNext()) {
				TrafficTarget target = iterator.next();
				// A target is dropped when it has gone more than 60 seconds without an update, or
				// when its callsign matches ownship ignoring case.
				if (System.currentTimeMillis() - 60000 > target.lastUpdateTime 
						|| (target.callsign != null && target.callsign.toLowerCase(Locale.US).equals(ownshipCallsign)))
					iterator.remove();
			}

			for (TrafficTarget target : targets) {
				// Entries flagged as ownship keep their relative fields and are not recomputed.
				if (!target.isOwnship)
					updateRelativePosition(target);

				// The nearest alert and the nearest advisory are tracked separately; the else-if
				// keeps an alerting target out of the advisory choice.
				if (!target.isExcluded && target.isAlert()) {
					if (alertTarget == null || target.rangeMiles < alertTarget.rangeMiles)
						alertTarget = target;
				} else if (!target.isExcluded && target.isAdvisory()) {
					if (advisoryTarget == null || target.rangeMiles < advisoryTarget.rangeMiles)
						advisoryTarget = target;
				}
			}
		}

		// Speech happens outside the lock. An alert repeats at most every 15 seconds; an advisory
		// is spoken only when nothing is alerting, and at most every 30 seconds.
		if(audioAlertsEnabled) {
			if (alertTarget != null && System.currentTimeMillis() - lastAlertTime > 15000) {
				speakAlert(alertTarget);
				lastAlertTime = System.currentTimeMillis();
			} else if (alertTarget == null && advisoryTarget != null && System.currentTimeMillis() - lastAdvisoryTime > 30000) {
				speakAdvisory(advisoryTarget);
				lastAdvisoryTime = System.currentTimeMillis();
			}
		}
		// Resetting to 0 lets a target that appears later be announced on the next update instead
		// of waiting out the interval.
		if(alertTarget == null) lastAlertTime = 0L;
		if(advisoryTarget == null) lastAdvisoryTime = 0L;
	}

	/**
	 * Removes the entry with the same targetId and appends the new object, so the replaced target
	 * moves to the end of the list. When no entry matches, the new target is simply appended.
	 */
	public void updateTarget(TrafficTarget target) {
		TrafficTarget oldTarget = getTargetById(target.targetId);
		targets.remove(oldTarget);
		targets.add(target);
	}	
}
