/*
 * Data holder for one forecast period within a Taf. It covers the time window and change
 * indicator, wind and wind shear, visibility, sky layers, weather, icing, turbulence and
 * temperatures. Boxed fields stay null when the payload omits them, and ValidTime is a String
 * while the other time fields are Joda DateTime.
 */
package com.velterio.skynav.webservices;

import org.joda.time.DateTime;

public class TafForecastElement {

    public String TurbulenceIntensity;
    public String IcingIntensity;
    public Float MinTempC;
    public Float MaxTempC;
    public Integer WindShearDirDEG;
    public Integer Probability;
    public Float SurfaceTempC;
    public Integer IcingMinAltFTAGL;
    public String NotDecoded;
    public SkyCondition[] SkyCondition;
    public Float VisibilityMI;
    public Integer WindShearSpeedKT;
    public Float AltimeterINHG;
    public Integer VerticalVisFT;
    public Integer WindGustKT;
    public String ValidTime;
    public DateTime TimeBecoming;
    public Integer IcingMaxAltFTAGL;
    public Integer TurbulenceMinAltFTAGL;
    public Integer WindSpeedKT;
    public String ChangeIndicator;
    public Integer TurbulenceMaxAltFTAGL;
    public DateTime TimeTo;
    public Integer WindDirDEG;
    public String WxString;
    public DateTime TimeFrom;
    public Integer WindShearHeightFTAGL;
}
