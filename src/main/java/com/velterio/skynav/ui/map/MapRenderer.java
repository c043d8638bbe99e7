/*
 * Draws an aviation moving map onto an Android Canvas: 256-pixel tile layers, weather, airspace
 * and warning polygons, waypoints, runways, the active route, traffic, the ownship icon and a
 * traffic alert inset. Every position is converted from Mercator meters to global pixels through
 * TileUtility at the current zoom level, then offset from a screen centre. Three shared positions
 * drive the projection: mapPosition is the live centre changed by panning, cachedPosition is a
 * snapshot copied by setCachedPosition for render and most overlays, and gpsPosition is the
 * ownship point used as the rotation pivot. The position and zoom setters rebuild viewBounds,
 * which the breadcrumb and XM weather layers read. render draws its layers in a fixed
 * back-to-front order, while the route, ownship, compass and track-line methods are public and use
 * the rotated live-centre projection.
 */
package com.velterio.skynav.ui.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Path.FillType;
import android.graphics.PathEffect;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.Log;

import com.velterio.skynav.Application;
import com.velterio.skynav.MercatorProjection;
import com.velterio.skynav.R;
import com.velterio.skynav.Utility;
import com.velterio.skynav.adsb.GroundStation;
import com.velterio.skynav.entities.AirSigmet;
import com.velterio.skynav.entities.Airport;
import com.velterio.skynav.entities.Airspace;
import com.velterio.skynav.entities.Chart;
import com.velterio.skynav.entities.Coordinate;
import com.velterio.skynav.entities.Intersection;
import com.velterio.skynav.entities.LocationData;
import com.velterio.skynav.entities.Navaid;
import com.velterio.skynav.entities.PointD;
import com.velterio.skynav.entities.RectD;
import com.velterio.skynav.entities.Route;
import com.velterio.skynav.entities.Runway;
import com.velterio.skynav.entities.Tfr;
import com.velterio.skynav.entities.UserWaypoint;
import com.velterio.skynav.entities.Waypoint;
import com.velterio.skynav.tiles.BaseMapTileServer;
import com.velterio.skynav.tiles.ITileServer;
import com.velterio.skynav.tiles.NexradTileServer;
import com.velterio.skynav.tiles.SatIRTileServer;
import com.velterio.skynav.tiles.SectionalTileServer;
import com.velterio.skynav.tiles.TerrainTileServer;
import com.velterio.skynav.tiles.TileUtility;
import com.velterio.skynav.traffic.TrafficManager;
import com.velterio.skynav.traffic.TrafficRenderer;
import com.velterio.skynav.traffic.TrafficTarget;
import com.vividsolutions.jts.geom.GeometryCollection;
import com.vividsolutions.jts.geom.Polygon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MapRenderer {
	/**
	 * Inclusive zoom range; setZoom clamps to it, and zoomIn and zoomOut stop at its ends.
	 */
	private final int minZoom = 4;
    private final int maxZoom = 14;
	/**
	 * Every meters-to-pixels conversion uses this level, so changing it moves all layers together;
	 * the constructor starts it at 11.
	 */
	private int zoomLevel;
	/**
	 * Ownship track in degrees, set by setTrack; it rotates the ownship icon and track line
	 * (relative to the saved map track) and turns target bearings in the alert window.
	 */
	private float track;
	
	// toggles rendering of sectional charts
	private boolean chartsEnabled = false;
	
	/**
	 * Decoded by loadOwnshipBitmap and decoded again by drawOwnshipIndicator when null or
	 * recycled.
	 */
	private Bitmap ownshipIcon;
	/**
	 * Delegate that draws the rose for drawCompassRose.
	 */
	private CompassCard compassCard = new CompassCard(1.0f, 180, Color.BLACK, Color.WHITE);
	
	/**
	 * These paints are shared across calls and frames, so each draw method sets every attribute it
	 * relies on before drawing instead of trusting the state left by the previous user.
	 */
	private Paint trafficAlertPaint;
    Paint routePaint, routeOutlinePaint;
    Paint waypointFillPaint;
    Paint waypointStrokePaint;
    Paint routeLabelPaint;
    Paint userWaypointPaint;
    Paint waypointLabelPaint;
    
    private Paint groundStationPaint;
    Paint breadcrumbPaint;

    /**
     * Delegates for METAR symbols and XM weather; render passes them the cached centre and zoom so
     * they line up with the tile layers.
     */
    private MetarRenderer metarRenderer = new MetarRenderer();
    private XMRenderer xmRenderer = new XMRenderer();

    public boolean drawEnabled = true;
    public boolean autoCenter = true;
	
	private MapView mapView;
	/**
	 * Visible area in degrees (top and bottom are latitudes, left and right are longitudes),
	 * rebuilt by updateViewBounds. It is null until the first call to a position or zoom setter.
	 * Volatile so a new rectangle published on one thread is seen whole by readers on another.
	 */
	private volatile RectD viewBounds = null;
	/**
	 * Live map centre in Mercator meters; move and setMapPosition change it, and the non-cached
	 * conversions use it.
	 */
	private Coordinate mapPosition;
	/**
	 * Frame snapshot of mapPosition in Mercator meters, taken only by setCachedPosition; tiles and
	 * most overlays project against it so one frame stays consistent while the live centre keeps
	 * moving.
	 */
	private Coordinate cachedPosition;
	/**
	 * Ownship position in Mercator meters; the rotated conversions pivot about it and ownship,
	 * compass and track line are drawn at it.
	 */
	private Coordinate gpsPosition;
	
	/**
	 * Created in the constructor; onDestroy clears and nulls the sectional and terrain servers.
	 */
	private SectionalTileServer sectionalServer;
	private BaseMapTileServer baseMapServer;
	private TerrainTileServer terrainServer;
	private NexradTileServer nexradServer;
    private SatIRTileServer satIrServer;

	/**
	 * Navaid and intersection icons; any of them stays null if decoding runs out of memory, and
	 * drawWaypoints skips drawing a null marker.
	 */
	private Bitmap dmeMarker;
	private Bitmap ndbMarker;
	private Bitmap ndbDmeMarker;
	private Bitmap tacanMarker;
	private Bitmap vorMarker;
	private Bitmap vorDmeMarker;
	private Bitmap vortacMarker;
	private Bitmap intersectionMarker;

    /**
     * Chooses nautical miles or statute miles for the route distance labels.
     */
    private LocationData.SpeedUnits speedUnits;
	
	/**
	 * Shared by drawAirSigmets and drawTfrs, which each reset colour, width and style before use.
	 */
	Paint warningPaint;
    private Paint airspacePaint;
    Paint warningTilePaint;
    /**
     * 10 pixels on, 3 off; drawAirspaces uses it for class E and class F outlines.
     */
    private PathEffect dashEffect = new DashPathEffect(new float[] { 10, 3 }, 0);
	
	/**
	 * Allocates the paints, sets zoom 11, starts mapPosition and cachedPosition at the same point
	 * and gpsPosition at the origin, then creates the tile servers and decodes the bitmaps. An
	 * OutOfMemoryError while decoding is logged, and markers not yet decoded stay null. Speed
	 * units are read once from the "units" preference: "kts" gives knots and any other value gives
	 * miles per hour, so later changes to the preference are not seen.
	 */
	public MapRenderer(MapView parent) {
		trafficAlertPaint = new Paint();
		routePaint = new Paint();
        routeOutlinePaint = new Paint();
        waypointFillPaint = new Paint();
        waypointStrokePaint = new Paint();
        routeLabelPaint = new Paint();
        userWaypointPaint = new Paint();
        waypointLabelPaint = new Paint();
        groundStationPaint = new Paint();
        breadcrumbPaint = new Paint();
        warningPaint = new Paint();
        airspacePaint = new Paint();
        warningTilePaint = new Paint();
		
		mapView = parent;
		zoomLevel = 11;
		// starting center of map
		mapPosition = new Coordinate(-1.3644583e7, 6219757);
		// A separate object from mapPosition, so setCachedPosition copies values and later pans do
		// not move the snapshot.
		cachedPosition = new Coordinate(-1.3644583e7, 6219757);
		// Stays at the origin until setGpsPosition is called.
		gpsPosition = new Coordinate(0, 0);	
		
		sectionalServer = new SectionalTileServer();
		baseMapServer = new BaseMapTileServer();
		terrainServer = new TerrainTileServer();
        nexradServer = new NexradTileServer();
        satIrServer = new SatIRTileServer();
		
		try {
			loadOwnshipBitmap();
			
			dmeMarker = BitmapFactory.decodeResource(parent.getResources(), R.drawable.dme_marker);
			ndbMarker = BitmapFactory.decodeResource(parent.getResources(), R.drawable.ndb_marker);
			ndbDmeMarker = BitmapFactory.decodeResource(parent.getResources(), R.drawable.ndb_dme_marker);
			tacanMarker = BitmapFactory.decodeResource(parent.getResources(), R.drawable.tacan_marker);
			vorMarker = BitmapFactory.decodeResource(parent.getResources(), R.drawable.vor_marker);
			vorDmeMarker = BitmapFactory.decodeResource(parent.getResources(), R.drawable.vor_dme_marker);
			vortacMarker = BitmapFactory.decodeResource(parent.getResources(), R.drawable.vortac_marker);
			intersectionMarker = BitmapFactory.decodeResource(parent.getResources(), R.drawable.intersection);
		} catch (OutOfMemoryError e) {
			Log.e("SkyNav", e.toString());
		}

        // initialize units
        speedUnits = PreferenceManager.getDefaultSharedPreferences(Application.getInstance()).getString("units", "kts").equals("kts") ? LocationData.SpeedUnits.KNOTS : LocationData.SpeedUnits.MILES_PER_HOUR;
	}

    /**
     * Distance in nautical miles covered in one map refresh interval: speed in m/s times the
     * interval in seconds times 0.000539956803 nm per meter. For example, 50 m/s with a 1000 ms
     * interval gives 50 m, or about 0.027 nm. This is the length of the extended track line.
     */
    private double currentGroundSpeed() {
        float speed = Application.getInstance().getLastLocation().location.getSpeed(); // in meters per second
        double meters_to_nm_mult = 0.000539956803;
        return (speed * (mapView.refreshIntervalMs / 1000.0f) * meters_to_nm_mult);
    }

	/**
	 * Returns the screen pixel coordinates for an offset of the center screen position in pixels
	 */
	private Point centerOffsetPixels(int xOff, int yOff) {
		// The result is in the same screen space as metersToScreenPixelsCached, because both use
		// the half-size view dimensions and cachedPosition.
		int mw = mapView.getWidth2();
		int mh = mapView.getHeight2();
		Point ctrOffPts = TileUtility.metersToPixels(
					cachedPosition.x,
					cachedPosition.y,
					zoomLevel
				);
		
		// Converts a global pixel (xOff, yOff) to screen coordinates with cachedPosition at the
		// view centre. X is shifted directly, and y is mirrored, so a larger global y lands higher
		// on screen. Example: centre at global (1000, 2000) on an 800x600 view with offset (1100,
		// 2100) gives screen x = 400 - (1000 - 1100) = 500 and y = 300 + (2000 - 2100) = 200.
		ctrOffPts.x = mw / 2 - (ctrOffPts.x - xOff);
		ctrOffPts.y = mh / 2 + (ctrOffPts.y - yOff);
		return ctrOffPts;
	}
	
    /**
     * Takes latitude first; coordinates elsewhere hold x = longitude and y = latitude, so callers
     * pass .y before .x. The result is relative to the cached centre.
     */
    private PointD latLonToScreenPixels(double latitude, double longitude) {
        double meterX = MercatorProjection.lonToX(longitude);
        double meterY = MercatorProjection.latToY(latitude);
        return metersToScreenPixelsCached(meterX, meterY);
    }

    // Returns true if the circle around center intersects the segment p1-p2
    private boolean isCircleHitSegment(PointD center, double radius, PointD p1, PointD p2) {
        // Writes the segment as p1 + t·v and substitutes it into |P - center|² = r², which gives
        // a·t² + b·t + c = 0 with the coefficients below.
        PointD v = p2.sub(p1);
        PointD w = p1.sub(center);
        double a = v.dot(v);
        double b = 2 * w.dot(v);
        double c = w.dot(w) - radius * radius;
        // A negative discriminant means the infinite line through the segment never reaches the
        // circle.
        double D = b * b - 4 * a * c;
        if (D < 0) {
            return false;
        }

        // Only the larger root is tested, and the result is true when it falls in [0, 1]. Example:
        // centre (0,0), r 25, p1 (-50,10), p2 (50,10) gives a 10000, b -10000, c 1975, D 2.1e7, t1
        // ≈ 0.729, so the segment is hit.
        double t1 = (-b + Math.sqrt(D)) / (2 * a);
        if (0 <= t1 && t1 <= 1) {
           return true;
        }
        return false;
    }

    /**
     * Draws each station as a fixed 10-pixel light-green circle relative to the cached centre. A
     * null station array draws nothing, and no off-screen culling is done.
     */
    private void drawGroundStations(Canvas canvas) {
        GroundStation[] beacons = mapView.dataManager.groundStations;
        if(beacons == null) {
            return;
        }

        groundStationPaint.setStyle(Paint.Style.FILL);
        groundStationPaint.setAntiAlias(true);
        groundStationPaint.setColor(0xffaef29d);

        for(GroundStation gs : beacons) {
            PointD coord = metersToScreenPixelsCached(MercatorProjection.lonToX(gs.getLongitude()), MercatorProjection.latToY(gs.getLatitude()));
            canvas.drawCircle((float)coord.x, (float)coord.y, 10, groundStationPaint);
        }
    }

    /**
     * Measures a 25-pixel horizontal span at the cached centre and divides the meter difference by
     * 25. Averaging over 25 pixels softens the integer rounding done inside the pixel conversion.
     * The value depends only on zoomLevel, because Mercator meters per pixel do not vary with
     * position.
     */
    private double metersPerPixel() {
        PointD d1 = screenPixelsToMetersCached(0, 0);
        PointD d2 = screenPixelsToMetersCached(25, 0);
        double mPerPix = (d2.x - d1.x) / 25.0f;
        return mPerPix;
    }

    /**
     * Draws the runways of one airport in two passes: a white base stroke, then a gray stroke on
     * top at true width. Runways with a missing end or marked closed are skipped in both passes. A
     * missing runway table or airport entry draws nothing.
     */
    private void drawRunways(Canvas canvas, int airportId) {
        if(mapView.dataManager.runways == null) {
            return;
        }
        List<Runway> runways = mapView.dataManager.runways.get(airportId);
        if(runways == null) {
            return;
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(5f);

        // Computed once per airport, because every runway of the airport shares the same zoom
        // scale.
        double metersPerPixel = metersPerPixel();

        for(Runway r : runways) {
            if(r.baseEndCoordinates == null || r.recipEndCoordinates == null)
                continue;
            if(r.closed != null && r.closed)
                continue;

            // Width in feet × 0.3048 gives meters, and dividing by meters per pixel gives the
            // on-screen width. Example: 100 ft at 10 m/px is about 3.05 px, which is raised to the
            // 5-pixel minimum so narrow runways stay visible when zoomed out.
            double lineWidth = r.width.doubleValue() * 0.3048 * (1.0 / metersPerPixel);
            if(lineWidth < 5.0)
                lineWidth = 5.0;
            paint.setStrokeWidth((float) lineWidth);

            // End coordinates hold longitude in x and latitude in y, so they are passed swapped to
            // the lat/lon helper.
            PointD p0 = latLonToScreenPixels(r.baseEndCoordinates.y, r.baseEndCoordinates.x);
            PointD p1 = latLonToScreenPixels(r.recipEndCoordinates.y, r.recipEndCoordinates.x);

            canvas.drawLine((float)p0.x, (float)p0.y, (float)p1.x, (float)p1.y, paint);
        }

        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(3f);

        // The second pass uses a 1-pixel minimum instead of 5, so at small scales the gray core is
        // thinner than the white base drawn before it.
        for(Runway r : runways) {
            if(r.baseEndCoordinates == null || r.recipEndCoordinates == null)
                continue;

            if(r.closed != null && r.closed)
                continue;

            double lineWidth = r.width.doubleValue() * 0.3048 * (1.0 / metersPerPixel);
            if(lineWidth < 1.0)
                lineWidth = 1.0;

            paint.setColor(r.closed != null && r.closed ? Color.RED : 0xff969696);
            paint.setStrokeWidth((float) lineWidth);

            PointD p0 = latLonToScreenPixels(r.baseEndCoordinates.y, r.baseEndCoordinates.x);
            PointD p1 = latLonToScreenPixels(r.recipEndCoordinates.y, r.recipEndCoordinates.x);

            canvas.drawLine((float)p0.x, (float)p0.y, (float)p1.x, (float)p1.y, paint);
        }
    }

    /**
     * Draws AIRMET/SIGMET warning polygons
     */
	private void drawAirSigmets(Canvas canvas, List<AirSigmet> sigments) {
        // A null list means no AIRMET or SIGMET data, and nothing is drawn.
        if(sigments == null)
        	return;

        // Stroke width and anti-aliasing are set once; colour, style and alpha change per polygon
        // below.
        warningPaint.setStrokeWidth(4);
        warningPaint.setAntiAlias(true);
        warningPaint.setStyle(Style.STROKE);
        
        for(AirSigmet sigment : sigments) {
			Polygon poly = sigment.bounds;
			// Sets the colour for the type, then skips the polygon with continue when the layer
			// toggle for that type is off. Types that reach default keep whatever colour the
			// previous polygon left.
			switch(sigment.type) {
				case SIERRA:
                    warningPaint.setColor(0xffda72f7);
					if(!mapView.layerConfig.airmetSierra)
						continue;
					break;
				case TANGO:
                    warningPaint.setColor(0xfffad098);
					if(!mapView.layerConfig.airmetTango)
						continue;
                    break;
				case ZULU:
                    warningPaint.setColor(0xff2e35ff);
					if(!mapView.layerConfig.airmetZulu)
						continue;
                    break;
                case SIGMET:
                    warningPaint.setColor(0xffff0000);
					if(!mapView.layerConfig.sigmets)
						continue;
                    break;
				default:
					break;
			}
			// The bounds coordinates go straight to metersToScreenPixelsCached without lonToX or
			// latToY, so these polygons must already be in Mercator meters, unlike airspaces.
			Path p = new Path();
			p.setFillType(FillType.WINDING);
	    	 // set the polygon points
	        com.vividsolutions.jts.geom.Coordinate[] coords = poly.getCoordinates();
	        PointD pt1 = metersToScreenPixelsCached(coords[0].x, coords[0].y);
	        p.moveTo((float)pt1.x, (float)pt1.y);
	        for (int i = 0; i < coords.length; i++) {
	        	PointD pt2 = metersToScreenPixelsCached(coords[i].x, coords[i].y);
	            p.lineTo((float)pt2.x, (float)pt2.y);
	        }
	        p.close();
	        
	        // draw the filled polygon
	        warningPaint.setStyle(Style.FILL);
	        // Alpha is set after the colour because setColor also replaces alpha. The same path is
	        // filled at alpha 50, then outlined at full alpha in the same hue.
	        warningPaint.setAlpha(50);
	        canvas.drawPath(p, warningPaint);
	        
	        // outline the polygon edges
	        warningPaint.setStyle(Style.STROKE);	        
	        warningPaint.setAlpha(255);
	        canvas.drawPath(p, warningPaint);
		}
	}

	/**
	 * Covers the view with 256-pixel terrain tiles around the cached centre. When warnings is true
	 * it draws the server's altitude warning bitmaps semi-transparently instead of plain terrain
	 * tiles.
	 */
	private void drawTerrainTiles(Canvas canvas, boolean warnings) {
		int mw = mapView.getWidth2();
		int mh = mapView.getHeight2();
		Point p = TileUtility.metersToPixels(
					cachedPosition.x,
					cachedPosition.y,
					zoomLevel
				);
		
		// One extra column and row cover partial tiles at both edges. Example: a 1080-pixel-wide
		// view gives ceil(4.22) = 5, plus 1, so 6 columns.
		int columns = (int) Math.ceil(mw / 256f) + 1;
		int rows = (int) Math.ceil(mh / 256f) + 1;

		// Moves from the centre pixel by half the view size to the corner where the tile grid
		// starts, then finds the tile containing that corner.
		p.x -= (mw / 2);
		p.y -= (mh / 2);
		Point startTile = TileUtility.pixelsToTile(p.x, p.y, 256);
		
		Bitmap tileBmp = null;
		short altitude = 0;
		int altitudeInt = 0;
		
		// The warning altitude is barometric pressure altitude when that option is on, otherwise
		// the last GPS altitude; it is truncated to int and then to short for the server call.
		if(warnings) {
            if(Application.getInstance().useBarometerAltitude) {
                altitudeInt = (int)Application.getInstance().getPressureAltitude();
            }
            else {
                altitudeInt = (int)Application.getInstance().getLastLocation().altitude;
            }
            altitude = (short)altitudeInt;
		}
		
		// Alpha 140 lets the map underneath show through the warning tiles; it is set on every
		// call because the paint is shared across frames.
		warningTilePaint.setAlpha(140);
		for (int x = 0; x < columns; x++) {
			for (int y = 0; y < rows; y++) {				
				Point pixOffset = TileUtility.tileToPixels(startTile.x + x, startTile.y + y, 256);
            	// Tile pixel offsets mark one corner of the tile. Adding 256 to y gives the
            	// opposite edge, which the mirrored y of centerOffsetPixels turns into the
            	// bitmap's top-left draw point.
            	Point p2 = centerOffsetPixels(pixOffset.x, pixOffset.y + 256);
            	
            	if(!warnings) {
            		tileBmp = terrainServer.getTile(
    	                    startTile.x + x,
    	                    startTile.y + y,
    	                    zoomLevel
        			);
                	// A tile that is not ready (null) or already recycled is skipped, leaving the
                	// background colour in that cell for this frame.
                	if(tileBmp != null && !tileBmp.isRecycled()) {
                		canvas.drawBitmap(tileBmp, p2.x, p2.y, null);
                	}
            	}
            	else {
            		tileBmp = terrainServer.getWarningBitmap(
							startTile.x + x,
							startTile.y + y,
							zoomLevel,
							altitude,
							false
					);
					if(tileBmp != null && !tileBmp.isRecycled()) {
						canvas.drawBitmap(tileBmp, p2.x, p2.y, warningTilePaint);
					}
            	}
            	
			}
		}
	}

    /**
     * When cached is true the waypoint is placed with the unrotated cached-centre projection;
     * otherwise it uses the rotated live-centre projection that the route uses. The circle radius
     * is a fixed 9 pixels.
     */
    private void drawWaypointCircle(Waypoint waypoint, Canvas canvas, Paint paint, boolean cached) {
        Coordinate coord = waypoint.getCoordinates();
        double px = MercatorProjection.lonToX(coord.x);
        double py = MercatorProjection.latToY(coord.y);
        PointD pdX = cached ? metersToScreenPixelsCached(px, py) : metersToActualScreenPixels2(px, py);
        canvas.drawCircle((float)pdX.x, (float)pdX.y, 9, paint);
    }

    // segment length: 10nm when offsetCenter is true, 50nm otherwise
    private void drawLeg(Waypoint wp1, Waypoint wp2, Canvas canvas, Paint paint, boolean offsetCenter) {
        // Uses 1852 m per nautical mile. A 120 nm leg (222,240 m) gives 12 segments with
        // offsetCenter and 2 without; any leg shorter than one step is raised to a single straight
        // segment.
        double legLengthMeters = wp1.distanceFrom(wp2);
        // # of segments/line points
        int segments = offsetCenter ? (int)(legLengthMeters / (1852.0d * 10.0d)) : (int)(legLengthMeters / (1852.0d * 50.0d));
        if(segments < 1) {
            segments = 1;
        }

        Path p = new Path();
        // Points come from the great circle between the waypoints at fractions i/segments, so
        // longer legs are drawn as polylines that follow the curve. Each point goes through the
        // rotated live-centre projection so legs match the ownship layer.
        Coordinate coord = Utility.getGreatCirclePoint(wp1, wp2, 0.0);
        double px = MercatorProjection.lonToX(coord.x);
        double py = MercatorProjection.latToY(coord.y);
        PointD pd = metersToActualScreenPixels2(px, py);
        p.moveTo((float) pd.x, (float) pd.y);

        for(int i = 1; i <= segments; i++) {
            float frac = (float)i / segments;
            coord = Utility.getGreatCirclePoint(wp1, wp2, frac);
            px = MercatorProjection.lonToX(coord.x);
            py = MercatorProjection.latToY(coord.y);
            pd = metersToActualScreenPixels2(px, py);
            p.lineTo((float) pd.x, (float) pd.y);
        }

        canvas.drawPath(p, paint);
    }

	/**
	 * Shared tile grid for the base map, sectional, satellite IR and NEXRAD servers. It has the
	 * same layout and placement as the plain terrain path of drawTerrainTiles, and tiles that are
	 * missing or recycled are skipped.
	 */
	private void drawTileServer(ITileServer server, Canvas canvas) {
		int mw = mapView.getWidth2();
		int mh = mapView.getHeight2();
		Point p = TileUtility.metersToPixels(cachedPosition.x, cachedPosition.y, zoomLevel);

		int columns = (int) Math.ceil(mw / 256f) + 1;
		int rows = (int) Math.ceil(mh / 256f) + 1;

		p.x -= (mw / 2);
		p.y -= (mh / 2);
		Point startTile = TileUtility.pixelsToTile(p.x, p.y, 256);

		Bitmap tileBmp = null;
		for(int x = 0; x < columns; x++) {
			for(int y = 0; y < rows; y++) {
                Point pixOffset = TileUtility.tileToPixels(startTile.x + x, startTile.y + y, 256);
                // The server is asked for each cell every frame; a null result leaves that cell
                // empty.
                tileBmp = server.getTile((int) startTile.x + x, (int) startTile.y + y, zoomLevel);
				Point p2 = centerOffsetPixels(pixOffset.x, pixOffset.y + 256);
				if(tileBmp != null && !tileBmp.isRecycled()) {
					canvas.drawBitmap(tileBmp, p2.x, p2.y, null);
				}
			}
		}
	}
	
	/**
	 * Draws airspace boundaries
	 */
	private void drawAirspaces(Canvas canvas) {
		// A null airspace list draws nothing. For non-null airspaces, the colour, width and path
		// effect are reset at the top of each iteration because the paint carries the previous
		// airspace's dash or red colour.
		List<Airspace> airspaces = mapView.dataManager.airspaces;
        if (airspaces == null)
            return;

        airspacePaint.setAntiAlias(true);
        airspacePaint.setStyle(Style.STROKE);

        for (Airspace a : airspaces) {
            airspacePaint.setColor(0xff0043fa);
            airspacePaint.setStrokeWidth(zoomLevel < 9 ? 1 : 3);
            airspacePaint.setPathEffect(null);

            // Class F airspace named with a "CYR" prefix is drawn red and solid; other class F and
            // all class E airspace are dashed. Both kinds use 2 pixels at zoom 9 and above,
            // against 3 pixels for the rest; below zoom 9 every outline is 1 pixel.
            if (a.airspaceClass.equals("F") && a.name.startsWith("CYR")) {
                airspacePaint.setColor(0xffff0000);
                airspacePaint.setStrokeWidth(zoomLevel < 9 ? 1 : 2);
            } else if (a.airspaceClass.equals("F") || a.airspaceClass.equals("E")) {
                airspacePaint.setPathEffect(dashEffect);
                airspacePaint.setStrokeWidth(zoomLevel < 9 ? 1 : 2);
            }

            GeometryCollection multi = a.geometry;
            // Each geometry in the collection is cast to Polygon, so the collection must hold only
            // polygons.
            for (int c = 0; c < multi.getNumGeometries(); c++) {
                Polygon poly = (Polygon) multi.getGeometryN(c);
                Path p = new Path();
                p.setFillType(FillType.WINDING);
                // set the polygon points
                com.vividsolutions.jts.geom.Coordinate[] coords = poly.getCoordinates();
                // Airspace vertices are longitude/latitude degrees and are projected here, unlike
                // the AIRMET and TFR bounds, which are used as meters.
                PointD pt1 = metersToScreenPixelsCached(MercatorProjection.lonToX(coords[0].x),
                        MercatorProjection.latToY(coords[0].y));
                p.moveTo((float) pt1.x, (float) pt1.y);
                for (int i = 0; i < coords.length; i++) {
                    PointD pt2 = metersToScreenPixelsCached(MercatorProjection.lonToX(coords[i].x),
                            MercatorProjection.latToY(coords[i].y));
                    p.lineTo((float) pt2.x, (float) pt2.y);
                }
                p.close();

                // outline the polygon edges
                canvas.drawPath(p, airspacePaint);
            }
        }
    }
	
	/**
	 * Draws TFR polygons
	 */
	private void drawTfrs(Canvas canvas, List<Tfr> tfrs) {
        // A null list draws nothing. All TFRs share a red outline, 1 pixel below zoom 9 and 5
        // pixels otherwise, with no fill.
        if(tfrs == null)
        	return;
        
    	warningPaint.setColor(0xffff0000);
        warningPaint.setStrokeWidth(zoomLevel < 9 ? 1 : 5);
        warningPaint.setAntiAlias(true);
        warningPaint.setStyle(Style.STROKE);
        
        for(Tfr tfr : tfrs) {
            // Each geometry in the collection is cast to Polygon and outlined separately.
            GeometryCollection multi = tfr.geometry;
            for(int c = 0; c < multi.getNumGeometries(); c++) {
                Polygon poly = (Polygon) multi.getGeometryN(c);

    			Path p = new Path();
    			p.setFillType(FillType.WINDING);
    	    	 // set the polygon points
    	        com.vividsolutions.jts.geom.Coordinate[] coords = poly.getCoordinates();
    	        // Vertices are used directly as Mercator meters, as in drawAirSigmets.
    	        PointD pt1 = metersToScreenPixelsCached(coords[0].x, coords[0].y);
    	        p.moveTo((float)pt1.x, (float)pt1.y);
    	        for (int i = 0; i < coords.length; i++) {
    	        	PointD pt2 = metersToScreenPixelsCached(coords[i].x, coords[i].y);
    	            p.lineTo((float)pt2.x, (float)pt2.y);
    	        }
    	        p.close();
    	        
    	        // outline the polygon edges
    	        canvas.drawPath(p, warningPaint);
            }
        }
	}

	/**
	 * Load the ownship bitmap into memory
	 */
	private void loadOwnshipBitmap() {
		// On OutOfMemoryError it requests a garbage collection and decodes once more. A second
		// failure propagates to the caller; the constructor catches it there.
		try {
            ownshipIcon = BitmapFactory.decodeResource(mapView.getResources(), R.drawable.acft_icon);
        } catch(OutOfMemoryError e) {
            System.gc();
            ownshipIcon = BitmapFactory.decodeResource(mapView.getResources(), R.drawable.acft_icon);
        }
	}

	/**
	 * The base map is drawn through the shared tile grid.
	 */
	private void drawBaseMap(Canvas canvas) {
		drawTileServer(baseMapServer, canvas);
	}

	/**
	 * Draws airports, user waypoints, intersections and navaids relative to the cached centre,
	 * showing each only when its layer is on or it belongs to the active route. Airports, labelled
	 * user waypoints and route intersections then get a name label. A null list draws nothing.
	 */
	private void drawWaypoints(Canvas canvas, List<Waypoint> waypoints) {
        if(waypoints == null)
        	return;

         // The active route must be non-null here. Its waypoints are used to keep route members
         // visible when their layer is off and to decide which intersections get labels.
         List<Waypoint> routeWpts = Arrays.asList(Application.getInstance().getActiveRoute().getWaypoints());
         userWaypointPaint.setColor(Color.BLUE);
        userWaypointPaint.setStyle(Style.FILL);
        waypointLabelPaint.setColor(Color.BLUE);
        waypointLabelPaint.setSubpixelText(true);
         waypointLabelPaint.setStyle(Style.FILL);
         waypointLabelPaint.setAntiAlias(true);
         waypointLabelPaint.setTextSize(24);
         waypointLabelPaint.setStrokeWidth(1.5f);
         waypointLabelPaint.setTypeface(Typeface.DEFAULT_BOLD);

        // Points more than 50 pixels outside the view are skipped. The margin keeps icons and
        // labels that straddle an edge from vanishing early.
        for(Waypoint wp : waypoints) {
             PointD coordXform = metersToScreenPixelsCached(MercatorProjection.lonToX(wp.getCoordinates().x), MercatorProjection.latToY(wp.getCoordinates().y));
            if(coordXform.x < -50.0 || coordXform.x > mapView.getWidth2() + 50)
                continue;
            if(coordXform.y < -50.0 || coordXform.y > mapView.getHeight2() + 50)
                continue;

             // draw the waypoint
             boolean routeWaypoint = routeWpts.contains(wp);
             // Airports draw only their runways here and fall through to the label. The airport's
             // drawable flag matters only when the airport is not on the route.
             if( (wp instanceof Airport && mapView.layerConfig.airports && ((Airport)wp).drawable) ||
             		(wp instanceof Airport && routeWaypoint)) {
                drawRunways(canvas, wp.getId());
             }
             else if( (wp instanceof UserWaypoint && mapView.layerConfig.userWaypoints) ||
             		(wp instanceof UserWaypoint && routeWaypoint)) {
                // draw circles for user waypoints
            	if(wp.getName().equals("USERWP")) {
            			// User waypoints named "USERWP" are skipped entirely, with no circle and
            			// no label.
            			continue;
            	}
                canvas.drawCircle((float)coordXform.x, (float)coordXform.y, 5, userWaypointPaint);
             }
             else if( (wp instanceof Intersection && mapView.layerConfig.intersections) ||
             		(wp instanceof Intersection && routeWaypoint)) {
            	 // Off the route, only intersections of type "REP-PT" are shown, and only route
            	 // intersections continue on to the label.
            	 if(!((Intersection) wp).type.equals("REP-PT") && !routeWpts.contains(wp))
            		 continue;

                if(intersectionMarker != null)
                {
                    canvas.drawBitmap(intersectionMarker, (float)coordXform.x - intersectionMarker.getWidth() / 2, (float)coordXform.y - intersectionMarker.getHeight() / 2, null);
                }

                // only route intersections get a label
                if(!routeWpts.contains(wp))
                    continue;
             }
        	 else if( (wp instanceof Navaid && mapView.layerConfig.navaids) ||
        			(wp instanceof Navaid && routeWaypoint)) {
        		 // The icon is chosen by exact facility_type string. Types that match none of the
        		 // checks get no icon, and navaids never get a label because the branch ends with
        		 // continue.
        		 Navaid recAid = (Navaid)wp;
                Bitmap navBitmap = null;

                 // Draw the navigation aid icon on the screen
                if(recAid.facility_type.compareTo("DME") == 0)
                {
                    navBitmap = dmeMarker;
                }
                if(recAid.facility_type.compareTo("NDB") == 0)
                {
                    navBitmap = ndbMarker;
                }
                if(recAid.facility_type.compareTo("NDB/DME") == 0)
                {
                    navBitmap = ndbDmeMarker;
                }
                if(recAid.facility_type.compareTo("TACAN") == 0)
                {
                    navBitmap = tacanMarker;
                }
                if(recAid.facility_type.compareTo("VOR") == 0)
                {
                    navBitmap = vorMarker;
                }
                // The else pairs only with the VOR/DME test. The earlier tests are independent
                // ifs, but the strings are distinct, so at most one marker is chosen.
                if(recAid.facility_type.compareTo("VOR/DME") == 0)
                    navBitmap = vorDmeMarker;
                else
                if(recAid.facility_type.compareTo("VORTAC") == 0)
                    navBitmap = vortacMarker;

                // The marker is centred on the point by subtracting half its width and height.
                if(navBitmap != null)
                {
                    canvas.drawBitmap(navBitmap, (float)coordXform.x - navBitmap.getWidth() / 2, (float)coordXform.y - navBitmap.getHeight() / 2, null);
                }

                // navaids get no label
                continue;
            }
            else {
            	continue;
            }

            // The canvas is rotated by the saved map track about the waypoint so the label turns
            // with the map. It is restored afterwards so later waypoints are not affected.
            canvas.save();
            canvas.rotate(mapView.getSavedTrack(), (float) coordXform.x, (float) coordXform.y);
            // Each label is drawn twice at the same spot, first as a white stroke halo and then as
            // blue fill, 30 pixels below the point and centred with measureText.
            waypointLabelPaint.setColor(Color.WHITE);
            waypointLabelPaint.setStyle(Style.STROKE);
            canvas.drawText(wp.getShortName(), (float)coordXform.x - waypointLabelPaint.measureText(wp.getShortName()) / 2, (float)coordXform.y + 30, waypointLabelPaint);
            waypointLabelPaint.setColor(Color.BLUE);
            waypointLabelPaint.setStyle(Style.FILL);
            canvas.drawText(wp.getShortName(), (float)coordXform.x - waypointLabelPaint.measureText(wp.getShortName()) / 2, (float)coordXform.y + 30, waypointLabelPaint);
            canvas.restore();
        }
	}
	
	/**
	 * Recalculate the view projection/bounds
	 */
	private void updateViewBounds() {		
		// Builds the visible rectangle from the live centre, not the cached one, by converting the
		// top-left and bottom-right view corners to meters and then to degrees.
		RectD bounds = new RectD();
		RectD mercator = new RectD();
		// Uses the half-size view dimensions, the same ones the cached drawing paths use.
		PointD nw = screenPixelsToMeters(0, 0);
		PointD se = screenPixelsToMeters(mapView.getWidth2(), mapView.getHeight2());
		
		bounds.top = nw.y;
		bounds.left = nw.x;
		bounds.right = se.x;
		bounds.bottom = se.y;
		
		mercator.top = bounds.top;
		mercator.left = bounds.left;
		mercator.right = bounds.right;
		mercator.bottom = bounds.bottom;
		
		// Convert meters to lat/lon
		bounds.top = MercatorProjection.yToLat(bounds.top);
		bounds.left = MercatorProjection.xToLon(bounds.left);
		bounds.right = MercatorProjection.xToLon(bounds.right);
		bounds.bottom = MercatorProjection.yToLat(bounds.bottom);
		
		// A fresh rectangle is assigned in one step, so readers of the volatile field never see a
		// half-updated one.
		viewBounds = bounds;
	}

    /**
     * Draws the breadcrumb trail
     */
	private void drawBreadcrumbs(Canvas canvas) {
		// viewBounds must already be set by a position or zoom setter. Its degrees are converted
		// back to Mercator meters because the breadcrumb store is queried in meters.
		RectD coordXform = new RectD();
        // Convert view bounds back to meters
        coordXform.bottom = MercatorProjection.latToY(viewBounds.bottom);
        coordXform.top = MercatorProjection.latToY(viewBounds.top);
        coordXform.left = MercatorProjection.lonToX(viewBounds.left);
        coordXform.right = MercatorProjection.lonToX(viewBounds.right);

        // Alpha 128 is set after the colour because setColor resets alpha.
        breadcrumbPaint.setStyle(Style.STROKE);
        breadcrumbPaint.setAntiAlias(true);
        breadcrumbPaint.setStrokeWidth(4.0f);
        breadcrumbPaint.setColor(Color.BLUE);
        breadcrumbPaint.setAlpha(128);
        
        // Each returned line is a run of points in Mercator meters, drawn as separate segments
        // between neighbours; a line with fewer than two points draws nothing.
        for(List<Coordinate> line : Application.getInstance().getBreadcrumbs().getLinesInBounds(coordXform)) {
        	int size = line.size();
            for(int i = 0; i < size - 1; i++) {
                Coordinate wp1 = line.get(i);
                Coordinate wp2 = line.get(i + 1);
                // skip discontinuities longer than 10 km
                if(wp1.distance(wp2) > 10000.0)
                    continue;

                // Breadcrumb points are already in meters, so no lonToX or latToY step is needed.
                PointD pt1 = metersToScreenPixelsCached(wp1.x, wp1.y);
                PointD pt2 = metersToScreenPixelsCached(wp2.x, wp2.y);
                canvas.drawLine( (float)pt1.x, (float)pt1.y, (float)pt2.x, (float)pt2.y, breadcrumbPaint);
            }
        }
	}
	
	/**
	 * Sectional tiles are drawn only after setChartsEnabled(true).
	 */
	private void drawSectionalCharts(Canvas canvas) {
        if(chartsEnabled) {
            drawTileServer(sectionalServer, canvas);
        }
	}

    /**
     * Radar tiles are drawn through the shared tile grid.
     */
    private void drawNexradTiles(Canvas canvas) {
        drawTileServer(nexradServer, canvas);
    }

    /**
     * For each runway in the static list it draws, beyond both thresholds, a pair of translucent
     * green triangles along the extended centreline, then the runway end identifiers past their
     * tips. A null list draws nothing.
     */
    private void drawExtendedRunways(Canvas canvas) {
        List<Runway> runways = MapFragment.extendedRunways;
        if (runways == null)
            return;

        // One paint serves the triangle fills, their black outlines and the green label fill; the
        // second paint draws the black label halo.
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(0xff0c9400);
        paint.setStrokeWidth(2.0f);

        paint.setTextSize(35);
        Paint text = new Paint();
        text.setAntiAlias(true);
        text.setColor(0xff000000);
        text.setStrokeWidth(4.0f);
        text.setStyle(Paint.Style.STROKE);
        text.setTextSize(35);

        // The triangles reach refreshLimit nautical miles in pixels, and labels sit a further 1 nm
        // out. Example: refreshLimit 3 at 10 m/px gives 555.6 px length, a 500 px centreline leg
        // (90%), a 55.6 px half-width (10%), and a 185.2 px label offset.
        double lineLength = (mapView.refreshLimit * 1852) * (1.0 / metersPerPixel());
        double pixEndLineAdjustment = 1.0 / metersPerPixel() * 1852;
        double pixBaseLineShort = (mapView.refreshLimit * 1852) * 0.9 * (1.0 / metersPerPixel());
        double pixBaseWidth = (mapView.refreshLimit * 1852) * 0.1 * (1.0 / metersPerPixel());

        for (Runway r : runways) {
            PointD meters0 = new PointD(MercatorProjection.lonToX(r.baseEndCoordinates.x),
                    MercatorProjection.latToY(r.baseEndCoordinates.y));
            PointD meters1 = new PointD(MercatorProjection.lonToX(r.recipEndCoordinates.x),
                    MercatorProjection.latToY(r.recipEndCoordinates.y));

            PointD pix0 = latLonToScreenPixels(r.baseEndCoordinates.y, r.baseEndCoordinates.x);
            PointD pix1 = latLonToScreenPixels(r.recipEndCoordinates.y, r.recipEndCoordinates.x);

            // Unit direction from the reciprocal end toward the base end, in meters. Y is negated
            // because screen y grows downward while Mercator y grows north.
            PointD line = new PointD(meters0.x - meters1.x, meters0.y - meters1.y);
            line.y *= -1.0;
            line.normalize();
            // The perpendicular unit vector gives the sideways offset of each triangle's far
            // corner.
            PointD mNorm = line.perp();
            mNorm.normalize();

            // The base-end triangles run from the threshold along the centreline to 90% of the
            // length, then out to a corner offset sideways at full length. One side is filled dark
            // green and the other light green, both at 0x77 alpha, and each is outlined in black.
            PointD ext0 = new PointD(pix0.x + (line.x * lineLength), pix0.y + (line.y * lineLength));
            PointD adj0 = new PointD(pix0.x + (line.x * pixBaseLineShort), pix0.y + (line.y * pixBaseLineShort));
            PointD offExt0 = new PointD(ext0.x + (mNorm.x * pixBaseWidth), ext0.y + (mNorm.y * pixBaseWidth));
            PointD offExt1 = new PointD(ext0.x - (mNorm.x * pixBaseWidth), ext0.y - (mNorm.y * pixBaseWidth));

            // Style, width and colour are set again before each fill and stroke, because the
            // previous outline step changed all three.
            Path trap0 = new Path();
            trap0.moveTo((float) pix0.x, (float) pix0.y);
            trap0.lineTo((float) adj0.x, (float) adj0.y);
            trap0.lineTo((float) offExt0.x, (float) offExt0.y);
            trap0.lineTo((float) pix0.x, (float) pix0.y);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0x770c9400);
            canvas.drawPath(trap0, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1);
            paint.setColor(0xff000000);
            canvas.drawPath(trap0, paint);

            Path trap1 = new Path();
            trap1.moveTo((float) pix0.x, (float) pix0.y);
            trap1.lineTo((float) adj0.x, (float) adj0.y);
            trap1.lineTo((float) offExt1.x, (float) offExt1.y);
            trap1.lineTo((float) pix0.x, (float) pix0.y);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0x775ef551);
            canvas.drawPath(trap1, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1);
            paint.setColor(0xff000000);
            canvas.drawPath(trap1, paint);

            // The reciprocal end uses the negated direction, so its triangles point away from the
            // runway on the opposite side.
            PointD ext1 = new PointD(pix1.x - (line.x * lineLength), pix1.y - (line.y * lineLength));
            adj0 = new PointD(pix1.x - (line.x * pixBaseLineShort), pix1.y - (line.y * pixBaseLineShort));
            offExt0 = new PointD(ext1.x + (mNorm.x * pixBaseWidth), ext1.y + (mNorm.y * pixBaseWidth));
            offExt1 = new PointD(ext1.x - (mNorm.x * pixBaseWidth), ext1.y - (mNorm.y * pixBaseWidth));

            trap0 = new Path();
            trap0.moveTo((float) pix1.x, (float) pix1.y);
            trap0.lineTo((float) adj0.x, (float) adj0.y);
            trap0.lineTo((float) offExt0.x, (float) offExt0.y);
            trap0.lineTo((float) pix1.x, (float) pix1.y);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0x770c9400);
            canvas.drawPath(trap0, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1);
            paint.setColor(0xff000000);
            canvas.drawPath(trap0, paint);

            trap1 = new Path();
            trap1.moveTo((float) pix1.x, (float) pix1.y);
            trap1.lineTo((float) adj0.x, (float) adj0.y);
            trap1.lineTo((float) offExt1.x, (float) offExt1.y);
            trap1.lineTo((float) pix1.x, (float) pix1.y);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0x775ef551);
            canvas.drawPath(trap1, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1);
            paint.setColor(0xff000000);
            canvas.drawPath(trap1, paint);

            // " [RT]" is added to an identifier only when its right-hand pattern flag is non-null
            // and true.
            String idBase = r.baseEndId;
            String idRecip = r.recipEndId;
            if (r.baseEndRightHandPattern != null && r.baseEndRightHandPattern) {
                idBase += " [RT]";
            }
            if (r.recipEndRightHandPattern != null && r.recipEndRightHandPattern) {
                idRecip += " [RT]";
            }

            // The shared paint is switched back to solid green fill. Its text size of 35 was set
            // before the loop, so the label matches the halo paint.
            paint.setColor(0xff0c9400);
            paint.setStyle(Paint.Style.FILL);

            Rect boundsBase = new Rect();
            Rect boundsRecip = new Rect();
            paint.getTextBounds(idBase, 0, idBase.length(), boundsBase);
            paint.getTextBounds(idRecip, 0, idRecip.length(), boundsRecip);

            // Each label is centred on a point 1 nm beyond its extension tip, using the text
            // bounds. The canvas is rotated by the saved map track about that point, and the label
            // is drawn as a black halo and then as green fill.
            canvas.save();
            canvas.rotate(mapView.getSavedTrack(), (float) (pix0.x + (line.x * (lineLength + pixEndLineAdjustment))),
                                                    (float) (pix0.y + (line.y * (lineLength + pixEndLineAdjustment))));
            canvas.drawText(idBase, (float) (pix0.x + (line.x * (lineLength + pixEndLineAdjustment))) - boundsBase.width() / 2,
                    (float) (pix0.y + (line.y * (lineLength + pixEndLineAdjustment))) + boundsBase.height() / 2, text);
            canvas.drawText(idBase, (float) (pix0.x + (line.x * (lineLength + pixEndLineAdjustment))) - boundsBase.width() / 2,
                    (float) (pix0.y + (line.y * (lineLength + pixEndLineAdjustment))) + boundsBase.height() / 2, paint);
            canvas.restore();

            canvas.save();
            canvas.rotate(mapView.getSavedTrack(), (float) (pix1.x - (line.x * (lineLength + pixEndLineAdjustment))),
                    (float) (pix1.y - (line.y * (lineLength + pixEndLineAdjustment))));
            canvas.drawText(idRecip, (float) (pix1.x - (line.x * (lineLength + pixEndLineAdjustment))) - boundsRecip.width() / 2,
                    (float) (pix1.y - (line.y * (lineLength + pixEndLineAdjustment))) + boundsRecip.height() / 2, text);
            canvas.drawText(idRecip, (float) (pix1.x - (line.x * (lineLength + pixEndLineAdjustment))) - boundsRecip.width() / 2,
                    (float) (pix1.y - (line.y * (lineLength + pixEndLineAdjustment))) + boundsRecip.height() / 2, paint);
            canvas.restore();
        }
    }


    /**
     * Draws traffic targets
     */
    private void drawTrafficTargets(Canvas canvas) {
        // Get current list of targets
        List<TrafficTarget> targets = TrafficManager.getInstance().getTargets();

        // Our location
        LocationData loc = Application.getInstance().getLastLocation();

        // Difference between true and magnetic track, truncated to whole degrees; it is added to
        // each target's bearing.
        int deviation = (int)(loc.trueTrack - loc.magTrack);

        // Each target is placed by projecting its range and adjusted bearing from the ownship
        // latitude/longitude, then drawn relative to the cached centre.
        for(TrafficTarget target : targets) {
            // Example: target bearing 90 with deviation 10 gives 360 - 100 = 260, the form passed
            // to Utility.radialDistance here and, as 360 - track, in drawExtendedTrackLine.
            int bearing = 360 - (target.bearing + (deviation));
            Coordinate pixelXForm = Utility.radialDistance(loc.latitude, loc.longitude, bearing, target.rangeMiles, false);
            PointD coord = metersToScreenPixelsCached(MercatorProjection.lonToX(pixelXForm.x), MercatorProjection.latToY(pixelXForm.y));

            // Translates to the target and rotates by the saved track, so TrafficRenderer draws
            // around the origin in the map's frame.
            canvas.save();
            canvas.translate((int)coord.x, (int)coord.y);
            canvas.rotate(mapView.getSavedTrack());
            TrafficRenderer.renderTraffic(canvas, target, true, true, null);
            canvas.restore();
        }
    }

    /**
     * Gives the renderer the degree bounds plus the cached centre and zoom so its output lines up
     * with the tiles.
     */
    private void drawXmWeather(Canvas canvas) {
        xmRenderer.render(canvas, viewBounds, zoomLevel, cachedPosition.x, cachedPosition.y);
    }

    /**
	 * Converts an offset in actual screen pixels into meters, relative to the
	 * screen corner derived from the map position.
	 */
	public PointD actualScreenPixelsToMeters(float xAdj, float yAdj) {
        // Uses the full view size and the live centre, the pair metersToActualScreenPixels uses.
        // Subtracting half the width and adding half the height moves to the top-left corner,
        // because global pixel y grows upward.
        Point screenCornerPx = TileUtility.metersToPixels(mapPosition.x, mapPosition.y, zoomLevel);
        screenCornerPx.x -= mapView.getWidth() / 2;
        screenCornerPx.y += mapView.getHeight() / 2;

        // Screen x is added and screen y subtracted for the same reason. Example: corner (5000,
        // 9000) with touch (100, 50) gives global (5100, 8950). Fractional pixels are truncated.
        screenCornerPx.x = (int) (screenCornerPx.x + xAdj);
        screenCornerPx.y = (int) (screenCornerPx.y - yAdj);

        return TileUtility.pixelsToMeters(screenCornerPx.x, screenCornerPx.y, zoomLevel);
    }
	
	/**
	 * Clears the sectional, base map and terrain caches. Each is null-checked because onDestroy
	 * sets the sectional and terrain servers to null.
	 */
	public void clearCache() {
        if(sectionalServer != null)
		    sectionalServer.clearCache();
        if(baseMapServer != null)
		    baseMapServer.clearCache();
        if(terrainServer != null)
		    terrainServer.clearCache();
	}
	
	/**
	 * Draws the compass rose at the ownship point in the rotated live-centre projection. When the
	 * route has a next waypoint, the rose also shows the GPS bearing to it.
	 */
	public void drawCompassRose(Canvas canvas) {
        int compassType = mapView.layerConfig.compassType;

        float bearing = 0;
        boolean drawBearing = false;
        LocationData currentLocation = Application.getInstance().getLastLocation();

        // With no active route or no next waypoint, bearing stays 0 and drawBearing stays false.
        if(Application.getInstance().getActiveRoute() != null && Application.getInstance().getActiveRoute().getNextWaypoint() != null) {
            bearing = currentLocation.location.bearingTo(Application.getInstance().getActiveRoute().getNextWaypoint().getLocation());
            drawBearing = true;
        }

        // The ownship point in the rotated projection; it is also the pivot for the canvas
        // rotation below.
        PointD coordXform = metersToActualScreenPixels2(gpsPosition.x, gpsPosition.y);

        canvas.save();
        // Rotating by the negative saved track about the ownship point cancels the map rotation
        // for the rose. The magnetic track is cast to int before % 360, so 365.7 becomes 5.
        canvas.rotate(-mapView.getSavedTrack(), (float)coordXform.x, (float)coordXform.y);
        compassCard.drawCompassRose(canvas, compassType, (int) coordXform.x, (int) coordXform.y, 180, (int) track, (int) currentLocation.magTrack % 360, (int) bearing, (int)currentLocation.getMagneticDeclination(), false, drawBearing, true);
        canvas.restore();
    }

    /**
     * Draws a line from the ownship in the direction of track, as long as the distance covered in
     * one refresh interval, with tick marks at its end and midpoint.
     */
    public void drawExtendedTrackLine(Canvas canvas) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);

        canvas.save();
        metersToActualScreenPixels2(gpsPosition.x, gpsPosition.y);

        // The far end is the track radial from the ownship latitude/longitude at
        // currentGroundSpeed nautical miles. Both ends then go through the rotated projection.
        Coordinate coordExTrack = Utility.radialDistance(MercatorProjection.yToLat(gpsPosition.y), MercatorProjection.xToLon(gpsPosition.x), 360.0f - track, currentGroundSpeed(), false);
        PointD ptTop = metersToActualScreenPixels2(gpsPosition.x, gpsPosition.y);
        PointD ptBottom = metersToActualScreenPixels2(MercatorProjection.lonToX(coordExTrack.x), MercatorProjection.latToY(coordExTrack.y));

        // tick marks at the end and the midpoint of the line
        float meters = (float) Math.sqrt((ptBottom.x - ptTop.x) * (ptBottom.x - ptTop.x) + (ptBottom.y - ptTop.y) * (ptBottom.y - ptTop.y));
        // Inside this frame, -y runs along the drawn line, because the frame is translated to the
        // ownship and rotated by track minus the saved track. Ticks sit at the line's full and
        // half pixel length.
        canvas.save();
        canvas.translate((float) ptTop.x, (float) ptTop.y);
        canvas.rotate(track - mapView.getSavedTrack());
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(6);
        canvas.drawLine(-20, -meters - 1, 20, -meters - 1, paint);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(3);
        canvas.drawLine(-18, -meters - 1, 18, -meters - 1, paint);

        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(6);
        canvas.drawLine(-20, -(meters / 2) - 1, 20, -(meters / 2) - 1, paint);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(3);
        canvas.drawLine(-18, -(meters / 2) - 1, 18, -(meters / 2) - 1, paint);
        canvas.restore();

        // draw the track line, black outline with white center
        paint.setColor(Color.BLACK);
        // A 12-pixel black line under a 6-pixel white line gives a white line with a black border;
        // the tick marks use the same 6 and 3 pixel pairing.
        paint.setStrokeWidth(12);
        canvas.drawLine((float) ptTop.x, (float) ptTop.y, (float)ptBottom.x, (float) ptBottom.y, paint);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(6);
        canvas.drawLine((float) ptTop.x, (float) ptTop.y, (float)ptBottom.x, (float) ptBottom.y, paint);
        canvas.restore();
    }

    /**
     * Overlays are drawn in order: breadcrumbs, ground stations, AIRMET/SIGMET (filtered per type
     * inside), airspace, METARs, waypoints, extended runways, TFRs, traffic. Later items paint
     * over earlier ones.
     */
    public void drawOverlays(Canvas canvas) {
    	// Draw breadcrumb trail if it is active
	    if(mapView.layerConfig.breadcrumbs) {
	    	drawBreadcrumbs(canvas);
	    }

        if(mapView.layerConfig.groundStations)
            drawGroundStations(canvas);
    	
    	// Draw alert boundaries overlays
	    drawAirSigmets(canvas, mapView.dataManager.airSigmets);
	    if(mapView.layerConfig.airspaces)
	    	drawAirspaces(canvas);

        if(mapView.layerConfig.metars) {
            metarRenderer.drawMetars(canvas, mapView.getSavedTrack(), mapView.getMapMode() == 1, cachedPosition.x, cachedPosition.y, zoomLevel, mapView.dataManager.metars);
        }

        // Waypoints are drawn under the data manager's lock so the waypoint list is read
        // consistently. Route waypoints are drawn in a second pass so they appear above the
        // general set.
        synchronized (mapView.dataManager.lock) {
            drawWaypoints(canvas, mapView.dataManager.waypoints);
            drawWaypoints(canvas, Arrays.asList(Application.getInstance().getActiveRoute().getWaypoints()));
        }
        // Extended runways have no layer toggle here; they depend only on the static runway list.
        drawExtendedRunways(canvas);
        if(mapView.layerConfig.tfrs)
            drawTfrs(canvas, mapView.dataManager.tfrs);
        if(mapView.layerConfig.traffic)
            drawTrafficTargets(canvas);
    }
    
    /**
     * Reloads the icon if it is missing or recycled, then draws it centred on the ownship point in
     * the rotated live-centre projection.
     */
    public void drawOwnshipIndicator(Canvas canvas) {
        if(ownshipIcon == null || ownshipIcon.isRecycled()) {
            loadOwnshipBitmap();
        }

        Paint paint = new Paint();
        // The icon's transparency follows mapView.hudAlpha, and bitmap filtering smooths it when
        // rotated.
        paint.setAlpha(mapView.hudAlpha);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);

        // Raster bitmap of ownship marker into screen
        PointD coordXform = metersToActualScreenPixels2(gpsPosition.x, gpsPosition.y);
        canvas.save();
        // Rotating by track minus the saved track turns the icon to the ownship track relative to
        // the map's own rotation.
        canvas.rotate(track - mapView.getSavedTrack(), (float)coordXform.x, (float)coordXform.y);
        canvas.drawBitmap(ownshipIcon, (float)coordXform.x - ownshipIcon.getWidth() / 2, (float)coordXform.y - ownshipIcon.getHeight() / 2, paint);
        canvas.restore();
    }
    
    /**
     * Draws the active route in magenta, with alpha taken from mapView.hudWidth. Each leg is a
     * great-circle polyline, each waypoint a filled and outlined circle, and above zoom 8 each
     * waypoint gets a distance/bearing label. All positions use the rotated live-centre
     * projection. Nothing is drawn when there is no active route.
     */
    public void drawRoute(Canvas canvas) {
 		Route route = Application.getInstance().getActiveRoute();

        // Alpha is set after the colour because setColor resets it.
        routePaint.setColor(0xffff00ff);
        routePaint.setAlpha(mapView.hudWidth);
        routePaint.setStrokeWidth(7.0f);
        routePaint.setAntiAlias(true);
        routePaint.setStyle(Paint.Style.STROKE);
        routeOutlinePaint.setColor(Color.WHITE);
        routeOutlinePaint.setStrokeWidth(2.0f);
        routeOutlinePaint.setAntiAlias(true);
        routeOutlinePaint.setStyle(Paint.Style.STROKE);
        waypointFillPaint.setColor(0xfffae678);
        waypointFillPaint.setStrokeWidth(1.0f);
        waypointFillPaint.setAntiAlias(true);
        waypointFillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        waypointStrokePaint.setColor(Color.BLACK);
        waypointStrokePaint.setStrokeWidth(1.0f);
        waypointStrokePaint.setAntiAlias(true);
        waypointStrokePaint.setStyle(Paint.Style.STROKE);

        routeLabelPaint.setSubpixelText(true);
        routeLabelPaint.setStyle(Style.FILL);
        routeLabelPaint.setAntiAlias(true);
        routeLabelPaint.setTextSize(24);
        routeLabelPaint.setStrokeWidth(1.5f);
        routeLabelPaint.setTypeface(Typeface.DEFAULT_BOLD);

 		if(route != null) {
 	 		Waypoint activeWp = route.getNextWaypoint();
 	 		Waypoint[] waypoints = route.getWaypoints();
 	 		// Draw the leg lines between waypoints
 	 		for(int i = 0; i < waypoints.length - 1; i++) {
                // the active leg is drawn wider with an outline
 	 			if(waypoints[i+1] == activeWp) {
 	 				// The leg ending at the next waypoint is drawn 11 pixels wide with 10 nm
 	 				// segments. A 2-pixel white stroke is then drawn along it, giving the active
 	 				// leg a white centre line.
 	 				routePaint.setStrokeWidth(11);
 	 				drawLeg(waypoints[i], waypoints[i+1], canvas, routePaint, true);
 	 				drawLeg(waypoints[i], waypoints[i+1], canvas, routeOutlinePaint, true);
 	 				routePaint.setStrokeWidth(11);
 	 			}
 	 			else {
 	 				drawLeg(waypoints[i], waypoints[i+1], canvas, routePaint, false);
 	 			}
            }

            // The last location is the origin for every label's distance and bearing.
            LocationData loc = Application.getInstance().getLastLocation();
 	 		// Draw the route waypoints on the map
 	    	for(int i = 0; i < waypoints.length; i++) {
                // The next waypoint is filled green and the others yellow; a black 1-pixel stroke
                // is then drawn over each fill.
                if(waypoints[i] == route.getNextWaypoint()) {
                    waypointFillPaint.setColor(0xffa5f29d);
                } else {
                    waypointFillPaint.setColor(0xfffae678);
                }
                drawWaypointCircle(waypoints[i], canvas, waypointFillPaint, false);
                drawWaypointCircle(waypoints[i], canvas, waypointStrokePaint, false);

                // Labels appear only above zoom 8. The GPS bearing is converted to magnetic at the
                // ownship position. Example: a converted distance of 10 in knots mode with a
                // bearing of 45 formats as "10.0nm/045°".
                if(zoomLevel > 8) {
                    float distanceMeters = loc.location.distanceTo(waypoints[i].getLocation());
                    float bearing = loc.location.bearingTo(waypoints[i].getLocation());
                    float originBrg = LocationData.getMagneticTrack(loc.latitude, loc.longitude, 0.0, bearing);
                    String displayString = String.format("%.1f%s/%03d\u00b0", LocationData.metersToOtherUnit(distanceMeters, speedUnits), speedUnits == LocationData.SpeedUnits.KNOTS ? "nm" : "mi", (int)originBrg);

                    Coordinate coord = waypoints[i].getCoordinates();
                    PointD ptXform = metersToActualScreenPixels2(MercatorProjection.lonToX(coord.x), MercatorProjection.latToY(coord.y));

                    // Each label is drawn as a white stroke halo and then as blue fill, 15 pixels
                    // above the waypoint and centred with measureText.
                    routeLabelPaint.setColor(Color.WHITE);
                    routeLabelPaint.setStyle(Style.STROKE);
                    canvas.drawText(displayString, (float) ptXform.x - routeLabelPaint.measureText(displayString) / 2, (float) ptXform.y - 15, routeLabelPaint);
                    routeLabelPaint.setColor(Color.BLUE);
                    routeLabelPaint.setStyle(Style.FILL);
                    canvas.drawText(displayString, (float) ptXform.x - routeLabelPaint.measureText(displayString) / 2, (float) ptXform.y - 15, routeLabelPaint);
                }
 	    	}
 		}
 	}

    /**
     * Draws a 300x300 black inset at the bottom-left with a title, dashed range rings, the ownship
     * icon at the centre and each target placed by bearing and range. ownshipIcon must already be
     * loaded.
     */
    public void drawTrafficAlertWindow(Canvas canvas) {
        // Draw a black 300x300 pixel banner at the bottom of the view
        int height = canvas.getHeight();
        // Example: a canvas 1000 pixels high gives top 700 and a vertical centre of 850.
        int top = height - 300;
        int center = (height - top) / 2 + top;

        trafficAlertPaint.setStyle(Style.FILL);
        trafficAlertPaint.setColor(Color.BLACK);
        trafficAlertPaint.setAntiAlias(false);
        canvas.drawRect(0, top, 300, height, trafficAlertPaint);

        // Draw info
        trafficAlertPaint.setStyle(Style.FILL);
        trafficAlertPaint.setColor(Color.WHITE);
        trafficAlertPaint.setAntiAlias(true);
        trafficAlertPaint.setTextSize(20);
        trafficAlertPaint.setTypeface(Typeface.create("Arial", Typeface.BOLD));
        String alertText = "!!! TRAFFIC ALERT !!!";
        canvas.drawText(alertText, 150 - (int) trafficAlertPaint.measureText(alertText) / 2, top + 20, trafficAlertPaint);

        // Clip canvas to black banner bounds
        canvas.save();
        // Clipping to the inset keeps targets beyond the outer ring from drawing over the map; the
        // matching restore is at the end of the method.
        canvas.clipRect(0, top, 300, height);

        // Draw range circles
        trafficAlertPaint.setStyle(Style.STROKE);
        trafficAlertPaint.setColor(Color.WHITE);
        trafficAlertPaint.setStrokeWidth(2);
        // A new dash effect is set for the rings and cleared right after, so later strokes on this
        // paint are solid.
        trafficAlertPaint.setPathEffect(new DashPathEffect(new float[]{10,10}, 0));
        canvas.drawCircle(150, center, 75, trafficAlertPaint);
        canvas.drawCircle(150, center, 150, trafficAlertPaint);
        trafficAlertPaint.setPathEffect(null);

        // Draw ownship in center
        trafficAlertPaint.setAntiAlias(false);
        trafficAlertPaint.setFilterBitmap(false);
        // The inset draws the cached icon directly, without the reload check that
        // drawOwnshipIndicator does.
        canvas.drawBitmap(ownshipIcon, 150 - ownshipIcon.getWidth() / 2, center - ownshipIcon.getHeight() / 2, trafficAlertPaint);

        // Get current list of targets
        List<TrafficTarget> targets = TrafficManager.getInstance().getTargets();

        // Our location
        LocationData loc = Application.getInstance().getLastLocation();

        // The true/magnetic difference is added to each target bearing before the ownship track is
        // subtracted.
        int deviation = (int)(loc.trueTrack - loc.magTrack);

        // Draw traffic targets
        for(TrafficTarget target : targets) {
            // Gives the target's bearing relative to the ownship track. A negative result is moved
            // into 0–360; for example, bearing 10, deviation 5, track 40 gives -25, then 335.
            float rotation = (float)(target.bearing + deviation) - track;
            if(rotation < 0)
                rotation += 360;
            // The scale is 75 pixels per mile, so the inner ring marks 1 and the outer ring 2. The
            // value is negative because up on screen is -y.
            float range = (float) target.rangeMiles * -75;

            float targetX = 150;
            float targetY = center;

            // Translate to the centre, rotate, move out by range, and rotate back. This places the
            // target along its bearing while keeping its symbol upright.
            canvas.save();
            canvas.translate(targetX, targetY);
            canvas.rotate(rotation);
            canvas.translate(0, range);
            canvas.rotate(-rotation);
            TrafficRenderer.renderTraffic(canvas, target, false, false, null);
            canvas.restore();
        }

        // Restore
        canvas.restore();
    }
	
	/**
	 * Returns a copy, so callers cannot change the cached centre.
	 */
	public Coordinate getCachedMapPosition() {
		return new Coordinate(cachedPosition.x, cachedPosition.y);
	}
	
	public boolean getChartsEnabled() {
		return chartsEnabled;
	}
	
	/**
	 * Returns the live object, unlike the map position getters, so changes made by a caller move
	 * the ownship position used for drawing.
	 */
	public Coordinate getGpsPosition() {
		return gpsPosition;
	}
	
	/**
	 * Returns a copy of the live centre.
	 */
	public Coordinate getMapPosition() {
		return new Coordinate(mapPosition.x, mapPosition.y);
	}
	
	public float getTrack() {
		return track;
	}
	
	/**
	 * Queries the sectional server with the view corners in Mercator meters, from the live centre
	 * and truncated to int. Left and top come from the top-left corner. Returns an empty list once
	 * the server has been released.
	 */
	public ArrayList<Chart> getVisibleCharts() {
		PointD nw = screenPixelsToMeters(0,0);
        PointD se = screenPixelsToMeters(mapView.getWidth2(), mapView.getHeight2());

        if(sectionalServer == null)
            return new ArrayList<Chart>();
		return sectionalServer.getVisibleCharts(new Rect((int)nw.x, (int)nw.y, (int)se.x, (int)se.y));
	}
	
	public int getZoom() {
		return zoomLevel;
	}
	
	/**
	 * Delegates to the sectional server, which must not have been released by onDestroy.
	 */
	public void initMetadata(IMetadataProgressCallback callback) {
		sectionalServer.initMetadata(callback);
	}

    /**
     * Returns the first route waypoint, in route order, within 25 pixels of (x, y), using the
     * unrotated live-centre projection; returns null if none is that close. The active route must
     * be non-null.
     */
    public Waypoint isPointNearWaypoint(float x, float y) {
        Waypoint hit = null;
        Route activeRoute = Application.getInstance().getActiveRoute();

        for(int i = 0; i < activeRoute.getWaypointCount(); i++) {
            Waypoint wpt = activeRoute.getWaypoints()[i];
            double py = MercatorProjection.latToY(wpt.getCoordinates().y);
            PointD pt1 = metersToActualScreenPixels(MercatorProjection.lonToX(wpt.getCoordinates().x), py);

            // Euclidean distance in pixels; exactly 25 still counts as a hit.
            if(Math.sqrt((x - (float)pt1.x) * (x - (float)pt1.x) + (y - (float)pt1.y) * (y - (float)pt1.y)) <= 25)
                return wpt;
        }
        return hit;
    }

    /**
     * Returns the start waypoint of a route leg that passes within 25 pixels of the tap, testing
     * the same 50 nm great-circle segments drawLeg uses for inactive legs. The break leaves only
     * the inner loop, so later legs are still tested and the last leg hit wins. Returns null if no
     * leg is close.
     */
    public Waypoint isPointOnLeg(float x, float y) {
        Route activeRoute = Application.getInstance().getActiveRoute();
        Waypoint hit = null;
        PointD tap = new PointD(x, y);

        for(int i = 0; i < activeRoute.getWaypointCount() - 1; i++) {
            Waypoint wp1 = activeRoute.getWaypoints()[i];
            Waypoint wp2 = activeRoute.getWaypoints()[i+1];
            double legLengthMeters = wp1.distanceFrom(wp2);
            // # of segments/line points
            // 50nm segments
            int segments = (int)(legLengthMeters / (1852.0d * 50.0d));
            if(segments < 1) {
                segments = 1;
            }

            // The end of each tested segment becomes the start of the next, copied field by field
            // into last.
            PointD last;
            Coordinate startCoord;
            startCoord = Utility.getGreatCirclePoint(wp1, wp2, 0.0);
            last = metersToActualScreenPixels(MercatorProjection.lonToX(startCoord.x), MercatorProjection.latToY(startCoord.y));

            // Fat finger padding tolerance (25px)
            for(int j = 1; j <= segments; j++) {
                float frac = (float)j / segments;
                Coordinate fracCoord = Utility.getGreatCirclePoint(wp1, wp2, frac);
                PointD next = metersToActualScreenPixels(MercatorProjection.lonToX(fracCoord.x), MercatorProjection.latToY(fracCoord.y));
                // Treats the tap as a 25-pixel circle and tests it against the current segment.
                if(isCircleHitSegment(tap, 25, last, next)) {
                    hit = wp1;
                    break;
                }
                last.x = next.x;
                last.y = next.y;
            }
        }
        return hit;
    }
	
	/**
	 * Returns the display coordinates in screen pixels converted from meters without any adjustments
	 */
	public PointD metersToActualScreenPixels(double mercX, double mercY) {
		// Finds the global pixel difference between the point and the live centre, then adds it to
		// the centre of the full view size, mirroring y. Example: centre (5000, 8000), point
		// (5100, 7900) on a 1000x800 view gives (600, 500).
		Point meterCenterPx = TileUtility.metersToPixels(mapPosition.x, mapPosition.y, zoomLevel);
        Point deepMeterPx = TileUtility.metersToPixels(mercX, mercY, zoomLevel);
        
        int mw = mapView.getWidth();
		int mh = mapView.getHeight();
		
        return new PointD(mw / 2.0f - (meterCenterPx.x - deepMeterPx.x),
        						  mh / 2.0f + (meterCenterPx.y - deepMeterPx.y)
        		);
	}

    /**
     * Like metersToActualScreenPixels, but both the centre and the point are first rotated by the
     * saved map track. The pivot is the ownship pixel, but rotating both points about any pivot
     * rotates their difference the same way, so the pivot only affects integer rounding.
     */
    public PointD metersToActualScreenPixels2(double mercX, double mercY) {
        Point meterCenterPx = TileUtility.metersToPixels(mapPosition.x, mapPosition.y, zoomLevel);
        Point deepMeterPx = TileUtility.metersToPixels(mercX, mercY, zoomLevel);

        int mw = mapView.getWidth();
        int mh = mapView.getHeight();

        Point glCenter = TileUtility.metersToPixels(gpsPosition.x, gpsPosition.y, zoomLevel);

        // Centre and point are rotated in one mapPoints call; the results are truncated back to
        // int pixels.
        float[] fv = new float[]{(float)meterCenterPx.x, (float)meterCenterPx.y, (float)deepMeterPx.x, (float)deepMeterPx.y};
        Matrix tfmat = new Matrix();
        tfmat.setRotate(mapView.getSavedTrack(), (float)glCenter.x, (float)glCenter.y);
        tfmat.mapPoints(fv);

        meterCenterPx.x = (int)fv[0];
        meterCenterPx.y = (int)fv[1];
        deepMeterPx.x = (int)fv[2];
        deepMeterPx.y = (int)fv[3];

        return new PointD(mw / 2.0f - (meterCenterPx.x - deepMeterPx.x),
                mh / 2.0f + (meterCenterPx.y - deepMeterPx.y)
        );
    }

    /**
     * Same as metersToActualScreenPixels, but centred on the half-size view dimensions that the
     * cached drawing paths use.
     */
    public PointD metersToScreenPixels(double meterX, double meterY) {
        Point meterCenterPx = TileUtility.metersToPixels(mapPosition.x, mapPosition.y, zoomLevel);
        Point deepMeterPx = TileUtility.metersToPixels(meterX, meterY, zoomLevel);

        int mw = mapView.getWidth2();
        int mh = mapView.getHeight2();

        return new PointD(mw / 2.0f - (meterCenterPx.x - deepMeterPx.x),
                mh / 2.0f + (meterCenterPx.y - deepMeterPx.y)
        );
    }

    /**
     * Rotated like metersToActualScreenPixels2, but centred on the half-size view dimensions.
     */
    public PointD metersToScreenPixels2(double meterX, double meterY) {
        Point meterCenterPx = TileUtility.metersToPixels(mapPosition.x, mapPosition.y, zoomLevel);
        Point deepMeterPx = TileUtility.metersToPixels(meterX, meterY, zoomLevel);

        int mw = mapView.getWidth2();
        int mh = mapView.getHeight2();

        Point glCenter = TileUtility.metersToPixels(gpsPosition.x, gpsPosition.y, zoomLevel);

        float[] fv = new float[]{(float)meterCenterPx.x, (float)meterCenterPx.y, (float)deepMeterPx.x, (float)deepMeterPx.y};
        Matrix tfmat = new Matrix();
        tfmat.setRotate(mapView.getSavedTrack(), (float)glCenter.x, (float)glCenter.y);
        tfmat.mapPoints(fv);

        meterCenterPx.x = (int)fv[0];
        meterCenterPx.y = (int)fv[1];
        deepMeterPx.x = (int)fv[2];
        deepMeterPx.y = (int)fv[3];

        return new PointD(mw / 2.0f - (meterCenterPx.x - deepMeterPx.x),
                mh / 2.0f + (meterCenterPx.y - deepMeterPx.y)
        );
    }

    /**
     * Projects against the cached centre so tiles and overlays in one render pass agree, even if
     * the live centre moves mid-frame. This is the conversion used by most overlay draw methods.
     */
    public PointD metersToScreenPixelsCached(double meterX, double meterY) {
        Point meterCenterPx = TileUtility.metersToPixels(cachedPosition.x, cachedPosition.y, zoomLevel);
        Point deepMeterPx = TileUtility.metersToPixels(meterX, meterY, zoomLevel);

        int mw = mapView.getWidth2();
        int mh = mapView.getHeight2();

        return new PointD(mw / 2.0f - (meterCenterPx.x - deepMeterPx.x),
                mh / 2.0f + (meterCenterPx.y - deepMeterPx.y)
        );
    }
	
	/**
	 * Shifts the live centre by a delta in Mercator meters, rebuilds viewBounds and clears the
	 * base map server's generate queue. cachedPosition does not change until setCachedPosition is
	 * called.
	 */
	public void move(double x, double y) {
		mapPosition.x += x;
		mapPosition.y += y;
		updateViewBounds();
        baseMapServer.clearGenerateQueue();
	}
	
	/**
	 * Clears and nulls the sectional and terrain servers. After this call, code that uses them
	 * without a null check (terrain drawing, initMetadata, setActiveChart) must not run.
	 */
	public void onDestroy() {
		sectionalServer.clearCache();
        sectionalServer = null;
		terrainServer.clearCache();
        terrainServer = null;
	}
	
	public void onPause() {
		
	}
	
	public void onResume() {
		
	}
	
	/**
	 * Paints the background, then the tile layers, the terrain warning tiles, satellite IR,
	 * NEXRAD, XM weather and finally the overlays. Layers drawn later cover earlier ones, so the
	 * order of these calls sets what is visible. A null canvas is ignored.
	 */
	public void render(Canvas canvas) {
		if (canvas == null)
            return;

        // The background is blue when terrain is on and white otherwise; it shows through any tile
        // cell that is not loaded.
        canvas.drawColor(mapView.layerConfig.terrain ? 0xff80aeff : Color.WHITE);

        if(mapView.layerConfig.baseMap) {
        	drawBaseMap(canvas);
        }
    	if(mapView.layerConfig.terrain) {
    		drawTerrainTiles(canvas, false);
    	}
	    // Sectional charts are drawn after base map and terrain and before the translucent terrain
	    // warnings, so warnings overlay the charts.
	    drawSectionalCharts(canvas);
	    // Only travelling > 45mph
	    if(mapView.layerConfig.terrainWarnings && Application.getInstance().getLastLocation().speedMetersPerSecond > 20.0f)
	    	drawTerrainTiles(canvas, true);
        if(mapView.layerConfig.satIr) {
            drawTileServer(satIrServer, canvas);
        }
        if(mapView.layerConfig.nexrad) {
            drawNexradTiles(canvas);
        }
        // XM weather has no layer check here and is always passed to its renderer.
        drawXmWeather(canvas);
	    drawOverlays(canvas);
	}
	
	/**
     * Returns screen pixel coordinates converted to meters based on the current
     * screen center position of the map.
     */
    public PointD screenPixelsToMeters(float canvasX, float canvasY) {
        // Uses the live centre and half-size view dimensions. Subtracting half the width and
        // adding half the height gives the top-left corner, because global pixel y grows upward.
        Point screenCornerPx = TileUtility.metersToPixels(mapPosition.x, mapPosition.y, zoomLevel);
        screenCornerPx.x -= mapView.getWidth2() / 2;
        screenCornerPx.y += mapView.getHeight2() / 2;
        
        // Screen x is added and screen y subtracted, and fractional pixels are truncated. Example:
        // corner (5000, 9000) with (100, 50) gives global (5100, 8950).
        screenCornerPx.x = (int) (screenCornerPx.x + canvasX);
        screenCornerPx.y = (int) (screenCornerPx.y - canvasY);
        
        return TileUtility.pixelsToMeters(screenCornerPx.x, screenCornerPx.y, zoomLevel);
    }

    /**
     * As above but based on cached position only
     */
    public PointD screenPixelsToMetersCached(float canvasX, float canvasY) {
        // The same conversion against cachedPosition, which is the centre metersPerPixel and the
        // cached drawing paths use.
        Point screenCornerPx = TileUtility.metersToPixels(cachedPosition.x, cachedPosition.y, zoomLevel);
        TileUtility.metersToPixels(gpsPosition.x, gpsPosition.y, zoomLevel);

        screenCornerPx.x -= mapView.getWidth2() / 2;
        screenCornerPx.y += mapView.getHeight2() / 2;

        screenCornerPx.x = (int) (screenCornerPx.x + canvasX);
        screenCornerPx.y = (int) (screenCornerPx.y - canvasY);

        return TileUtility.pixelsToMeters(screenCornerPx.x, screenCornerPx.y, zoomLevel);
    }
	
	/**
	 * Delegates to the sectional server; this must not be called after onDestroy.
	 */
	public boolean setActiveChart(Chart newActiveChart) {		
		return sectionalServer.setActiveChart(newActiveChart);
	}
	
	/**
	 * Copies the live centre into the snapshot. The caller decides when a frame's centre is fixed,
	 * usually before render.
	 */
	public void setCachedPosition() {
		cachedPosition.x = mapPosition.x;
		cachedPosition.y = mapPosition.y;
	}
	
	public void setChartsEnabled(boolean enabled) {
		chartsEnabled = enabled;
	}

	/**
	 * Sets the current ownship GPS position
	 */
	public void setGpsPosition(double x, double y) {
		// Coordinates are Mercator meters. viewBounds is rebuilt here, though it is computed from
		// the live map centre, not the ownship.
		gpsPosition.x = x;
		gpsPosition.y = y;
		updateViewBounds();
	}
	
	/**
	 * Sets the live centre in Mercator meters and rebuilds viewBounds; the cached centre is left
	 * unchanged.
	 */
	public void setMapPosition(double x, double y) {
		mapPosition.x = x;
		mapPosition.y = y;
		updateViewBounds();
	}
	
	/**
	 * Only stores the value; it takes effect the next time something is drawn.
	 */
	public void setTrack(float track) {
		this.track = track;
	}

	/**
	 * Clamps to the 4–14 range, so a request for 20 gives 14 and a request for 2 gives 4, then
	 * rebuilds viewBounds and requests a garbage collection.
	 */
	public void setZoom(int zoom) {
		zoomLevel = Math.max(zoom, minZoom);
		zoomLevel = Math.min(zoomLevel, maxZoom);
		updateViewBounds();
        System.gc();
	}
	
	/**
	 * viewBounds is rebuilt only when the level actually changes; the garbage collection request
	 * happens either way.
	 */
	public void zoomIn() {
		if (zoomLevel < maxZoom) {
			zoomLevel++;
			updateViewBounds();
		}
        System.gc();
	}
	
	/**
	 * Mirrors zoomIn and stops at the minimum level.
	 */
	public void zoomOut() {
		if (zoomLevel > minZoom) {
			zoomLevel--;
			updateViewBounds();
		}
        System.gc();
	}


}
