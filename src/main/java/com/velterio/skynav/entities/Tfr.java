package com.velterio.skynav.entities;

import com.vividsolutions.jts.geom.MultiPolygon;

import org.joda.time.DateTime;

/**
 * Holds one temporary flight restriction: its ids, a JTS multipolygon outline, upper and lower
 * altitudes with their type text, effective, end and issue dates, and descriptive text.
 */
public class Tfr {
	public int id;
	
	public int tfr_id;
	
	public String notam_id;
	
	public MultiPolygon geometry;
	
	/**
	 * Each text field initialized here starts as an empty string rather than null.
	 */
	public String tfr_area = "";
	
	public String tfr_type = "";
	
	public String purpose_desc  = "";
	
	public String desc_html  = "";
	
	public String comment  = "";
	
	public int upper_alt;
	
	public String upper_alt_type;
	
	public int lower_alt;
	
	public String lower_alt_type;
	
	public DateTime effective_date;
	
	public DateTime end_date;
	
	public DateTime issue_date;
	
	public String name = "";
}
