package com.velterio.skynav.entities;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A serializable navaid waypoint carrying facility, frequency and channel, ownership and flight
 * service station details. Its type is the facility type and its short label is the ident.
 */
public class Navaid extends Waypoint implements Serializable {
	
	private static final long serialVersionUID = -1240390423695896709L;

	public String facility_type;
	public String owner_name;
	public String country;
	public Integer country_id;
	public String ident;
	public String effective_date;
	public Integer elevation_ft_msl;
	public String navaid_status;
	public String navaid_class;
	public String tacan_channel;
	public Integer power_output_watts;
	public String dot_dash_sequence;
	public Integer magnetic_variation;
	public Boolean auto_voice_ident;
	/**
	 * Starts as an empty list, so callers can add remarks without a null check.
	 */
	public ArrayList<String> remarks = new ArrayList<String>();
	public String navaid_channel;
	public String operator_name;
	public String hours_of_operation;
	public String fss_ident;
	public String fss_name;
	public String rdo_voice_call;
	public String tweb_phone_number;
	public String fss_hours;
	public String protected_freq_altitude;
	public Boolean public_use;
	public Boolean simultaneous_voice;
	
	@Override
	public String getType() {
		// The reported type is the facility_type text, not a fixed label as with City or
		// UserWaypoint.
		return this.facility_type;	
	}
	
	@Override
	public String getShortName() {
		// The short label is the ident field, not the Waypoint name.
		return ident;			
	}
}
