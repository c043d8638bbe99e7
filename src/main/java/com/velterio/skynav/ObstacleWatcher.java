/*
 * A process-wide singleton whose update is called per location fix. It reads the last location
 * from Application and checks that alerts are on, the speed is high enough and the repeat interval
 * has passed. It then queries ObstacleData, created on first use, for a box around the aircraft,
 * and speaks through SpeechManager. lastAlertTime is the only state kept between calls, and it is
 * set only when a warning is spoken.
 */
package com.velterio.skynav;

import android.location.Location;

import com.velterio.skynav.data.ObstacleData;
import com.velterio.skynav.entities.LocationData;
import com.velterio.skynav.entities.Obstacle;
import com.velterio.skynav.entities.RectD;

import java.util.Locale;

/**
 * Watches the obstacles around the aircraft on each fix and speaks a warning for the nearest one
 * within a mile whose top is less than 500 feet below the aircraft, at most every 30 seconds, while
 * flying.
 */
public class ObstacleWatcher {

	/**
	 * The half-width of the search box: one arc-minute each way in latitude and longitude.
	 */
	private static final double RANGE_DEGREES = 1.0 / 60.0;
	private static final float WARNING_RANGE_METERS = 1852f;
	private static final int CLEARANCE_FEET = 500;
	private static final float MIN_SPEED_METERS_PER_SECOND = 20f;
	private static final long REPEAT_MILLIS = 30000;

	private static ObstacleWatcher instance;

	private ObstacleData obstacleData;
	private boolean audioAlertsEnabled = true;
	private long lastAlertTime = 0L;

	public static synchronized ObstacleWatcher getInstance() {
		if (instance == null) {
			instance = new ObstacleWatcher();
		}
		return instance;
	}

	public void enableAudioAlerts(boolean enable) {
		audioAlertsEnabled = enable;
	}

	public void update() throws Exception {
		LocationData ownship = Application.getInstance().getLastLocation();
		// lastAlertTime starts at 0, so the first fast fix always passes the timer. Below 20 m/s
		// no obstacles are checked at all.
		if (!audioAlertsEnabled || ownship == null || ownship.speedMetersPerSecond < MIN_SPEED_METERS_PER_SECOND
				|| System.currentTimeMillis() - lastAlertTime < REPEAT_MILLIS) {
			return;
		}

		if (obstacleData == null) {
			obstacleData = new ObstacleData();
		}
		// Converts metres to feet. For example, 1000 m gives 3280 ft, so 2780 is passed as the
		// query's height argument.
		int altitudeFeet = (int) (ownship.altitude * 3.28084);
		RectD bounds = new RectD(ownship.longitude - RANGE_DEGREES, ownship.latitude + RANGE_DEGREES,
				ownship.longitude + RANGE_DEGREES, ownship.latitude - RANGE_DEGREES);

		Obstacle nearest = null;
		// Starting at the warning range means only obstacles within 1852 m can be chosen. The <=
		// test lets a later obstacle at an equal distance replace an earlier one.
		float nearestDistance = WARNING_RANGE_METERS;
		// One Location object is reused for every obstacle in the loop, to avoid allocating one
		// each time.
		Location obstacleLocation = new Location("obstacle");
		for (Obstacle obstacle : obstacleData.getObstaclesWithinBounds(bounds, altitudeFeet - CLEARANCE_FEET)) {
			obstacleLocation.setLatitude(obstacle.coordinate.y);
			obstacleLocation.setLongitude(obstacle.coordinate.x);
			float distance = ownship.location.distanceTo(obstacleLocation);
			if (distance <= nearestDistance) {
				nearest = obstacle;
				nearestDistance = distance;
			}
		}

		if (nearest != null) {
			lastAlertTime = System.currentTimeMillis();
			// For example, heightMSL 1200 at 926 m speaks "Obstacle. 1200 feet. 0.5 miles."
			// Locale.US keeps a decimal point whatever the device locale.
			SpeechManager.getInstance().speak(String.format(Locale.US, "Obstacle. %d feet. %.1f miles.",
					nearest.heightMSL, nearestDistance / 1852f));
		}
	}
}
