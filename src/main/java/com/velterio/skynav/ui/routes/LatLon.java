/*
 * Plain mutable pair of latitude and longitude held as public floats.
 */
package com.velterio.skynav.ui.routes;

public class LatLon {
    public float Lat;
    public float Lon;
}
