/*
 * Holds the wind and temperature values for one altitude, with forecast validity and model run
 * times, as a serializable record.
 */
package com.velterio.skynav.entities;

import java.io.Serializable;

import org.joda.time.DateTime;

public class WindsAloft implements Serializable {
	public DateTime ForecastValidFrom;
	public DateTime ModelRunTime;
	public float Altitude;
	public float Temperature;
	public float WindDirection;
	public float WindSpeed;
	public float WindU;
	public float WindV;
	public float Headwind;
}
