package com.velterio.skynav.entities;

import org.joda.time.DateTime;

/**
 * Holds one decoded METAR observation: station, position, time, wind, visibility, sky and ceiling,
 * temperatures and pressures, and raw remarks. It derives a flight category from ceiling and
 * visibility.
 */
public class Metar {
	public int id;
	
	public String code;
	
	public Coordinate coords = new Coordinate();
	
	public DateTime observationTime;
	
	public Integer windDir;
	
	public Integer windGust;
	
	public Integer windSpeed;
	
	public Float visibility = null;
	
	public String skyCondition = "";
	
	public Integer ceiling;
	
	public Float temp;
	
	public Float dewpoint;
	
	public Float altimeter;
	
	public Float seaLevelPressure;
	
	public String stationCode;
	
	public String stationName = "";
	
	public String type = "";
	
	public String remarks = "";

	public String dataSource;
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((altimeter == null) ? 0 : altimeter.hashCode());
		result = prime * result + ((ceiling == null) ? 0 : ceiling.hashCode());
		result = prime * result + ((code == null) ? 0 : code.hashCode());
		result = prime * result
				+ ((dataSource == null) ? 0 : dataSource.hashCode());
		result = prime * result
				+ ((dewpoint == null) ? 0 : dewpoint.hashCode());
		result = prime * result + id;
		result = prime * result + ((remarks == null) ? 0 : remarks.hashCode());
		result = prime
				* result
				+ ((seaLevelPressure == null) ? 0 : seaLevelPressure.hashCode());
		result = prime * result
				+ ((skyCondition == null) ? 0 : skyCondition.hashCode());
		result = prime * result
				+ ((stationCode == null) ? 0 : stationCode.hashCode());
		result = prime * result
				+ ((stationName == null) ? 0 : stationName.hashCode());
		result = prime * result + ((temp == null) ? 0 : temp.hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		result = prime * result
				+ ((visibility == null) ? 0 : visibility.hashCode());
		result = prime * result + ((windDir == null) ? 0 : windDir.hashCode());
		result = prime * result
				+ ((windGust == null) ? 0 : windGust.hashCode());
		result = prime * result
				+ ((windSpeed == null) ? 0 : windSpeed.hashCode());
		return result;
	}
	
	/**
	 * Gets a text string describing flight conditions based on visibility and ceiling
	 * @return flight condition string
	 */
	public String getFlightCondition() {
		// Both values are needed; if either is null the result is the empty string.
		if (ceiling != null && visibility != null){
			
			//VFR Visual Flight Rules
			if(ceiling >= 1000 && visibility >= 3) {
				// Example: ceiling 3500 with visibility 6 is VFR, but ceiling 3000 with visibility
				// 10 is MVFR because both bounds are strict here.
				if(ceiling > 3000 && visibility > 5)
					return "VFR";
				else
					return "MVFR";
	        } else if (ceiling >= 500 && visibility >= 1){
	        	// Reached when ceiling is under 1000 or visibility under 3, yet ceiling is at
	        	// least 500 and visibility at least 1; for example 800 and 2.
	        	return "IFR";
	        } else {
	        	// Anything lower, such as ceiling 400 with any visibility, is LIFR.
	        	return "LIFR";
	        }
		} else {
			return "";
		}
	}
}
