/*
 * Draws the aircraft's own position on an osmdroid map: an extended track line, the aircraft icon
 * turned to the track, and a compass rose around it with a black bearing chevron and, when the
 * route has a next waypoint, a magenta one. Each frame drawSafe calls drawExtendedTrackLine and
 * then drawOwnship, which hands off to drawCompassRose and the two marker methods. The rose is
 * rendered once into a bitmap by preRender in the constructor, and that step and the draw path
 * reconfigure the same paint objects, so each step sets the colour, width and alpha it needs.
 */
package com.velterio.skynav.ui.map.overlays;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;

import com.velterio.skynav.Application;
import com.velterio.skynav.R;
import com.velterio.skynav.Utility;
import com.velterio.skynav.entities.Coordinate;
import com.velterio.skynav.entities.LocationData;
import com.velterio.skynav.entities.Waypoint;
import com.velterio.skynav.ui.map.MapView2;

import microsoft.mappoint.TileSystem;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.SafeDrawOverlay;
import org.osmdroid.views.safecanvas.ISafeCanvas;
import org.osmdroid.views.safecanvas.SafePaint;

public class OwnshipOverlay extends SafeDrawOverlay
{
	/**
	 * Used both for the ring rendered into the rose bitmap and for placing that bitmap and the
	 * markers at draw time, so the two line up.
	 */
	private final int roseRadius = 180;
	
	private final Context context;
	private final MapView2 mapView;
	private final float density;
    private final SafePaint iconPaint;
    private SafePaint thinStrokePaint;
    private SafePaint strokePaint;
    private SafePaint textPaint;
    private SafePaint labelPaint;
    private SafePaint smallTextPaint;
    private SafePaint magentaPaint;
    private SafePaint haloPaint;
    private SafePaint extendedTrackPaint;
    /**
     * Filled in place by toPixels on each extended-track draw, as is trackEndPoint, so no Point is
     * allocated per frame.
     */
    private final Point ownshipScreenPoint;
    private final Point trackEndPoint;
    private final int blackColor = 0xFF000000;
    private final int whiteColor = 0xFFFFFFFF;
    
	private Bitmap ownshipIcon;
	private Bitmap compassRoseBitmap;
	/**
	 * matrix, matrixValues and ownshipPixel are reused by drawOwnship on every frame.
	 */
	private Matrix matrix = new Matrix();
	private float[] matrixValues = new float[9];
	private Point ownshipPixel = new Point();
	
	public OwnshipOverlay(Context context, MapView2 mapView)
	{
		super(new DefaultResourceProxyImpl(context));
		
		this.context = context;
		this.mapView = mapView;
		density = context.getResources().getDisplayMetrics().density;
	     
		iconPaint = new SafePaint();
		iconPaint.setAntiAlias(true);
		iconPaint.setFilterBitmap(true);
		
        thinStrokePaint = new SafePaint();
        thinStrokePaint.setColor(whiteColor);
        thinStrokePaint.setStrokeWidth(1);
        thinStrokePaint.setStyle(Paint.Style.STROKE);
        thinStrokePaint.setAntiAlias(true);
		
        strokePaint = new SafePaint();
        strokePaint.setColor(whiteColor);
        strokePaint.setStrokeWidth(3);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setAntiAlias(true);
        
        textPaint = new SafePaint();
        textPaint.setColor(blackColor);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(24);
        
        labelPaint = new SafePaint();
        labelPaint.setColor(blackColor);
        labelPaint.setStyle(Paint.Style.FILL);
        labelPaint.setAntiAlias(true);
        labelPaint.setStrokeWidth(2);
        labelPaint.setTextSize(25);
        
        smallTextPaint = new SafePaint();
        smallTextPaint.setColor(blackColor);
        smallTextPaint.setStyle(Paint.Style.FILL);
        smallTextPaint.setAntiAlias(true);
        smallTextPaint.setTextSize(9);
        
        magentaPaint = new SafePaint();
        magentaPaint.setColor(0xffff00ff);
        magentaPaint.setStyle(Paint.Style.STROKE);
        magentaPaint.setStrokeWidth(5);
        magentaPaint.setAntiAlias(true);
        
        haloPaint = new SafePaint();
        haloPaint.setColor(whiteColor);
        haloPaint.setAlpha(160);
        haloPaint.setStyle(Paint.Style.STROKE);
        haloPaint.setStrokeWidth(density * 6);
        haloPaint.setAntiAlias(true);
        
        extendedTrackPaint = new SafePaint();
        extendedTrackPaint.setAntiAlias(true);
        ownshipScreenPoint = new Point();
        trackEndPoint = new Point();
        
        // Builds the rose bitmap here so it exists before the first drawCompassRose, which draws
        // it without checking.
        preRender();
	}
	
	private double getSpeedDistance()
	{
		double distance = 0;
        if (mapView.getLocation() != null && mapView.futurePositionEnabled)
        {
        	// Speed times the future-position seconds times 0.000539956803 NM per metre. Example:
        	// 50 m/s with 30000 ms gives 1500 m, about 0.81 NM. Stays 0 with no location or with
        	// the future position off.
        	distance = mapView.getLocation().location.getSpeed() * (mapView.futurePositionTimeSpanMs / 1000f) * 0.000539956803;
        }
        return distance;
    }
	
    private void setOutlinePaint(Paint paint)
    {
    	paint.setColor(blackColor);
    	paint.setStrokeWidth(3);
    	paint.setStyle(Paint.Style.STROKE);
    	paint.setAlpha(255);
    }
    
    @SuppressWarnings("deprecation")
	private void drawOwnship(ISafeCanvas canvas)
    {
	    // The icon is decoded on first use and again if recycled, before the location check.
	    if (ownshipIcon == null || ownshipIcon.isRecycled())
	        loadOwnshipIcon();
	    
	    if (mapView.getLocation() == null)
	    	return;

	    // Projects the aircraft at zoom 21 and moves the origin to the world's centre pixel; the
	    // right shifts below scale to the current zoom, halving per level, e.g. zoom 16 gives
	    // zoomDiff 5, a divide by 32.
	    TileSystem.LatLongToPixelXY(mapView.getLatitude(), mapView.getLongitude(), 21, ownshipPixel);
		final int halfMapSize = TileSystem.MapSize(21) / 2;
		ownshipPixel.offset(-halfMapSize, -halfMapSize);
		int zoomDiff = 21 - mapView.getProjection().getZoomLevel();
		
		canvas.getMatrix(matrix);
		matrix.getValues(matrixValues);
		// Each matrix column's length is the canvas scale even under rotation; scaling by its
		// inverse around the aircraft keeps icon and rose a fixed screen size while the canvas is
		// zoomed.
		float canvasScalex = (float)Math.sqrt(matrixValues[0]*matrixValues[0] + matrixValues[3]*matrixValues[3]);
		float canvasScaley = (float)Math.sqrt(matrixValues[4]*matrixValues[4] + matrixValues[1]*matrixValues[1]);
		
		double x = ownshipPixel.x >> zoomDiff;
		double y = ownshipPixel.y >> zoomDiff;
	    
	    canvas.save();
	    canvas.rotate(mapView.getTrack(), x, y);
	    canvas.scale(1/canvasScalex, 1/canvasScaley, x,y);
	    iconPaint.setAlpha(mapView.aircraftSymbolAlpha);
	    canvas.drawBitmap(ownshipIcon, x - ownshipIcon.getWidth()/2, y - ownshipIcon.getHeight()/2, iconPaint);
	    // Only the rotation is undone; the inverse scale stays until restore, so the rose is drawn
	    // at fixed size too.
	    canvas.rotate(-mapView.getTrack(), x, y);
	    
	    LocationData loc = mapView.getLocation();
        Waypoint nextWaypoint = Application.getInstance().getActiveRoute().getNextWaypoint();
        // Stays 0 without a next waypoint, when the marker showing it is also switched off.
        float bearingToNextWpt = 0;
        if (nextWaypoint != null)
        	bearingToNextWpt = (float)loc.location.bearingTo(nextWaypoint.getLocation());
        float magDec = (float)loc.getMagneticDeclination();
        
        drawCompassRose(canvas,
        		mapView.compassAlpha, //Alpha
        		x, //X
        		y, //Y
        		roseRadius, //Radius
        		loc.trueTrack, //True track
        		loc.magTrack, //Mag track
        		bearingToNextWpt, //Bearing to next waypoint
        		magDec, //MagDec
        		true, //Bearing Marker
        		nextWaypoint != null, //Track Marker
        		mapView.getMapMode() == 0); //North up

	    canvas.restore();
    }
    
    /**
     * Magenta chevron with its tip on the ring and arms 10% of radius wide reaching 20% inward,
     * e.g. 18 and 36 px for radius 180; drawOwnship passes the bearing to the next waypoint.
     */
    private void drawTrackMarker(ISafeCanvas canvas, double ownshipRoseX, double ownshipRoseY, int radius, float track)
    {
  		canvas.save();
  		
  		float cx = (float)ownshipRoseX;
    	float cy = (float)ownshipRoseY;
		canvas.translate(cx, cy);
		
		canvas.rotate(track);
		
		float markerSize = radius * 0.1f;
		canvas.drawLine(0, -radius, -markerSize, -radius + 2*markerSize, magentaPaint);
		canvas.drawLine(0, -radius, markerSize, -radius + 2*markerSize, magentaPaint);
		
		canvas.restore();
    }
    
    /**
     * Same shape with 8% arms, at the angle given; drawOwnship passes the true track. It recolours
     * strokePaint black and back to white, leaving width 3 and this alpha.
     */
    private void drawBearingMarker(ISafeCanvas canvas, double ownshipRoseX, double ownshipRoseY, int radius, float bearing, int alpha)
    {
  		canvas.save();
  		
  		float cx = (float)ownshipRoseX;
    	float cy = (float)ownshipRoseY;
		canvas.translate(cx, cy);
		
		canvas.rotate(bearing);
		
		float markerSize = radius * 0.08f;
		strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(blackColor);
        strokePaint.setStrokeWidth(3);
        strokePaint.setAntiAlias(true);
        strokePaint.setAlpha(alpha);
		canvas.drawLine(0, -radius, -markerSize, -radius + 2*markerSize, strokePaint);
		canvas.drawLine(0, -radius, markerSize, -radius + 2*markerSize, strokePaint);
		strokePaint.setColor(whiteColor);

		canvas.restore();
    }

    private void setWhiteOutlinePaint(Paint paint)
    {
    	paint.setColor(whiteColor);
    	paint.setStrokeWidth(5);
    	paint.setStyle(Paint.Style.STROKE);
    	paint.setAlpha(255);
    }
    
	/**
	 * The rose is rotated by magDec, while the markers are drawn after restore so that rotation
	 * does not move them.
	 */
	public void drawCompassRose(ISafeCanvas canvas, int alpha, double ownshipRoseX, double ownshipRoseY, int radius, float trueTrack, float magTrack, float bearing, float magDec, boolean drawBearingMarker, boolean drawTrackMarker, boolean northUp)
	{
		// strokePaint's alpha is what fades the rose bitmap, since drawBitmap uses that paint.
		strokePaint.setAlpha(alpha);
		thinStrokePaint.setAlpha(alpha);
		textPaint.setAlpha(alpha);
		labelPaint.setAlpha(alpha);
		smallTextPaint.setAlpha(alpha);
		magentaPaint.setAlpha(alpha);
		
    	canvas.save();
    	
    	float cx = (float)ownshipRoseX;
    	float cy = (float)ownshipRoseY;
    	canvas.translate(cx, cy);
    	canvas.rotate(magDec);
    	
    	strokePaint.setFilterBitmap(true);
    	// Filtering is switched off again because strokePaint is later used for lines.
    	canvas.drawBitmap(compassRoseBitmap, -radius, -radius, strokePaint);
    	strokePaint.setFilterBitmap(false);
    	
    	canvas.restore();
    	if (drawTrackMarker)
    		drawTrackMarker(canvas, ownshipRoseX, ownshipRoseY, radius, bearing);
    	if (drawBearingMarker)
    		drawBearingMarker(canvas, ownshipRoseX, ownshipRoseY, radius, trueTrack, alpha);
	}
	
	public void drawExtendedTrackLine(ISafeCanvas canvas)
	{
		canvas.save();
		float trk = mapView.getTrack();
		
		double distance = getSpeedDistance();
		
		// Projects the aircraft and the point distance away along 360 − track; their pixel gap is
		// the line length, 0 when getSpeedDistance gives 0.
		Coordinate coord = Utility.radialDistance(mapView.getLatitude(), mapView.getLongitude(), 360 - trk, distance, false);
		mapView.getProjection().toPixels(new GeoPoint(mapView.getLatitude(), mapView.getLongitude()), ownshipScreenPoint);
		mapView.getProjection().toPixels(new GeoPoint(coord.y, coord.x), trackEndPoint);
		
		float lineLength = (float)Math.sqrt((trackEndPoint.x-ownshipScreenPoint.x)*(trackEndPoint.x-ownshipScreenPoint.x) + 
									(trackEndPoint.y-ownshipScreenPoint.y)*(trackEndPoint.y-ownshipScreenPoint.y));
		
		// In a frame rotated by the track, cross ticks are drawn at the full and half length along
		// −y, each a 36 px white bar over a 40 px black one.
		canvas.save();
		canvas.translate(ownshipScreenPoint.x, ownshipScreenPoint.y);
		canvas.rotate(trk);
		
    	extendedTrackPaint.setColor(blackColor);
    	extendedTrackPaint.setStrokeWidth(6);
		canvas.drawLine(-20, -lineLength-1, 20, -lineLength-1, extendedTrackPaint);
		extendedTrackPaint.setColor(whiteColor);
		extendedTrackPaint.setStrokeWidth(3);
		canvas.drawLine(-18, -lineLength-1, 18, -lineLength-1, extendedTrackPaint);

		extendedTrackPaint.setColor(blackColor);
    	extendedTrackPaint.setStrokeWidth(6);
		canvas.drawLine(-20, -(lineLength / 2)-1, 20, -(lineLength / 2)-1, extendedTrackPaint);
		extendedTrackPaint.setColor(whiteColor);
		extendedTrackPaint.setStrokeWidth(3);
		canvas.drawLine(-18, -(lineLength / 2)-1, 18, -(lineLength / 2)-1, extendedTrackPaint);
		
    	canvas.restore();
    	
    	// After that frame is restored, the line runs in map pixels from aircraft to end point, 6
    	// px white over 12 px black.
    	extendedTrackPaint.setColor(blackColor);
    	extendedTrackPaint.setStrokeWidth(12);
		canvas.drawLine(ownshipScreenPoint.x, ownshipScreenPoint.y, trackEndPoint.x, trackEndPoint.y, extendedTrackPaint);
		extendedTrackPaint.setColor(whiteColor);
		extendedTrackPaint.setStrokeWidth(6);
		canvas.drawLine(ownshipScreenPoint.x, ownshipScreenPoint.y, trackEndPoint.x, trackEndPoint.y, extendedTrackPaint);

		canvas.restore();
	}

	@Override
	protected void drawSafe(ISafeCanvas canvas, MapView view, boolean shadow)
	{
		// Nothing is drawn in the shadow pass or in EFB mode.
		if (shadow)
			return;
		
		if (Application.getInstance().isEfbMode())
			return;
		
		// The track line is skipped while animating or pinch zooming; drawing the ownship
		// afterwards keeps the icon on top.
		if (mapView.isAnimating() || mapView.isPinchZooming())
			;
		else
		{
			drawExtendedTrackLine(canvas);
		}
		
		drawOwnship(canvas);
	}
	
    /**
     * On OutOfMemoryError it runs System.gc() and retries once; a second failure propagates.
     */
    protected void loadOwnshipIcon()
    {
    	try
    	{
	    	ownshipIcon = BitmapFactory.decodeResource(mapView.getResources(), R.drawable.acft_icon);
    	}
    	catch (OutOfMemoryError e)
    	{
    		System.gc();
    		ownshipIcon = BitmapFactory.decodeResource(mapView.getResources(), R.drawable.acft_icon);
    	}
    }
    
    public void preRender()
    {
    	compassRoseBitmap = Bitmap.createBitmap(365, 365, Bitmap.Config.ARGB_4444);
    	Canvas canvas = new Canvas(compassRoseBitmap);
    	
    	int centerX = compassRoseBitmap.getWidth() / 2;
    	int centerY = compassRoseBitmap.getHeight() / 2;
    	
        // A white 5 px stroke under a black 3 px one leaves a white halo. The ring is rendered
        // opaque; compassAlpha is applied when the bitmap is drawn.
        setWhiteOutlinePaint(strokePaint);
		canvas.drawCircle(centerX, centerY, roseRadius, strokePaint);
        setOutlinePaint(strokePaint);
		canvas.drawCircle(centerX, centerY, roseRadius, strokePaint);
		
		// Ticks every 5°, 10 px long on multiples of 10 and 5 px otherwise, inward from the ring;
		// i reaches 360, so north is drawn twice at one spot.
		for (int i = 0; i <= 360; ++i)
		{
			int degLength = 5;

			if (i % 10 == 0)
				degLength = 10;
			
			if (i % 5 == 0)
			{
			    canvas.save();
			    
			    canvas.translate(centerX, centerY);
			    canvas.rotate(i);
			    
			    setWhiteOutlinePaint(strokePaint);
			    canvas.drawLine(0, -roseRadius, 0, -roseRadius + degLength, strokePaint);
			    setOutlinePaint(strokePaint);
			    canvas.drawLine(0, -roseRadius, 0, -roseRadius + degLength, strokePaint);
			    
			    if(i % 30 == 0)
			    {
			        // Every 30° the label is the heading in tens, e.g. 60° gives "6" and 330°
			        // "33", with N, E, S, W at 0, 90, 180, 270.
			        String label = "" + ((i % 360) / 10);
			        if( (i % 360) == 0)
			            label = "N";
			        else if( (i % 360) == 90)
			        	label = "E";
			        else if( (i % 360) == 180)
			        	label = "S";
			        else if( (i % 360) == 270)
			        	label = "W";
			        
			        float labelSize = labelPaint.measureText(label);
			        
			        // A white stroke under black fill, 28 px inside the ring, outlines the text;
			        // labelPaint ends as black FILL.
			        labelPaint.setStyle(Paint.Style.STROKE);
			        labelPaint.setColor(whiteColor);
			        canvas.drawText(label, -labelSize / 2, -roseRadius + 28, labelPaint);
			        
					labelPaint.setStyle(Paint.Style.FILL);
			        labelPaint.setColor(blackColor);
			    	canvas.drawText(label, -labelSize / 2, -roseRadius + 28, labelPaint);
			    }
	
			    canvas.restore();
			}
		}
    }
}
