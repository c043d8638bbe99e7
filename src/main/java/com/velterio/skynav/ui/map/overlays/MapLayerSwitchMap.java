/*
 * Builds a lookup table from each OverlayFactory.MapLayer ordinal to a fixed number from 1 to 26,
 * filled once in the static initializer when the class loads. Because the table is indexed by
 * ordinal but stores a constant, reordering the enum changes which slot a layer uses but not the
 * number read for it. Each assignment sits in its own try, so a constant absent from the enum at
 * run time throws NoSuchFieldError, which is swallowed: that slot stays 0 while the rest are still
 * filled.
 */
package com.velterio.skynav.ui.map.overlays;

class MapLayerSwitchMap
{
    static final int[] switchMap;
    
    static {
        // Every slot starts at 0, so 0 means the layer is not listed; a layer added to the enum
        // without a line here, such as a 27th constant, reads 0 rather than 27.
        switchMap = new int[OverlayFactory.MapLayer.values().length];
        try {
            // Numbers follow the order of these assignments, not the enum's ordinals, so BASE_MAP
            // reads 1 wherever it sits in MapLayer.
            MapLayerSwitchMap.switchMap[OverlayFactory.MapLayer.BASE_MAP.ordinal()] = 1;
        }
        catch (NoSuchFieldError ex) {}
        
        try {
            MapLayerSwitchMap.switchMap[OverlayFactory.MapLayer.TERRAIN_MAP.ordinal()] = 2;
        }
        catch (NoSuchFieldError ex) {}
        
        try {
            MapLayerSwitchMap.switchMap[OverlayFactory.MapLayer.AERIAL_MAP.ordinal()] = 3;
        }
        catch (NoSuchFieldError ex) {}
        
        try {
            MapLayerSwitchMap.switchMap[OverlayFactory.MapLayer.VFR.ordinal()] = 4;
        }
        catch (NoSuchFieldError ex) {}
        
        try {
            MapLayerSwitchMap.switchMap[OverlayFactory.MapLayer.VFR_TAC.ordinal()] = 5;
        }
        catch (NoSuchFieldError ex) {}
        
        try {
            MapLayerSwitchMap.switchMap[OverlayFactory.MapLayer.IFR_LO.ordinal()] = 6;
        }
        catch (NoSuchFieldError ex) {}
        
        try {
            MapLayerSwitchMap.switchMap[OverlayFactory.MapLayer.IFR_HI.ordinal()] = 7;
        }
        catch (NoSuchFieldError ex) {}
        
        try {
            MapLayerSwitchMap.switchMap[OverlayFactory.MapLayer.TERRAIN_WARNINGS.ordinal()] = 8;
        }
        catch (NoSuchFieldError ex) {}
        
        try {
            MapLayerSwitchMap.switchMap[OverlayFactory.MapLayer.IR_SATELLITE.ordinal()] = 9;
        }
        catch (NoSuchFieldError ex) {}
        
        try {
            MapLayerSwitchMap.switchMap[OverlayFactory.MapLayer.NEXRAD.ordinal()] = 10;
        }
        catch (NoSuchFieldError ex) {}
        
        try {
            MapLayerSwitchMap.switchMap[OverlayFactory.MapLayer.METARS.ordinal()] = 11;
        }
        catch (NoSuchFieldError ex) {}
        
        try {
            MapLayerSwitchMap.switchMap[OverlayFactory.MapLayer.BREADCRUMBS.ordinal()] = 12;
        }
        catch (NoSuchFieldError ex) {}
        
        try {
            MapLayerSwitchMap.switchMap[OverlayFactory.MapLayer.ADSB_GROUNDSTATIONS.ordinal()] = 13;
        }
        catch (NoSuchFieldError ex) {}
        
        try {
            // AIRPORTS through USER_WAYPOINTS get 14 to 17 here but 1 to 4 in PointLayerSwitchMap,
            // so a number read from one table means nothing in the other.
            MapLayerSwitchMap.switchMap[OverlayFactory.MapLayer.AIRPORTS.ordinal()] = 14;
        }
        catch (NoSuchFieldError ex) {}
        
        try {
            MapLayerSwitchMap.switchMap[OverlayFactory.MapLayer.NAVAIDS.ordinal()] = 15;
        }
        catch (NoSuchFieldError ex) {}
        
        try {
            MapLayerSwitchMap.switchMap[OverlayFactory.MapLayer.INTERSECTIONS.ordinal()] = 16;
        }
        catch (NoSuchFieldError ex) {}
        
        try {
            MapLayerSwitchMap.switchMap[OverlayFactory.MapLayer.USER_WAYPOINTS.ordinal()] = 17;
        }
        catch (NoSuchFieldError ex) {}
        
        try {
            MapLayerSwitchMap.switchMap[OverlayFactory.MapLayer.TFRS.ordinal()] = 18;
        }
        catch (NoSuchFieldError ex) {}
        
        try {
            MapLayerSwitchMap.switchMap[OverlayFactory.MapLayer.AIRSPACE.ordinal()] = 19;
        }
        catch (NoSuchFieldError ex) {}
        
        try {
            MapLayerSwitchMap.switchMap[OverlayFactory.MapLayer.AIRMET_SIERRA.ordinal()] = 20;
        }
        catch (NoSuchFieldError ex) {}
        
        try {
            MapLayerSwitchMap.switchMap[OverlayFactory.MapLayer.AIRMET_TANGO.ordinal()] = 21;
        }
        catch (NoSuchFieldError ex) {}
        
        try {
            MapLayerSwitchMap.switchMap[OverlayFactory.MapLayer.AIRMET_ZULU.ordinal()] = 22;
        }
        catch (NoSuchFieldError ex) {}
        
        try {
            MapLayerSwitchMap.switchMap[OverlayFactory.MapLayer.SIGMETS.ordinal()] = 23;
        }
        catch (NoSuchFieldError ex) {}
        
        try {
            MapLayerSwitchMap.switchMap[OverlayFactory.MapLayer.TRAFFIC.ordinal()] = 24;
        }
        catch (NoSuchFieldError ex) {}
        
        try {
            MapLayerSwitchMap.switchMap[OverlayFactory.MapLayer.OBSTACLES.ordinal()] = 25;
        }
        catch (NoSuchFieldError ex) {}
        
        try {
            // CAP_GRID holds the highest number; a new entry needs 27 to keep every number
            // distinct.
            MapLayerSwitchMap.switchMap[OverlayFactory.MapLayer.CAP_GRID.ordinal()] = 26;
        }
        catch (NoSuchFieldError ex) {}
    }
}
