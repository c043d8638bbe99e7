/*
 * Converts between projected meter coordinates, global pixels, tile indices and in-tile pixels for
 * a pyramid of 256-pixel tiles, where zoom z spans 256 × 2^z pixels per side. Global pixel y grows
 * with meters y, so several helpers flip y for raster or canvas use.
 */
package com.velterio.skynav.tiles;

import android.graphics.Point;
import android.graphics.PointF;

import com.velterio.skynav.MercatorProjection;
import com.velterio.skynav.entities.PointD;
import com.velterio.skynav.entities.RectD;

public class TileUtility {
	private static double originShift = 20037508.342789244;
	/**
	 * Meters per pixel at zoom 0; resolution halves with each zoom level. initialResolution × 128
	 * equals originShift, so meter 0 maps to pixel 128 at zoom 0 and to pixel 256 at zoom 1.
	 */
	private static double initialResolution = 156543.03392804097;
	
	public static Point googleTile(int tx, int ty, int zoom)
	{
		// Flips the row index within the zoom's 2^z rows. Example: at zoom 3, ty 0 becomes 7.
		return new Point(tx, ((int)Math.pow(2, zoom) - 1) - ty);
	}

    /**
     * Example: mx of -originShift gives pixel 0. The int cast truncates toward zero.
     */
    public static Point metersToPixels(double mx, double my, int zoom) {
        double res = resolution(zoom);
        double px = (mx + originShift) / res;
        double py = (my + originShift) / res;
        return new Point((int) px, (int) py);
    }
    
	/**
	 * nx runs from 0 at -lonToX(180) to 1 at +lonToX(180), and mapSize 2^(zoom+8) equals 256 ×
	 * 2^zoom.
	 */
	public static Point metersToPixels2(double mx, double my, int zoom)
    {
         double mapSize = Math.pow(2, zoom + 8);
         double worldWidth = MercatorProjection.lonToX(180) * 2.0;

         // Normalized position in the range 0..1
         double ny = (MercatorProjection.GudermannianInv(MercatorProjection.yToLat(my)) + Math.PI) / (2 * Math.PI);
         double nx = (mx + MercatorProjection.lonToX(180)) / worldWidth;

         return new Point((int)(nx * mapSize), (int)(ny * mapSize));
    }

    public static Point metersToRaster(double mx, double my, int zoom) {
        Point pnt = metersToPixels(mx, my, zoom);
        return pixelsToRaster(pnt.x, pnt.y, zoom);
    }

    public static PointF metersToPixelsF(double mx, double my, int zoom) {
        double res = resolution(zoom);
        float px = (float) ((mx + originShift) / res);
        float py = (float) ((my + originShift) / res);
        return new PointF(px, py);
    }
    
    /**
     * Subtracts the tile's pixel origin, x·256 and y·256. Example: a local y of 0 becomes 256, and
     * 256 becomes 0.
     */
    public static Point metersToTilePixels(double mx, double my, int x, int y, int zoom) {
        Point pnt = metersToPixels(mx, my, zoom);
        pnt.x = pnt.x - x * 256;
        pnt.y = pnt.y - y * 256;
        
        // Flip y so it counts from the top of the tile.
        pnt.y = 256 - pnt.y;
        return pnt;
    }
    
    public static PointF metersToTilePixelsF(double mx, double my, int x, int y, int zoom) {
        PointF pnt = metersToPixelsF(mx, my, zoom);
        pnt.x -= x * 256;
        pnt.y -= y * 256;
        pnt.y = 256 - pnt.y;
        return pnt;
    }

    /**
     * Works for zooms of 1 and up, where 2 << (z−1) equals 2^z. Example: srcZoom 2 (1024 px), zoom
     * 3 (2048 px) and u 1 give 256/1024·2048 = 512; with tx 2 that is 512 − 512 = 0.
     */
    public static Point parentTileOffset(int zoom, int tx, int ty, int srcZoom, int u, int v) {
    	float srcSize = (2 << (srcZoom - 1)) * 256;
    	float size = (2 << (zoom - 1)) * 256;
    	
    	return new Point((int)(u * 256 / srcSize * size) - (tx * 256), (int)(v * 256 / srcSize * size) - (ty * 256));
    }
    
    public static PointD pixelsToMeters(int px, int py, int zoom) {
        double res = resolution(zoom);
        double mx = px * res - originShift;
        double my = py * res - originShift;
        return new PointD(mx, my);
    }
    
    /**
     * Flips y against the full map height. Example: at zoom 1, py 100 becomes 512 − 100 = 412.
     */
    public static Point pixelsToRaster(int px, int py, int zoom) {
        int mapSize = 256 << zoom;
        return new Point(px, mapSize - py);
    }

    /**
     * Example: px 256 gives tile 0, 257 gives tile 1 and 0 gives −1, so an exact multiple belongs
     * to the lower tile.
     */
    public static Point pixelsToTile(int px, int py, int tileSize) {
        Point tile = new Point();
        tile.x = (int) (Math.ceil(px / ((float) (tileSize))) - 1);
        tile.y = (int) (Math.ceil(py / ((float) (tileSize))) - 1);
        return tile;
    }
    
    public static double resolution(int zoom) {
        return (initialResolution / (Math.pow(2, zoom)));
    }
    
    /**
     * Passes min x, max y, max x and min y in that order. Example: tile (0, 0) at zoom 0 spans
     * ±originShift on both axes.
     */
    public static RectD tileBounds(int tx, int ty, int zoom) {
        PointD min = pixelsToMeters(tx * 256, ty * 256, zoom);
        PointD max = pixelsToMeters((tx + 1) * 256, (ty + 1) * 256, zoom);
        return new RectD(min.x, max.y, max.x, min.y);
    }
    
    /**
     * Example: tile (13, 6) at zoom 5 with parent zoom 3 shifts by 2, giving (3, 1).
     */
    public static Point tileParent(int zoom, int parentZoom, int tx, int ty) {
        int pvZ = zoom - parentZoom;
        return new Point(tx >> pvZ, ty >> pvZ);
    }
    
    public static Point tileToPixels(int tx, int ty, int tileSize) {
        Point pnt = new Point();
        pnt.x = (tx * tileSize);
        pnt.y = (ty * tileSize);
        return pnt;
    }

}
