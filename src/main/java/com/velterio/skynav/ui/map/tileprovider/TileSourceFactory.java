package com.velterio.skynav.ui.map.tileprovider;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.tilesource.BingMapsTileSource;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.TMSTileSource;
import org.osmdroid.tileprovider.tilesource.XYTileSource;

/**
 * The map's tile sources. A source's name is also the folder its tiles are cached in under the
 * app data directory, and the seamless chart layers pick their tile server by it
 * (TileServerFactory.getTileServer), so b to e must keep those names.
 */
public class TileSourceFactory {
    /** Online base map. */
    public static final ITileSource a = new XYTileSource(".basemap", ResourceProxy.string.base, 4, 16, 256, ".png",
            new String[] { "http://tiles2.maps.example/vfr/" });

    /** VFR charts with the terminal area charts. */
    public static final ITileSource b = new XYTileSource(".vfr", ResourceProxy.string.unknown, 4, 12, 256, ".png",
            new String[] { "http://tiles2.maps.example/charts/vfr/" });

    /** VFR charts without the terminal area charts. */
    public static final ITileSource c = new XYTileSource(".vfr_notac", ResourceProxy.string.unknown, 4, 12, 256, ".png",
            new String[] { "http://tiles2.maps.example/charts/vfr_notac/" });

    /** IFR low charts. */
    public static final ITileSource d = new XYTileSource(".ifr_lo", ResourceProxy.string.unknown, 4, 12, 256, ".png",
            new String[] { "http://tiles2.maps.example/charts/ifr_lo/" });

    /** IFR high charts. */
    public static final ITileSource e = new XYTileSource(".ifr_hi", ResourceProxy.string.unknown, 4, 12, 256, ".png",
            new String[] { "http://tiles2.maps.example/charts/ifr_hi/" });

    /** Terrain shading, made on the device; no download. */
    public static final ITileSource f = new XYTileSource(".terrain", ResourceProxy.string.hills, 4, 16, 256, ".png", new String[0]);

    /** A single chart file, read from disk; no download. */
    public static final ITileSource g = new XYTileSource(".chart", ResourceProxy.string.unknown, 4, 16, 256, ".png", new String[0]);

    /** Aerial imagery. */
    public static final ITileSource h = new BingMapsTileSource(".aerial", ResourceProxy.string.bing);

    /** NEXRAD radar. */
    public static final ITileSource i = new TMSTileSource(".nexrad", ResourceProxy.string.unknown, 4, 16, 256, ".png",
            new String[] { "http://tiles.example/mapcache/tms/1.0.0/radar@GoogleMapsCompatible/" });

    /** Infrared satellite. */
    public static final ITileSource j = new TMSTileSource(".satir", ResourceProxy.string.unknown, 4, 16, 256, ".png",
            new String[] { "http://tiles.example/mapcache/tms/1.0.0/satellite_ir@GoogleMapsCompatible/" });
}
