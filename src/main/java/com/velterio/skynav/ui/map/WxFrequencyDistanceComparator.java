/*
 * Orders weather frequencies nearest first by Location.distanceTo from one fixed location, using
 * each frequency's stored coordinates.
 */
package com.velterio.skynav.ui.map;

import android.location.Location;

import com.velterio.skynav.data.AirportData;

import java.util.Comparator;

class WxFrequencyDistanceComparator implements Comparator<AirportData.WxCommFrequency> {
    final NearestWxActivity.WxFrequencyLoadTask task;
    final Location location;
    WxFrequencyDistanceComparator(NearestWxActivity.WxFrequencyLoadTask task, Location location) {
        this.task = task;
        this.location = location;
    }
    public int compare(AirportData.WxCommFrequency item1, AirportData.WxCommFrequency item2) {
        // Coordinates hold longitude in x and latitude in y, so y is used for setLatitude.
        Location loc1 = new Location("");
        loc1.setLatitude(item1.coordinates.y);
        loc1.setLongitude(item1.coordinates.x);
        Location loc2 = new Location("");
        loc2.setLatitude(item2.coordinates.y);
        loc2.setLongitude(item2.coordinates.x);
        // Returns -1, 1 or 0 by comparing the two distances; for example, 5000 m against 800 m
        // gives 1, and equal distances give 0.
        return (location.distanceTo(loc1) < location.distanceTo(loc2)) ? -1 : (location.distanceTo(loc1) > location.distanceTo(loc2)) ? 1 : 0;
    }
}
