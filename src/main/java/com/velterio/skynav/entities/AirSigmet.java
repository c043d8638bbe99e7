/*
 * Holds one weather advisory area of one of four kinds, with its outline as a JTS polygon, its
 * issue and expiry times as Joda DateTimes, and several text fields.
 */
package com.velterio.skynav.entities;

import com.vividsolutions.jts.geom.Polygon;

import org.joda.time.DateTime;

public class AirSigmet {

    public enum AirSigmetType {
        SIGMET,
        SIERRA,
        TANGO,
        ZULU
    }

    public int id;

    public AirSigmetType type;

    public Polygon bounds;

    /**
     * Each text field starts as an empty string rather than null.
     */
    public String code = "";

    public DateTime issueDate;

    public DateTime expireDate;

    public String description = "";

    public String condition = "";

    public String hazardType = "";

    public String issuer = "";

    public String dataSource = "";
}
