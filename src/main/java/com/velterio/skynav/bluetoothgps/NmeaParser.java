/*
 * Turns a single NMEA line into a partial Location. $GPGGA gives time, position, accuracy and
 * altitude, $GPRMC gives speed and bearing, and any other sentence yields null. A parse error
 * partway through a sentence is printed, and the partly filled location is still returned.
 */
package com.velterio.skynav.bluetoothgps;

import android.location.Location;
import android.util.Log;

import java.util.Locale;

import org.joda.time.DateTimeZone;
import org.joda.time.MutableDateTime;

public class NmeaParser {
	
	/**
	 * Expects hhmmss and applies it to today's UTC date; fractional seconds are dropped. For
	 * example, "123519" becomes 12:35:19 UTC today.
	 */
	private static long parseTime(String timeString) {
		int hour = Integer.parseInt(timeString.substring(0,2));
		int minute = Integer.parseInt(timeString.substring(2,4));
		int second = Integer.parseInt(timeString.substring(4,6));
		
		MutableDateTime time = new MutableDateTime(DateTimeZone.UTC);
		time.setHourOfDay(hour);
		time.setMinuteOfHour(minute);
		time.setSecondOfMinute(second);

		return time.getMillis();
	}
	
	/**
	 * Expects ddmm.mmmm. For example, "4807.038" becomes 48 + 7.038/60 = 48.1173, negated when the
	 * hemisphere is not N.
	 */
	private static double parseLatitude(String latString, boolean north) {
		double deg = Double.parseDouble(latString.substring(0,2));
		double minutes = Double.parseDouble(latString.substring(2,latString.length()));
		
		Log.e("SkyNav", String.format(Locale.US, "lat: %f %f (%s)", deg, minutes, latString));
		
		double dd = deg + (minutes / 60.0);
		return dd * (north ? 1.0 : -1.0);
	}
	
	/**
	 * Expects dddmm.mmmm. For example, "01131.000" becomes 11 + 31/60 = 11.5167, negated when the
	 * hemisphere is not E.
	 */
	private static double parseLongitude(String lonString, boolean east) {
		double deg = Double.parseDouble(lonString.substring(0,3));
		double minutes = Double.parseDouble(lonString.substring(3,lonString.length()));
		
		Log.e("SkyNav", String.format(Locale.US, "lon: %f %f (%s)", deg, minutes, lonString));
		
		double dd = deg + (minutes / 60.0);
		return dd * (east ? 1.0 : -1.0);  
	}
	
	private static Location parseGga(String gga) {
		Location location = new Location("NmeaParser");
		
		try {
			String[] fields = gga.split(",");
			// A fix quality of 0 returns null, so the reader keeps its previously merged values.
			if (fields[6].equals("0")) // no fix
				return null;
			
			location.setTime(parseTime(fields[1]));
			location.setLatitude(parseLatitude(fields[2], fields[3].equals("N")));
			location.setLongitude(parseLongitude(fields[4], fields[5].equals("E")));
			
			// Multiplies HDOP by 5 to get metres; HDOP 0.9 gives an accuracy of 4.5 m.
			location.setAccuracy(Float.parseFloat(fields[8]) * 5); // horizontal dilution of precision
			
			location.setAltitude(Float.parseFloat(fields[9]) + Float.parseFloat(fields[11])); // altitude + height of geod above ellipsoid
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return location;
	}
	
	private static Location parseRmc(String rmc) {
		Location location = new Location("NmeaParser");
		
		try {
			String[] fields = rmc.split(",");
			// Status V returns null, so speed and bearing stay as before.
			if (fields[2].equals("V")) // status
				return null;

			float knots = Float.parseFloat(fields[7]); // ground speed in knots
			// For example, 22.4 knots times 0.5144445 gives about 11.52 m/s.
			location.setSpeed(knots * 0.5144445f); // convert to m/s
			
			location.setBearing(Float.parseFloat(fields[8])); // track angle
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		return location;
	}
	
	static public Location parse(String nmea) {
		// Compares the first six characters, so only the GP talker ID matches.
		String nmeaType = nmea.substring(0, 6);
		
		if (nmeaType.equals("$GPGGA"))
			return parseGga(nmea);
		else if (nmeaType.equals("$GPRMC"))
			return parseRmc(nmea);
		else
			return null;
	}
}
