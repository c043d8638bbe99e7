/*
 * Data holder for one TAF report: station, issue and validity times, position, raw text and its
 * array of forecast elements.
 */
package com.velterio.skynav.webservices;

import org.joda.time.DateTime;

public class Taf {

    public String StationID;
    public DateTime BulletinTime;
    public DateTime IssueTime;
    public DateTime ValidFrom;
    public DateTime ValidTo;
    public Float Latitude;
    public Float Longitude;
    public Float ElevationM;
    public String RawText;
    public String Remarks;
    public TafForecastElement[] Forecast;
}
