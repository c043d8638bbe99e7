/*
 * Draws red outlines of TFR polygons from the map's data manager once the zoom is 8 or more. draw
 * holds the data manager's lock for the whole pass and hands the tfrs list to drawTfrs. drawTfrs
 * converts each stored vertex from Mercator x/y back to longitude and latitude with
 * MercatorProjection, then to map pixels, and joins consecutive vertices with lines. startPoint
 * and endPoint are scratch points reused for every segment.
 */
package com.velterio.skynav.ui.map.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import com.velterio.skynav.MercatorProjection;
import com.velterio.skynav.entities.Tfr;
import com.velterio.skynav.ui.map.MapView2;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryCollection;
import com.vividsolutions.jts.geom.Polygon;

import java.util.List;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

/**
 * Overlay which draws the outlines of temporary flight restrictions (TFRs).
 */
public class TfrOverlay extends Overlay {

	private final Context context;
	private final MapView2 mapView;
	private final Paint paint;
	private MapView.Projection projection;
	
	private Point startPoint;
	private Point endPoint;

	/**
	 * @param context  the App's Context
	 * @param mapView  the map this overlay draws on
	 */
	public TfrOverlay(Context context, MapView2 mapView) {
		super(new DefaultResourceProxyImpl(context));
		
		this.context = context;
		this.mapView = mapView;
		
		paint = new Paint();
		startPoint = new Point();
		endPoint = new Point();
	}
	
    /**
     * Expects every geometry in each collection to be a Polygon with at least one coordinate,
     * since the cast and coords[0] would throw otherwise; a null list draws nothing.
     */
    private void drawTfrs(Canvas canvas, List<Tfr> tfrs) {
        if (tfrs == null) {
            return;
        }
        projection = mapView.getProjection();
		paint.setColor(Color.RED);
		// Because draw stops below zoom 8, only zoom 8 gets the 1 px line, and zoom 9 and above
		// get 5 px.
		paint.setStrokeWidth(mapView.getZoom() < 9 ? 1.0f : 5.0f);
		paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        
        for (Tfr tfr : tfrs) {
            GeometryCollection geometry = tfr.geometry;
            for (int polyIndex = 0; polyIndex < geometry.getNumGeometries(); polyIndex++) {
                Polygon polygon = (Polygon)geometry.getGeometryN(polyIndex);
                Coordinate[] coords = polygon.getCoordinates();
                double startX = MercatorProjection.xToLon(coords[0].x);
                double startY = MercatorProjection.yToLat(coords[0].y);
                // toMapPixels fills and returns the Point passed in, so no Point is allocated per
                // vertex.
                startPoint = projection.toMapPixels(new GeoPoint(startY, startX), startPoint);
                
                // Starting at index 0 makes the first segment zero-length, from the start to
                // itself; each later vertex joins the one before it, and because JTS rings repeat
                // their first coordinate at the end, each outline closes.
                for (int coordIndex = 0; coordIndex < coords.length; coordIndex++) {
                    double endX = MercatorProjection.xToLon(coords[coordIndex].x);
                    double endY = MercatorProjection.yToLat(coords[coordIndex].y);
                    endPoint = projection.toMapPixels(new GeoPoint(endY, endX), endPoint);
                    canvas.drawLine(startPoint.x, startPoint.y, endPoint.x, endPoint.y, paint);
                    // Coordinates are copied rather than aliased, because endPoint is refilled on
                    // the next vertex and a shared object would lose the segment's start.
                    startPoint.x = endPoint.x; startPoint.y = endPoint.y;
                }
            }
        }
    }

	@Override
	protected void draw(Canvas canvas, MapView aMapView, boolean shadow) {
		if (shadow) {
			return;
		}
		
		// Below zoom 8 nothing is drawn and the lock is not taken.
		if (mapView.getZoom() < 8) {
		    return;
		}
		// tfrs is read under the lock for the whole pass, so a writer taking the same lock cannot
		// change it mid-draw.
		synchronized (mapView.getDataManager().lock) {
            drawTfrs(canvas, mapView.getDataManager().tfrs);
        }
	}
	
}
