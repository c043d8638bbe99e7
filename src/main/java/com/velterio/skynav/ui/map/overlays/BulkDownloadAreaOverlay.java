/*
 * Lets the user pick a rectangular latitude/longitude area for offline download by dragging the
 * whole rectangle or one of its corners. On ACTION_DOWN, onTouchEvent snapshots the bounds and
 * picks a corner within 25 px of the touch; failing that, it starts a move if the touch falls
 * inside the rectangle, and it keeps a copy of the event. Each ACTION_MOVE converts that saved
 * down position and the current position to degrees, offsets the snapshot by their difference and
 * passes getSelectionBounds() to the listener. ACTION_UP ends the gesture. draw fills and outlines
 * the rectangle, with a blue border while moving and a red one otherwise.
 */
package com.velterio.skynav.ui.map.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.velterio.skynav.entities.RectD;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

/**
 * An area selection overlay for offline download.
 */
public class BulkDownloadAreaOverlay extends Overlay {

    /**
     * selectionBounds holds degrees, with left/right as longitudes and top/bottom as latitudes.
     * The inside test in onTouchEvent treats top as the larger latitude. dragStartBounds is the
     * snapshot taken at ACTION_DOWN.
     */
    private final RectD selectionBounds;
    private final RectD dragStartBounds;
    private final Paint fillPaint;
    private final Paint strokePaint;

    private OnSelectedBoundsChangedListener boundsListener = null;

    private boolean dragging = false;
    private MotionEvent lastEvent = null;
    private Corner activeCorner = null;

    private Context context;

    public BulkDownloadAreaOverlay(Context ctx, OnSelectedBoundsChangedListener listener) {
        super(new DefaultResourceProxyImpl(ctx));

        this.boundsListener = listener;
        this.context = ctx;

        // Fill for the selection area
        fillPaint = new Paint();
        fillPaint.setColor(0xFFFF0000);
        fillPaint.setAlpha(80);
        fillPaint.setStyle(Paint.Style.FILL);

        // Border of the selection area
        strokePaint = new Paint();
        strokePaint.setColor(0xFFFF0000);
        strokePaint.setStrokeWidth(3);
        strokePaint.setStyle(Paint.Style.STROKE);

        selectionBounds = new RectD();
        dragStartBounds = new RectD();
    }

    /**
     * Shifts all four edges by the same amount: snapshot minus (down minus current), i.e. the
     * pointer's travel since ACTION_DOWN. Example: down at lat 45.0 and now at 45.5 gives deltaLat
     * -0.5, so top and bottom both rise by 0.5 degrees.
     */
    private void moveSelection(double lat1, double lon1, double lat2, double lon2) {
        double deltaLon = lon1 - lon2;
        double deltaLat = lat1 - lat2;

        selectionBounds.bottom = dragStartBounds.bottom - deltaLat;
        selectionBounds.top = dragStartBounds.top - deltaLat;
        selectionBounds.left = dragStartBounds.left - deltaLon;
        selectionBounds.right = dragStartBounds.right - deltaLon;
    }

    /**
     * Projects the corner to pixels and subtracts the screen rectangle's origin, giving view
     * coordinates comparable to the touch. It then accepts a straight-line distance of at most 25
     * px; a touch 15 px right of and 20 px below a corner is exactly 25 px away and counts.
     */
    private boolean isNearCorner(MapView.Projection projection, double lon, double lat, float x, float y) {
        Point point = projection.toPixels(new GeoPoint(lat, lon), null);

        // Convert to screen coordinates
        Rect screen = projection.getScreenRect();
        point.set(point.x - screen.left, point.y - screen.top);

        float dX = point.x - x;
        float dY = point.y - y;

        float dist = (float) Math.sqrt(dX * dX + dY * dY);

        return (dist <= 25);
    }

    /**
     * Moves only the two edges meeting at activeCorner by the pointer's travel since ACTION_DOWN;
     * the other two edges keep their current values. activeCorner must be non-null here.
     */
    private void resizeSelection(double lat1, double lon1, double lat2, double lon2) {
        double deltaLon = lon1 - lon2;
        double deltaLat = lat1 - lat2;

        switch (activeCorner) {
            case TOP_LEFT:
                selectionBounds.top = dragStartBounds.top - deltaLat;
                selectionBounds.left = dragStartBounds.left - deltaLon;
                break;
            case TOP_RIGHT:
                selectionBounds.top = dragStartBounds.top - deltaLat;
                selectionBounds.right = dragStartBounds.right - deltaLon;
                break;
            case BOTTOM_LEFT:
                selectionBounds.bottom = dragStartBounds.bottom - deltaLat;
                selectionBounds.left = dragStartBounds.left - deltaLon;
                break;
            case BOTTOM_RIGHT:
                selectionBounds.bottom = dragStartBounds.bottom - deltaLat;
                selectionBounds.right = dragStartBounds.right - deltaLon;
                break;
        }
    }

    @Override
	protected void draw(Canvas c, org.osmdroid.views.MapView osmv, boolean shadow) {
        if (shadow) {
            return;
        }

        MapView.Projection projection = osmv.getProjection();
        Point topLeft = projection.toMapPixels(new GeoPoint(this.selectionBounds.top, this.selectionBounds.left), null);
        Point bottomRight = projection.toMapPixels(new GeoPoint(this.selectionBounds.bottom, this.selectionBounds.right), null);

        if (this.dragging)
            this.strokePaint.setColor(0xFF0000FF);
        else
            this.strokePaint.setColor(0xFFFF0000);

        // The fill and the 3 px outline share the rectangle spanned by the projected top-left and
        // bottom-right corners.
        c.drawRect(topLeft.x, topLeft.y, bottomRight.x, bottomRight.y, this.fillPaint);
        c.drawRect(topLeft.x, topLeft.y, bottomRight.x, bottomRight.y, this.strokePaint);
    }

    public RectD getSelectionBounds() {
        return new RectD(this.selectionBounds);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event, MapView mapView) {
        MapView.Projection projection = mapView.getProjection();
        GeoPoint point;
        boolean handled = false;

        double lat1 = 0, lon1 = 0, lat2 = 0, lon2 = 0;

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // fromPixels takes the touch in view coordinates; E6 values are millionths of a
            // degree, so 45123456 becomes 45.123456.
            point = (GeoPoint) projection.fromPixels((int) event.getX(), (int) event.getY());
            lat1 = (double) point.getLatitudeE6() / 1e6;
            lon1 = (double) point.getLongitudeE6() / 1e6;

            this.dragStartBounds.left = this.selectionBounds.left;
            this.dragStartBounds.right = this.selectionBounds.right;
            this.dragStartBounds.top = this.selectionBounds.top;
            this.dragStartBounds.bottom = this.selectionBounds.bottom;

            // Corners are tested in the order top-left, top-right, bottom-right, bottom-left, so
            // on a tiny rectangle where corners overlap, the earliest match wins.
            if (isNearCorner(mapView.getProjection(), this.selectionBounds.left, this.selectionBounds.top, event.getX(), event.getY())) {
                activeCorner = Corner.TOP_LEFT;
                handled = true;
            }

            else if (isNearCorner(mapView.getProjection(), this.selectionBounds.right, this.selectionBounds.top, event.getX(), event.getY())) {
                activeCorner = Corner.TOP_RIGHT;
                handled = true;
            }

            else if (isNearCorner(mapView.getProjection(), this.selectionBounds.right, this.selectionBounds.bottom, event.getX(), event.getY())) {
                activeCorner = Corner.BOTTOM_RIGHT;
                handled = true;
            }

            else if (isNearCorner(mapView.getProjection(), this.selectionBounds.left, this.selectionBounds.bottom, event.getX(), event.getY())) {
                activeCorner = Corner.BOTTOM_LEFT;
                handled = true;
            }

            else {
                // Check if touch location is within selection
                dragging = (this.selectionBounds.left <= lon1
                        && this.selectionBounds.right >= lon1
                        && this.selectionBounds.top >= lat1
                        && this.selectionBounds.bottom <= lat1);
                handled = dragging;
            }

            // obtain copies the event because Android recycles the one it delivers; this copy is
            // the reference point for every ACTION_MOVE of the gesture.
            this.lastEvent = MotionEvent.obtain(event);
        }

        else if ((dragging || activeCorner != null) && event.getAction() == MotionEvent.ACTION_MOVE) {

            // Convert lastPoint to Lat/Lon
            point = (GeoPoint) projection.fromPixels((int) lastEvent.getX(), (int) lastEvent.getY());
            lat1 = (double) point.getLatitudeE6() / 1e6;
            lon1 = (double) point.getLongitudeE6() / 1e6;

            // Convert current point to Lat/Lon
            point = (GeoPoint) projection.fromPixels((int) event.getX(), (int) event.getY());
            lat2 = (double) point.getLatitudeE6() / 1e6;
            lon2 = (double) point.getLongitudeE6() / 1e6;

            // MOVE events are handled only during a move or a corner resize; otherwise they return
            // false so the map can pan.
            if (dragging)
                moveSelection(lat1, lon1, lat2, lon2);
            else
                resizeSelection(lat1, lon1, lat2, lon2);

            this.boundsListener.onSelectedBoundsChanged(this.getSelectionBounds());
            handled = true;
        }

        else if ((dragging || activeCorner != null) && event.getAction() == MotionEvent.ACTION_UP) {
            // Clearing both flags and the saved event ends the gesture; an UP outside a gesture is
            // left unhandled.
            dragging = false;
            this.lastEvent = null;
            activeCorner = null;
            handled = true;
        }

        // Redraws only when the overlay consumed the event, so the new rectangle or border colour
        // shows at once.
        if (handled) {
            mapView.invalidate();
        }
        return handled;
    }

    /**
     * Replaces the live bounds directly without notifying the listener; the arguments are degrees,
     * with left/right as longitudes and top/bottom as latitudes.
     */
    public void setSelectionBounds(double left, double top, double right, double bottom) {
        selectionBounds.left = left;
        selectionBounds.top = top;
        selectionBounds.right = right;
        selectionBounds.bottom = bottom;
    }

    enum Corner {
        TOP_LEFT,
        TOP_RIGHT,
        BOTTOM_LEFT,
        BOTTOM_RIGHT
    }

    public interface OnSelectedBoundsChangedListener {
        void onSelectedBoundsChanged(RectD bounds);
    }
}
