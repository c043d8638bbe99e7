/*
 * Position and last-seen time of an ADS-B ground station. Equality and hashing use only latitude
 * and longitude, so two reports from the same place match whatever their timestamps. setTimestamp
 * refreshes the time of an existing entry.
 */
package com.velterio.skynav.adsb;

public class GroundStation {

    private float latitude;

    private float longitude;

    private long timestamp;

    public GroundStation() {
    }

    public GroundStation(float latitude, float longitude, long timestamp) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.timestamp = timestamp;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (GroundStation.class != obj.getClass())
            return false;
        GroundStation other = (GroundStation) obj;
        // floatToIntBits compares exact bits, so NaN equals NaN while 0.0f and -0.0f are
        // different.
        if (Float.floatToIntBits(latitude) != Float.floatToIntBits(other.latitude))
            return false;
        if (Float.floatToIntBits(longitude) != Float.floatToIntBits(other.longitude))
            return false;
        return true;
    }

    /**
     * Milliseconds since the stored timestamp. With the no-argument constructor the timestamp is
     * 0, so the age is the whole current epoch time.
     */
    public long getAge() {
        return System.currentTimeMillis() - timestamp;
    }

    public float getLatitude() {
        return latitude;
    }

    public float getLongitude() {
        return longitude;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Built from the same two fields as equals, which keeps hash and equality consistent.
        result = prime * result + Float.floatToIntBits(latitude);
        result = prime * result + Float.floatToIntBits(longitude);
        return result;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

}
