/*
 * A serializable GPS fix holding position, altitude, true and magnetic track, speed and time, with
 * helpers for converting speeds and distances and for moving between true and magnetic tracks.
 * Magnetic values come from Android's GeomagneticField, which is always evaluated at the current
 * system time, not at the fix time. The platform Location is transient, so readObject rebuilds it
 * from latitude, longitude and time after deserializing.
 */
package com.velterio.skynav.entities;

import android.hardware.GeomagneticField;
import android.location.Location;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class LocationData implements Serializable {
	
	public enum SpeedUnits {
		METERS_PER_SECOND,
		MILES_PER_HOUR,
		KILOMETERS_PER_HOUR,
		KNOTS
	}

	private static final long serialVersionUID = -2703209046307114368L;

	public double latitude;

    public double longitude;

    public double altitude;

    public float trueTrack;

    public float magTrack;

    public float speedMetersPerSecond;

    /**
     * Starts at -1 and groundElevation at 0; neither constructor sets them.
     */
    public float altitudeAGL = -1.0f;

    public float groundElevation = 0.0f;

    public float lateralAccel;

    public float yawRate;

    public long timeUTC;

    /**
     * Records the wall-clock time when the object was made, separately from the fix time in
     * timeUTC.
     */
    public long systemTime = System.currentTimeMillis();

    /**
     * Transient because Location is not serialized with this class; it is rebuilt in readObject.
     */
    public transient Location location;

    /**
     * This constructor sets only position and time, so altitude, tracks and speed stay 0.
     */
    public LocationData(double latitude,
                        double longitude,
                        long utc) {

        this.latitude = latitude;
        this.longitude = longitude;
        this.timeUTC = utc;

        // An empty provider string; the Location holds only latitude, longitude and time.
        location = new Location("");
        location.setLatitude(this.latitude);
        location.setLongitude(this.longitude);
        location.setTime(this.timeUTC);
    }

    /**
     * Keeps the given Location and copies its fields; magTrack is derived from the bearing by way
     * of getMagneticTrack.
     */
    public LocationData(Location l) {

        this.location = l;

        // deconstruct location object
        latitude = l.getLatitude();
        longitude = l.getLongitude();
        altitude = l.getAltitude();
        trueTrack = l.getBearing();
        magTrack = LocationData.getMagneticTrack(
                latitude,
                longitude,
                altitude,
                trueTrack);
        speedMetersPerSecond = l.getSpeed();
        timeUTC = l.getTime();
    }

    /**
     * Converts the stored meters per second; for example 10 m/s gives 36 km/h, about 22.37 mph or
     * about 19.44 knots.
     */
    public float getSpeed(SpeedUnits targetUnits) {
        switch(targetUnits) {
            case KILOMETERS_PER_HOUR:
                return this.speedMetersPerSecond * 3.6f;
            case MILES_PER_HOUR:
                return this.speedMetersPerSecond * 2.2369363f;
            case KNOTS:
                return (float)(this.speedMetersPerSecond * 1.94384449);
            default:
                return this.speedMetersPerSecond;
        }
    }

    /**
     * Converts a distance in meters; for example 1852 m times 0.000539956803 is about 1.0 nautical
     * mile, and 1609.344 m gives about 1.0 statute mile.
     */
    public static float metersToOtherUnit(float meters,
                                          SpeedUnits targetUnits) {
        switch(targetUnits) {
            case METERS_PER_SECOND:
                return meters;
            case MILES_PER_HOUR:
                return (float)(meters * 0.000621371192);
            case KNOTS:
                return (float)(meters * 0.000539956803);
            default:
                return meters;
        }
    }

    /**
     * Scales a speed in meters per second with factors like those of getSpeed, with fewer digits:
     * 10 m/s gives about 22.37 mph or about 19.44 knots.
     */
    public static float speedToOtherUnit(float metersPerSecond,
                                         SpeedUnits targetUnits) {
        switch(targetUnits) {
            case METERS_PER_SECOND:
                return metersPerSecond;
            case MILES_PER_HOUR:
                return (float)(metersPerSecond * 2.23694);
            case KNOTS:
                return (float)(metersPerSecond * 1.94384);
            default:
                return metersPerSecond;
        }
    }

    /**
     * Declination is positive east of true north, so it is subtracted: true 10 with declination 15
     * gives -5, which wraps to 355.
     */
    public static float getMagneticTrack(double latitude,
                                         double longitude,
                                         double altitude,
                                         float trueTrack) {

        GeomagneticField geo = new GeomagneticField(
                (float) latitude,
                (float) longitude,
                (float) altitude,
                System.currentTimeMillis());
        float magTrack = trueTrack - geo.getDeclination();
        // After this step the value is at least 0, and the final modulo folds results of 360 or
        // more back into range: true 350 with declination -15 gives 365, then 5.
        if (magTrack < 0)
            magTrack += 360;

        return magTrack % 360;
    }

    public static float getTrueTrack(double latitude,
                                     double longitude,
                                     double altitude,
                                     float magnetTrack) {

        GeomagneticField geo = new GeomagneticField(
                (float) latitude,
                (float) longitude,
                (float) altitude,
                System.currentTimeMillis());
        // The inverse of getMagneticTrack: magnetic 355 with declination 15 gives 370, which the
        // modulo turns into 10.
        float trueTrack = magnetTrack + geo.getDeclination();
        if (trueTrack < 0)
            trueTrack += 360;

        return trueTrack % 360;
    }

    /**
     * Uses this fix's position and altitude but the current time, like the static helpers.
     */
    public float getMagneticDeclination() {
        GeomagneticField geo = new GeomagneticField(
                (float) latitude,
                (float) longitude,
                (float) altitude,
                System.currentTimeMillis());
        return geo.getDeclination();
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
    }

    /**
     * Only latitude, longitude and time go back into the rebuilt Location; altitude, bearing and
     * speed stay only in the fields.
     */
    private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        this.location = new Location("");
        this.location.setLatitude(this.latitude);
        this.location.setLongitude(this.longitude);
        this.location.setTime(this.timeUTC);
    }
}
