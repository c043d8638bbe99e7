/*
 * Copies the decoder's current ADS-B location into a new Location with provider "ADSB". A further
 * copy goes to the application's onLocationChanged, so the application receives its own object
 * rather than the decoder's.
 */
package com.velterio.skynav.adsb;

import android.location.Location;

import com.velterio.skynav.Application;

class LocationUpdateRunnable implements Runnable {

	final Decoder source;

	LocationUpdateRunnable(Decoder decoder) {
		source = decoder;
	}

	@Override
	public void run() {
		Location location = new Location("ADSB");
		// Only time, accuracy, position, altitude, speed and bearing are carried over.
		location.setTime(source.location.getTime());
		location.setAccuracy(source.location.getAccuracy());
		location.setLatitude(source.location.getLatitude());
		location.setLongitude(source.location.getLongitude());
		location.setAltitude(source.location.getAltitude());
		location.setSpeed(source.location.getSpeed());
		location.setBearing(source.location.getBearing());

		Application.getInstance().onLocationChanged(new Location(location));
	}

}
