package com.velterio.skynav.entities;

import java.io.Serializable;

/**
 * Serializable record of one runway at an airport, identified by the airport's ICAO and location
 * ids. Nearly every property comes as a pair, one for the base end and one for the reciprocal end.
 * The wrapper types let each value be null when unknown.
 */
public class Runway implements Serializable {
	
	private static final long serialVersionUID = 7298464625114584883L;

	public String airportIcaoIdent;
	
	public String airportLocationId;
	
	public String commonRemarks;
	
	/**
	 * The end idents are joined as base/recip for dialog labels such as "RWY " + base + "/" +
	 * recip.
	 */
	public String baseEndId;
	
	public String recipEndId;
	
	/**
	 * The Airport runway dialog offers a runway only when both of these coordinates are present.
	 */
	public Coordinate baseEndCoordinates;
	
	public Coordinate recipEndCoordinates;
	
	public Integer baseEndTrueHeading;
	
	public Integer recipEndTrueHeading;
	
	public Float baseEndElevation;
	
	public Float recipEndElevation;
	
	public Integer length;
	
	public Integer width;
	
	public String surfaceType;
	
	public String surfaceTreatment;
	
	public String baseEndGradient;
	
	public String recipEndGradient;
	
	public String edgeLightsIntensity;
	
	public String baseEndRemarks;
	
	public String recipEndRemarks;
	
	public String baseEndILSType;
	
	public String recipEndILSType;
	
	public Boolean baseEndRightHandPattern;
	
	public Boolean recipEndRightHandPattern;
	
	public String baseEndApproachLightSystem;
	
	public String recipEndApproachLightSystem;
	
	public Boolean baseEndRVVEquipment;
	
	public Boolean recipEndRVVEquipment;
	
	public String baseEndRVREquipment;
	
	public String recipEndRVREquipment;
	
	public Integer baseEndLAHSO;
	
	public Integer recipEndLAHSO;
	
	public Boolean baseEndCenterlineLights;
	
	public Boolean recipEndCenterlineLights;
	
	public Boolean baseEndTouchdownLights;
	
	public Boolean recipEndTouchdownLights;
	
	public String baseEndRunwayMarkings;
	
	public String recipEndRunwayMarkings;
	
	public String baseEndVisualGSIndicators;
	
	public Float baseEndTouchdownZoneElevation;
	
	public String recipEndVisualGSIndicators;
	
	public Float recipEndTouchdownZoneElevation;
	
	public Boolean baseEndREIL;
	
	public Boolean recipEndREIL;
	
	public Float baseEndVisualGlidePathAngle;
	
	public Float recipEndVisualGlidePathAngle;
	
	/**
	 * A null value is treated as open by the Airport runway dialog; only TRUE hides the runway.
	 */
	public Boolean closed;
	
	/**
	 * The declared distance fields below are likewise stored per runway end.
	 */
	public Integer baseEndTORA;
	
	public Integer recipEndTORA;
	
	public Integer baseEndTODA;
	
	public Integer recipEndTODA;
	
	public Integer baseEndASDA;
	
	public Integer recipEndASDA;
	
	public Integer baseEndLDA;
	
	public Integer recipEndLDA;
	
	public Coordinate baseEndDisplacedThresholdCoordinates;
	
	public Coordinate recipEndDisplacedThresholdCoordinates;
	
	public Integer baseEndDisplacedThreshold;
	
	public Integer recipEndDisplacedThreshold;
	
}
