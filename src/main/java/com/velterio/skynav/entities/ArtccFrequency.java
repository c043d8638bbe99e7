/*
 * Holds one ARTCC frequency entry: identifiers, location name, frequency and altitude text,
 * position and facility type.
 */
package com.velterio.skynav.entities;

public class ArtccFrequency {

    public long id;
    public String ident;
    public String name;
    public String locationName;
    public String frequency;
    public String altitude;
    public Coordinate coords;
    public String facilityType;
}
