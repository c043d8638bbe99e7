/*
 * Builds a table from OverlayFactory.MapLayer ordinals to 1–4 for the four point layers AIRPORTS,
 * NAVAIDS, INTERSECTIONS and USER_WAYPOINTS, filled once when the class loads; every other layer's
 * slot stays 0.
 */
package com.velterio.skynav.ui.map.overlays;

class PointLayerSwitchMap
{
    static final int[] switchMap;
    
    static {
        // Sized to the whole MapLayer enum rather than four entries because lookups index by any
        // layer's ordinal.
        switchMap = new int[OverlayFactory.MapLayer.values().length];
        try {
            PointLayerSwitchMap.switchMap[OverlayFactory.MapLayer.AIRPORTS.ordinal()] = 1;
        }
        catch (NoSuchFieldError ex) {}
        
        try {
            PointLayerSwitchMap.switchMap[OverlayFactory.MapLayer.NAVAIDS.ordinal()] = 2;
        }
        catch (NoSuchFieldError ex2) {}
        
        try {
            PointLayerSwitchMap.switchMap[OverlayFactory.MapLayer.INTERSECTIONS.ordinal()] = 3;
        }
        catch (NoSuchFieldError ex3) {}
        
        try {
            PointLayerSwitchMap.switchMap[OverlayFactory.MapLayer.USER_WAYPOINTS.ordinal()] = 4;
        }
        catch (NoSuchFieldError ex4) {}
    }
}
