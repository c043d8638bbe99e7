/*
 * Serializable record of one user's aircraft. It holds identity and equipment codes, true
 * airspeeds and fuel burn rates for climb, cruise and descent, fuel capacity, climb and descent
 * rates, colors and home base.
 */
package com.velterio.skynav.entities;

import java.io.Serializable;

public class AircraftProfile implements Serializable {

    public String UserId;
    public String AircraftId;
    public String TailNumber;
    public String Model;
    public int ModelYear;
    public String Manufacturer;
    public String IcaoEquipmentCode;
    public String FaaEquipmentCode;
    public String AtcDesignator;
    public int TASClimb;
    public int TASCruise;
    public int TASDescent;
    public float FuelCapacityGals;
    public float FuelRateClimb;
    public float FuelRateCruise;
    public float FuelRateDescent;
    public int ClimbRateFpm;
    public int DescentRateFpm;
    public int FuelTypeId;
    public String PrimaryColor;
    public String SecondaryColor;
    public String HomeBaseIdent;
    public boolean IsHeavy;

    @Override
    public String toString() {
        // The text form is only the tail number, so profiles that share a tail number print the
        // same.
        return TailNumber;
    }
}
