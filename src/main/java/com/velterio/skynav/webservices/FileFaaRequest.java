/*
 * Serializable request payload for filing a flight plan, holding pilot, aircraft, route, timing,
 * fuel, souls on board and contact fields. It declares no serialVersionUID, so the JVM derives one
 * from the class's shape.
 */
package com.velterio.skynav.webservices;

import java.io.Serializable;

public class FileFaaRequest implements Serializable {
	
	public String PilotId;
	public String DestinationContactName;
	public String DestinationPhoneNumber;
	public String TailNumber;
	public String AircraftTypeCode;
	public int NumberOfAircraft;
	public String HomeBaseIdent;
	public int TrueAirspeed;
	public String DeparturePoint;
	public String DestinationPoint;
	public String Alternate;
	public String Route;
	public String DepartureTime;
	public String ETE;
	public boolean Heavy;
	public String Altitude;
	public String FuelOnBoard;
	public String FlightRules;
	public int SoulsOnBoard;
	public String Color;
	public String Remarks;
	public String EquipmentCode;
	public String ConfirmationEmail;
	
}
