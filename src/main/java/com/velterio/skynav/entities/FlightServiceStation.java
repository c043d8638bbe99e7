package com.velterio.skynav.entities;

/**
 * Holds one flight service station: its position, ident, radio callsign, frequency text,
 * associated navaid name and frequency, effective date and country id.
 */
public class FlightServiceStation {
    public long id;

    public Coordinate coords;

    public String ident;

    public String radioCallsign;

    public String frequencies;

    public String associatedNavaidName;

    public String associatedNavaidFrequency;

    public String effectiveDate;

    public long countryId;
}
