package com.velterio.skynav.entities;

import org.joda.time.DateTime;

/**
 * Holds one terminal forecast: station ident and name, position, forecast time, raw text and data
 * source.
 */
public class Taf {
	public int id;
	
	public Coordinate coords = new Coordinate();
	
	public DateTime forecastTime;
	
	public String ident;
	
	public String rawText;
	
	public String stationName;
	
	public String dataSource;
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((dataSource == null) ? 0 : dataSource.hashCode());
		result = prime * result + id;
		result = prime * result + ((ident == null) ? 0 : ident.hashCode());
		result = prime * result + ((rawText == null) ? 0 : rawText.hashCode());
		result = prime * result
				+ ((stationName == null) ? 0 : stationName.hashCode());
		return result;
	}
}
