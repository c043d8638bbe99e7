package com.velterio.skynav.ui.map.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;

import com.velterio.skynav.traffic.TrafficManager;
import com.velterio.skynav.traffic.TrafficRenderer;
import com.velterio.skynav.traffic.TrafficTarget;
import com.velterio.skynav.ui.map.MapView2;

import java.util.List;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

/**
 * MapView overlay that supports displaying traffic inside the map area.
 */
public class TrafficOverlay extends Overlay 
{
	private final int altitudeLimit = 3500;
	private final int speedLimit = 15;
	private final Context context;
	private final MapView2 mapView;
	private final Point screenPoint;
	private List<TrafficTarget> targets = null;
	private long lastTargetsUpdate = 0;
	private final int refreshIntervalMs = 500;
	
	/**
	 * Constructs the overlay.
	 * @param context The context.
	 * @param mapView The map view.
	 */
	public TrafficOverlay(Context context, MapView2 mapView) 
	{
		super(new DefaultResourceProxyImpl(context));
		this.context = context;
		this.mapView = mapView;
		screenPoint = new Point();
	}

	@Override
	protected void draw(Canvas c, MapView osmv, boolean shadow) 
	{
		if(shadow) return;
		drawTraffic(c);
	} 
	
	/**
	 * Draws the traffic inside the view.
	 * @param c The canvas to draw on.
	 */
	private void drawTraffic(Canvas c)
	{
		boolean filterTraffic = mapView.filterAdsbTraffic;
		// update() runs every frame, but the target list is fetched only on the first draw and
		// then at most every 500 ms.
		TrafficManager.getInstance().update();
		if(targets == null || System.currentTimeMillis() - lastTargetsUpdate > refreshIntervalMs)
		{
			targets = TrafficManager.getInstance().getTargets();
			lastTargetsUpdate = System.currentTimeMillis();
		}
		
		for(TrafficTarget target : targets)
		{
			// With the traffic filter on, targets beyond 15 nm or more than 3500 ft above or below
			// are hidden.
			if(filterTraffic && (target.rangeMiles > speedLimit || Math.abs(target.relativeAltitude) > altitudeLimit)) continue;
			if(target.isExcluded || Double.isNaN(target.latitude) || Double.isNaN(target.longitude)) continue;
			
			// Extrapolate the target's current position
			GeoPoint gp;
			// The lock is held across extrapolate and the read, so both predicted coordinates come from the same
			// extrapolation.
			synchronized(target)
			{
				TrafficRenderer.extrapolate(target);
				gp = new GeoPoint(target.predictedLatitude, target.predictedLongitude);
			}
			
			// Quick and dirty check to see if the target is on the screen.
			// If not, don't render it.
			mapView.pointFromGeoPoint(gp, screenPoint);
			if(screenPoint.x < 0 || screenPoint.x > c.getWidth()) continue;
			if(screenPoint.y < 0 || screenPoint.y > c.getHeight()) continue;
			
			// screenPoint is overwritten with map-pixel coordinates for drawing, so the visibility
			// test must come before this.
			mapView.getProjection().toMapPixels(gp, screenPoint);
			// save/restore undoes the translate and rotate, so each target starts from the
			// unmodified canvas.
			c.save();
			c.translate(screenPoint.x, screenPoint.y);
			c.rotate(-mapView.getMapOrientation());
			TrafficRenderer.renderTraffic(c, target, true, mapView.showAdsbTrafficCallsigns, mapView);
			
			c.restore();
		}
	}
}
