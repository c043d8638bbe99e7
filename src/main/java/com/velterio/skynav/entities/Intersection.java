package com.velterio.skynav.entities;

/**
 * A named waypoint of the intersection kind, with country, state, type and effective date.
 */
public class Intersection extends Waypoint {
	
	private static final long serialVersionUID = -4524359907456599995L;

	public Integer country_id;
	public String country_name;
	public String state_name;
	public String type;
	public String effective_date;
	
	@Override 
	public String getType() {
		// Returns the stored type text, which is null until something assigns it.
		return type;
	}
}
