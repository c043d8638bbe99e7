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
		boolean showWaypoints = mapView.showWaypoints;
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
			// With showWaypoints on, targets whose b exceeds 15 or whose |c| exceeds 3500 are
			// hidden.
			if(showWaypoints && (target.b > speedLimit || Math.abs(target.c) > altitudeLimit)) continue;
			if(target.s || Double.isNaN(target.l) || Double.isNaN(target.m)) continue;
			
			// Extrapolate the target's current position
			GeoPoint gp;
			// The lock is held across extrapolate and the read, so n and o come from the same
			// extrapolation.
			synchronized(target)
			{
				TrafficRenderer.extrapolate(target);
				gp = new GeoPoint(target.n, target.o);
			}
			
			// Quick and dirty check to see if the target is on the screen.
			// If not, don't render it.
			mapView.getProjection().pointFromGeoPoint(gp, screenPoint);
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
			TrafficRenderer.renderTraffic(c, target, true, mapView.showAirspace, mapView);
			
			c.restore();
		}
	}
}
