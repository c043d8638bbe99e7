package com.velterio.skynav.ui.map.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import com.velterio.skynav.Application;
import com.velterio.skynav.MercatorProjection;
import com.velterio.skynav.entities.Coordinate;
import com.velterio.skynav.entities.RectD;
import com.velterio.skynav.ui.map.MapView2;

import java.util.List;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

/**
 * MapView overlay that displays the airplane's track log.
 */
public class TrackLogOverlay extends Overlay
{
	private final Context context;
	private final Paint linePaint;
	private final MapView2 mapView;
	private final Point startPoint;
	private final Point endPoint;
	
	/**
	 * Constructs the overlay.
	 * @param context The context.
	 * @param mapView The map view.
	 */
	public TrackLogOverlay(Context context, MapView2 mapView)
	{
		super(new DefaultResourceProxyImpl(context));
		this.context = context;
		this.mapView = mapView;
		linePaint = new Paint();
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setAntiAlias(true);
		linePaint.setStrokeWidth(4f);
		linePaint.setColor(Color.RED);
		// This must come after setColor, which also sets alpha. 128 of 255 is about half opacity.
		linePaint.setAlpha(128);
		startPoint = new Point();
		endPoint = new Point();
	}
	
	@Override
	protected void draw(Canvas c, MapView osmv, boolean shadow) 
	{
		// The shadow pass is ignored, so the track is drawn once per frame.
		if(shadow) return;
		drawBreadcrumbs(c);
	}
	
	/**
	 * Draws the airplane's track.
	 * @param c The canvas to draw onto.
	 */
	private void drawBreadcrumbs(Canvas c)
	{          
		// Get the lon/lat bounding box of the current map view
		BoundingBoxE6 bb = mapView.getBoundingBox();
		RectD bounds = new RectD();
		// Bounds are in Mercator units, the same units as the stored coordinates that are
		// converted back to degrees below.
		bounds.bottom = MercatorProjection.latToY(bb.getLatSouthE6() / 1e6);
		bounds.top = MercatorProjection.latToY(bb.getLatNorthE6() / 1e6);
		bounds.left = MercatorProjection.lonToX(bb.getLonWestE6() / 1e6);
		bounds.right = MercatorProjection.lonToX(bb.getLonEastE6() / 1e6);
		
		// Query the track log for portions of the log within the bounding box
		List<List<Coordinate>> points = Application.getInstance().getBreadcrumbs().getLinesInBounds(bounds);
		for(List<Coordinate> line : points)
		{
			// Consecutive points are joined in pairs. A line with fewer than two points draws
			// nothing.
			for(int i=0; i<line.size()-1; i++)
			{
				Coordinate c1 = line.get(i);
				Coordinate c2 = line.get(i+1);
				// Pairs farther apart than 10000 are left unjoined, leaving a gap rather than a
				// straight jump.
				if((c1.distance(c2)) > 10000) continue; // skip segments that are too long
				double latitude = MercatorProjection.yToLat(c1.y);
				double longitude = MercatorProjection.xToLon(c1.x);
				// startPoint and endPoint are reused for every segment instead of being allocated
				// each time.
				mapView.getProjection().toPixels(new GeoPoint(latitude, longitude), startPoint);
				latitude = MercatorProjection.yToLat(c2.y);
				longitude = MercatorProjection.xToLon(c2.x);
				mapView.getProjection().toPixels(new GeoPoint(latitude, longitude), endPoint);
				c.drawLine(startPoint.x, startPoint.y, endPoint.x, endPoint.y, linePaint);
			}
		}
	}
}
