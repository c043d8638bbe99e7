/*
 * Plain data holder for a country's numeric ID and name, displayed by name.
 */
package com.velterio.skynav.webservices;

public class Country {

	public int ID;
	public String Name;
	
	@Override
	public String toString() {
		return Name;
	}
}
