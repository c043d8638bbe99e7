/*
 * Holds one airspace volume as a JTS multipolygon with its class, floor and ceiling altitudes, and
 * flags that say whether each limit is above ground or above sea level.
 */
package com.velterio.skynav.entities;

import com.vividsolutions.jts.geom.MultiPolygon;

import java.util.Locale;

public class Airspace {

    public int id;
    public String airspaceClass;
    public int floor;
    public int ceiling;
    public MultiPolygon geometry;
    public String name = "";
    public boolean floorAGL;
    public boolean ceilingAGL;
    public boolean custom = false;

    /**
     * Example: name "Alpha", class B, ceiling 10000 MSL, floor 0 AGL gives "Alpha - CLASS B -
     * CEILING: 10000ft MSL - FLOOR: 0ft AGL"; Locale.US keeps the digits ASCII.
     */
    public String toString() {
        return String.format(Locale.US,
                "%s - CLASS %s - CEILING: %d%s - FLOOR: %d%s",
                name,
                airspaceClass,
                ceiling,
                ceilingAGL ? "ft AGL" : "ft MSL",
                floor,
                floorAGL ? "ft AGL" : "ft MSL");
    }
}
