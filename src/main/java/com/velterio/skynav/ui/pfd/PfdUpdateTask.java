/*
 * Refreshes a PfdView from attitude and position data, then queues the view's redrawTask about 16
 * ms later. Each run reads roll, pitch, yaw and g from the AHRSManager singleton and the last fix
 * from Application. It picks heading, speed and altitude sources from the view's flags, pushes the
 * values into the view and invalidates it. Bearing and distance to the active route's next
 * waypoint are recomputed at most about once per second, gated by lastUpdateTime.
 */
package com.velterio.skynav.ui.pfd;

import android.location.Location;

import com.velterio.skynav.Application;
import com.velterio.skynav.ahrs.AHRSManager;
import com.velterio.skynav.entities.LocationData;
import com.velterio.skynav.entities.Waypoint;

class PfdUpdateTask implements Runnable {
	final PfdView pfdView;
	
	PfdUpdateTask(PfdView pfdView) {
		this.pfdView = pfdView;
		// Starting the clock at construction means the first bearing and distance update comes
		// only after more than a second has passed.
		this.lastUpdateTime = System.currentTimeMillis();
	}

	long lastUpdateTime;
	
	/**
	 * Converts the true bearing from loc1 to loc2 into a magnetic track, using loc1's latitude,
	 * longitude and altitude.
	 */
	private float getMagneticTrackBetween(Location loc1, Location loc2) {
		float trueTrack = loc1.bearingTo(loc2);
		float magTrack = LocationData.getMagneticTrack(loc1.getLatitude(), loc1.getLongitude(), loc1.getAltitude(), trueTrack);
		
		return magTrack;
	}

	@Override
	public void run() {
		float roll, pitch, heading;
		AHRSManager mgr = AHRSManager.getInstance();
		LocationData loc = Application.getInstance().getLastLocation();

		// Throttles the waypoint work: with a route active, it runs only once more than 1000 ms
		// have passed since the last waypoint update.
		if(System.currentTimeMillis() - this.lastUpdateTime > 1000 && Application.getInstance().getActiveRoute() != null) {
			Waypoint wpt = Application.getInstance().getActiveRoute().getNextWaypoint();
			if(wpt != null) {
				pfdView.setBearing((int)getMagneticTrackBetween(loc.location, wpt.getLocation()));
				
				float distance = loc.location.distanceTo(wpt.getLocation());
				
				pfdView.setDistNext(distance);
			}
		
			// The timestamp is reset even when there is no next waypoint, so the one-second wait
			// starts again either way.
			this.lastUpdateTime = System.currentTimeMillis();
		}
		
		roll = mgr.getRoll();
		pitch = mgr.getPitch();

		// Heading comes from the AHRS yaw when the view wants magnetic heading, and otherwise from
		// the GPS magnetic track.
		if(pfdView.useMagneticHeading) {
			heading = mgr.getYaw();
		}
		else {
			heading = loc.magTrack;
		}

		pfdView.setSpeedUnits(pfdView.displaySpeedUnits);

		pfdView.setPitch(pitch);
		pfdView.setRoll(roll);
		pfdView.setHeading(heading);
		pfdView.setG(mgr.getG());
		pfdView.setHealth(1.0f);
		// GPS counts as valid only if the last fix is less than 5000 ms old by system time.
		pfdView.setGpsIsValid((System.currentTimeMillis() - loc.systemTime < 5000));
		
		if(pfdView.displayIAS) {
			float ias = Application.getInstance().getIndicatedAirspeed();
			
			// NaN airspeed is shown as 0 rather than being passed to the view.
			pfdView.setSpeed(Float.isNaN(ias) ? 0 : ias);
		}
		else {
			pfdView.setSpeed(loc.getSpeed(LocationData.SpeedUnits.METERS_PER_SECOND));
		}
		
		if(pfdView.displayPressureAlt) {
			float pressureAlt = Application.getInstance().getCorrectedPressureAltitude();
			
			pfdView.setAltitude(Float.isNaN(pressureAlt) ? 0 : pressureAlt);
		}
		else {
			pfdView.setAltitude((float)loc.altitude);
		}
		
		pfdView.invalidate();
		
		// Removing any pending redrawTask before posting leaves at most one queued copy on the
		// handler.
		pfdView.handler.removeCallbacks(pfdView.redrawTask);
		pfdView.handler.postDelayed(pfdView.redrawTask, 16);	// ~60fps
	}

}
