/*
 * Data holder for one METAR observation: station, time, position, sky layers, temperatures,
 * precipitation, pressure, visibility, wind and status flags. Numeric and flag fields use boxed
 * types, so a value the JSON omits stays null instead of defaulting to zero or false.
 */
package com.velterio.skynav.webservices;

import org.joda.time.DateTime;

public class Metar {

    public String StationID;
    public DateTime ObservationTime;
    /**
     * Null when the payload omits the array, so check it before iterating.
     */
    public SkyCondition[] SkyCondition;
    public Float TempC;
    public Integer VerticalVisibilityFT;
    public Integer CloudBaseFTAGL;
    public Float Longitude;
    public Float StationElevationM;
    public Float DewpointC;
    public Boolean FlagCorrected;
    public Float Latitude;
    public Boolean FlagAuto;
    public String FlightCategory;
    public Float MaxTemp6C;
    public Float MinTemp6C;
    public Float MaxTemp24C;
    public Float MinTemp24C;
    public Float PrecipIN;
    public Float Precip3IN;
    public Float Precip6IN;
    public Float Precip24IN;
    public Float SnowOnGroundIN;
    public String RawText;
    public Float ThreeHrPressureTendencyMB;
    public Float SeaLevelPressureMB;
    public Float AltimeterINHG;
    public Float VisibilitySM;
    public Integer WindGustKT;
    public String MetarType;
    public Integer WindSpeedKT;
    public Integer WindDirection;
    public Boolean FlagNoFreezingRain;
    public Boolean FlagNoLightning;
    public Boolean FlagNoPresentWeather;
    public Boolean FlagMaintenance;
    public Boolean FlagNoSignal;
}
