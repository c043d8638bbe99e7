/*
 * Serializable request payload for a briefing. It carries route, endpoints, timing, aircraft,
 * altitude and output options as public fields.
 */
package com.velterio.skynav.webservices;

import java.io.Serializable;

public class DuatsBriefingRequest implements Serializable {
	
	/**
	 * The fixed ID keeps Java serialization compatible for as long as the fields stay the same.
	 */
	private static final long serialVersionUID = 4871661693968365843L;
	
	public String Route;
	public String PilotId;
	public String DeparturePoint;
	public String DestinationPoint;
	public String TailNumber;
	public String AlternateDestination;
	public String TimeZone;
	public String DepartureTime;
	public String ETE;
	public int Altitude;
	public boolean SendEmailConfirmation;
	public boolean PlainLanguage;
	public int WeatherWidth;
	public int WindsWidth;
}
