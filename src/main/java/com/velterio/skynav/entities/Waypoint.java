/*
 * Holds a named point's id, name and coordinates, and measures bearing and distance to other
 * points by copying the coordinates into Android Location objects, with x as longitude and y as
 * latitude. Subclasses supply getType, which counts in equality and hashing along with id, short
 * name and coordinates. Two transient flags carry display state and are not serialized: readObject
 * sets the draw flag back to true, and the placeholder flag reads back as false.
 */
package com.velterio.skynav.entities;

import android.location.Location;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

public abstract class Waypoint implements Serializable {
	//================================================
	// Static Members
	//------------------------------------------------	
	private static final long serialVersionUID = -3311971176013371439L;
	
	//================================================
	// Member Variables
	//------------------------------------------------
	protected Coordinate coords;
	protected int id;
	protected String name;
	/**
	 * Transient, so it is not written out; readObject restores it to true.
	 */
	private transient boolean drawWaypoint = true;
	/**
	 * Transient with no restore step, so it is false after deserialization.
	 */
	private transient boolean placeholder = false;
	
	//================================================
	// Private Methods
	//------------------------------------------------	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// Java leaves a transient boolean false after deserialization, so without this line
		// restored waypoints would stop being drawn.
		this.drawWaypoint = true;
	}

	private static boolean same(Object a, Object b) {
		// Null-safe comparison: two nulls count as equal, and one null never does.
		return a == null ? b == null : a.equals(b);
	}

	//================================================
	// Public Methods
	//------------------------------------------------
	public float bearingTo(Waypoint waypoint) {
		// Missing coordinates on either side yield 0, which is also a real bearing (true north),
		// so callers cannot tell the two cases apart.
		if (waypoint == null || waypoint.getCoordinates() == null || coords == null) {
			return 0F;
		} else {
			Location me = new Location("");
			me.setLatitude(coords.y);
			me.setLongitude(coords.x);
			Location them = new Location("");
			them.setLatitude(waypoint.getCoordinates().y);
			them.setLongitude(waypoint.getCoordinates().x);
			// Android returns degrees east of true north, in the range -180 to 180.
			return me.bearingTo(them);
		}
	}
	
	/**
	 * Reads coords with no null check, so coordinates must be set before calling; the result is in
	 * meters.
	 */
	public float distanceFrom(Location location) {
		Location me = new Location("");
		me.setLatitude(coords.y);
		me.setLongitude(coords.x);
		return me.distanceTo(location);
	}

	public float distanceFrom(Waypoint waypoint) {
		if (waypoint == null || waypoint.getCoordinates() == null || coords == null) {
			// NaN marks missing coordinates, and every comparison with it is false, so a check
			// such as distance < 10 fails.
			return Float.NaN;
		} else {
			Location me = new Location("");
			me.setLatitude(coords.y);
			me.setLongitude(coords.x);
			Location them = new Location("");
			them.setLatitude(waypoint.getCoordinates().y);
			them.setLongitude(waypoint.getCoordinates().x);
			return me.distanceTo(them);
		}
	}
	
	public boolean drawWaypoint() {
		return drawWaypoint;
	}
	
	@Override
	public boolean equals(Object o) {
		// Requiring the exact same class keeps equality symmetric between different subclasses.
		if (o == null || o.getClass().equals(getClass()) == false) return false;

		Waypoint wp = (Waypoint)o;
		
		return (wp.getId() == getId() &&
				same(wp.getShortName(), getShortName()) &&
				same(wp.getType(), getType()) &&
				same(wp.getCoordinates(), getCoordinates()));
	}

	@Override
	public int hashCode() {
		// Coordinates are left out, as Coordinate may not define a matching hashCode.
		String shortName = getShortName();
		String type = getType();
		// Equal waypoints share id, short name and type, so they always get equal hashes.
		int result = getId();
		result = 31 * result + (shortName == null ? 0 : shortName.hashCode());
		result = 31 * result + (type == null ? 0 : type.hashCode());
		return result;
	}
	
	public Coordinate getCoordinates() {
		return coords;
	}
	
	public int getId() {
		return id;
	}
	
	/**
	 * Builds a new Location on each call and needs coords to be non-null.
	 */
	public Location getLocation() {
		Location location = new Location("");
		location.setLatitude(coords.y);
		location.setLongitude(coords.x);
		return location;
	}
	
	public String getName() {
		return name;
	}
	
	/**
	 * Returns the same field as getName; equals, hashCode and toString go through this method, not
	 * the field.
	 */
	public String getShortName() {
		return name;
	}
	
	/**
	 * Defines an abritrary Waypoint type for display purposes
	 * @return Type as a string
	 */
	public abstract String getType();
	public boolean isPlaceholder() {
		return placeholder;
	}
	
	/**
	 * Coordinates affect equals but not hashCode.
	 */
	public void setCoordinates(Coordinate coords) {
		this.coords = coords;
	}
	
	public void setDrawWaypoint(boolean drawWaypoint) {
		this.drawWaypoint = drawWaypoint;
	}
	
	/**
	 * The id is part of the hash, so changing it while the waypoint sits in a hash-based
	 * collection leaves it filed under the old hash.
	 */
	public void setId(int id) {
		this.id = id;
	}
	
	public void setIsPlaceholder(boolean placeholder) {
		this.placeholder = placeholder;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	@Override
	public String toString() {
		return getShortName();
	}
}
