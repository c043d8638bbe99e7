/*
 * Data holder for one sky layer: its cover, cloud type and base height, which may be null.
 */
package com.velterio.skynav.webservices;

public class SkyCondition {

    public Integer CloudBaseFTAGL;
    public String CloudType;
    public String SkyCover;
}
