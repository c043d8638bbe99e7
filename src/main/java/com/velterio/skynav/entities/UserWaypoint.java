package com.velterio.skynav.entities;

import java.io.Serializable;

/**
 * A waypoint created by the user, with free-form notes and the fixed type "USERWP".
 */
public class UserWaypoint extends Waypoint implements Serializable {
	
	private static final long serialVersionUID = 1697646519646585145L;
	
	protected String notes;
	
	public UserWaypoint() {
		super();
		// Every instance made through this constructor starts with id -1.
		setId(-1);
	}

    public String getType() { return "USERWP"; }
	
	public String getNotes() {
		return notes;
	}
	
	public void setNotes(String n) {
		notes = n;
	}
}
