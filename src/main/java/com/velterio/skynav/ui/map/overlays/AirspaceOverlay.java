/*
 * Draws airspace boundaries on the map, styling each one by its class and thinning its polygon
 * vertices on screen before stroking. draw runs only while the map is at rest: no finger down (as
 * tracked by onTouchEvent), no running scroller, animation or pinch zoom, and a zoom above 8. It
 * then holds the map data manager's lock and passes both the primary and the secondary airspace
 * lists through drawAirspaces. That method adds every polygon of an airspace to one shared Path
 * and strokes it in a single call.
 */
package com.velterio.skynav.ui.map.overlays;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.velterio.skynav.entities.Airspace;
import com.velterio.skynav.ui.map.MapView2;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryCollection;
import com.vividsolutions.jts.geom.Polygon;

import java.util.List;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class AirspaceOverlay extends Overlay {

    /**
     * Set on ACTION_DOWN and cleared on ACTION_UP, so draw skips airspace rendering while a finger
     * is on the map.
     */
    private boolean touchActive = false;
    private final Paint paint = new Paint();
    private final MapView2 mapView;
    private final Context context;
    private final PathEffect dashEffect;
    private final Rect dirtyRect;
    private final Path path;
    private float density;

    private MapView.Projection projection;
    private Point startPoint = new Point();
    private Point currentPoint = new Point();
    private Point nextPoint = new Point();
    private Point firstPoint = new Point();

    public AirspaceOverlay(Context ctx, MapView2 mapView) {
        super(new DefaultResourceProxyImpl(ctx));

        this.context = ctx;
        this.mapView = mapView;
        this.startPoint = new Point();
        this.currentPoint = new Point();
        this.nextPoint = new Point();
        this.firstPoint = new Point();
        this.dirtyRect = new Rect();
        this.path = new Path();
        // Widths and dashes are scaled by display density; the dash pattern is 10 units on and 3
        // off, e.g. 20 px and 6 px at density 2.
        this.density = ctx.getResources().getDisplayMetrics().density;
        float dashScale = 10f * this.density;
        this.dashEffect = new DashPathEffect(new float[] { dashScale, 3f * this.density }, 0f);
    }

    /**
     * Returns the absolute difference, in radians, between the atan2 directions of segment p2→p1
     * and segment p4→p3.
     */
    private double angleBetween(Point p1, Point p2, Point p3, Point p4) {
        double a1 = Math.atan2(p1.y - p2.y, p1.x - p2.x);
        double a2 = Math.atan2(p3.y - p4.y, p3.x - p4.x);

        return Math.abs(a1 - a2);
    }

    @SuppressLint("NewApi")
    private void drawAirspaces(Canvas c, List<Airspace> airspaces, boolean drawLabel) {
        if (airspaces == null) {
            return;
        }

        this.projection = this.mapView.getProjection();

        this.paint.setAntiAlias(true);
        this.paint.setStyle(Paint.Style.STROKE);

        Airspace a;
        for (int i = 0; i < airspaces.size(); i++) {
            a = airspaces.get(i);

            // An airspace is drawn at zoom 9 or more, or at any zoom if its class is A, B or C. It
            // starts as a solid blue line, 1 dp wide below zoom 9 and 3 dp otherwise.
            if (mapView.getZoom() >= 9 || a.airspaceClass.equals("A") || a.airspaceClass.equals("B") || a.airspaceClass.equals("C")) {
                this.paint.setColor(0xFF0043FA);
                this.paint.setStrokeWidth(mapView.getZoom() < 9 ? 1f * density : 3f * density);
                this.paint.setPathEffect(null);

                // Classes R, Q and P, and class F whose name begins with CYR, turn red. Other F
                // and E airspaces stay blue but are dashed. Both cases use 2 dp at zoom 9 and
                // above, and 1 dp below.
                if (a.airspaceClass.equals("R") || a.airspaceClass.equals("Q") || a.airspaceClass.equals("P") || (a.airspaceClass.equals("F") && a.name.startsWith("CYR"))) {
                    this.paint.setColor(Color.RED);
                    this.paint.setStrokeWidth(mapView.getZoom() >= 9 ? 2f * density : 1f * density);
                } else if (a.airspaceClass.equals("F") || a.airspaceClass.equals("E")) {
                    this.paint.setPathEffect(this.dashEffect);
                    this.paint.setStrokeWidth(mapView.getZoom() >= 9 ? 2f * density : 1f * density);
                }

                this.path.rewind();

                // The geometry must be a GeometryCollection of Polygons, each with at least two
                // coordinates, because coords[1] is read directly.
                GeometryCollection bounds = (GeometryCollection) a.geometry;

                for (int j = 0; j < bounds.getNumGeometries(); j++) {
                    Polygon p = (Polygon) bounds.getGeometryN(j);
                    Coordinate[] coords = p.getCoordinates();

                    this.startPoint = this.projection.toMapPixelsTranslated(new Point((int)coords[0].x, (int)coords[0].y), this.startPoint);
                    this.firstPoint.x = this.startPoint.x;
                    this.firstPoint.y = this.startPoint.y;
                    this.path.moveTo(this.startPoint.x, this.startPoint.y);

                    this.currentPoint = this.projection.toMapPixelsTranslated(new Point((int)coords[1].x, (int)coords[1].y), this.currentPoint);

                    // startPoint is the last vertex written to the path, currentPoint the
                    // candidate and nextPoint the one after it. A candidate within 2 px of
                    // startPoint (x plus y distance) is dropped, and so is one whose angleBetween
                    // value is below 0.084719755 rad (about 4.85 degrees). Example: start (0,0),
                    // candidate (10,0) and next (20,-1) give about 0.0997 rad, so (10,0) is kept.
                    int k = 1;
                    while (k < (coords.length - 1)) {
                        this.dirtyRect.set(startPoint.x, startPoint.y, startPoint.x, startPoint.y);
                        this.dirtyRect.union(currentPoint.x, currentPoint.y);
                        // Java evaluates ++k before coords[k].y, so both coordinates come from the
                        // same advanced vertex.
                        this.nextPoint = this.projection.toMapPixelsTranslated(new Point((int)coords[++k].x, (int)coords[k].y), this.nextPoint);

                        // Skip vertices that are too close or barely change direction
                        if ((Math.abs(this.currentPoint.x - this.startPoint.x) + Math.abs(this.currentPoint.y - this.startPoint.y)) > 2) {
                            if (angleBetween(this.startPoint, this.currentPoint, this.currentPoint, this.nextPoint) < 0.084719755) {
                                this.currentPoint.x = this.nextPoint.x;
                                this.currentPoint.y = this.nextPoint.y;
                                continue;
                            }
                            path.lineTo(currentPoint.x, currentPoint.y);
                            this.startPoint.x = this.currentPoint.x;
                            this.startPoint.y = this.currentPoint.y;
                            // k has already advanced, so this re-projects the vertex just stored
                            // in nextPoint and makes it the new candidate.
                            this.currentPoint = this.projection.toMapPixelsTranslated(new Point((int)coords[k].x, (int)coords[k].y), this.currentPoint);
                        } else {
                            this.currentPoint.x = this.nextPoint.x;
                            this.currentPoint.y = this.nextPoint.y;
                        }
                    }

                    // Each polygon is closed back to its first projected vertex.
                    path.lineTo(firstPoint.x, firstPoint.y);
                }

                c.drawPath(this.path, this.paint);
            }
        }
    }

    @Override
	protected void draw(Canvas c, org.osmdroid.views.MapView osmv, boolean shadow) {
        if (shadow) {
            return;
        }

        if (!this.touchActive && this.mapView.getScroller().isFinished() && !this.mapView.isAnimating() && !mapView.isPinchZooming() && this.mapView.getZoom() > 8) {
            synchronized(this.mapView.getDataManager().lock) {
                this.drawAirspaces(c, this.mapView.getDataManager().airspaces, true);
                this.drawAirspaces(c, this.mapView.getDataManager().secondaryAirspaces, false);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event, MapView mapView) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            this.touchActive = true;
        }

        else if (event.getAction() == MotionEvent.ACTION_UP) {
            this.touchActive = false;
        }
        return false;
    }
}
