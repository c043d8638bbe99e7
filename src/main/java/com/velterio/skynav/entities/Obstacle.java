package com.velterio.skynav.entities;

/**
 * Holds one obstacle: position, heights above ground and above sea level, type, lighting, a
 * multiple flag and ground elevation.
 */
public class Obstacle {
	
	public Coordinate coordinate;
	public int heightAGL;
	public int heightMSL;
	public String type;
	public String lighting;
	public boolean multiple;
    public float groundElevation;
}
