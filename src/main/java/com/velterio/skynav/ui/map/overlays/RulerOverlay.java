/*
 * Draws a measuring line on the map between two endpoints kept in endpoints, and lets the user
 * drag those endpoints with up to two fingers. onTouchEvent keeps a private copy of each event and
 * links a pointer that lands near an endpoint to that Coordinate in pointerCoords. On moves,
 * moveTouchedEndpoints writes the new map position straight into that shared Coordinate and
 * invalidates the map, and draw reprojects both endpoints every frame, so a drag needs no other
 * notification. The same touch path arms or cancels a delayed task when a second finger goes down
 * without zooming.
 */
package com.velterio.skynav.ui.map.overlays;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Location;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import com.velterio.skynav.Application;
import com.velterio.skynav.Utility;
import com.velterio.skynav.entities.Coordinate;
import com.velterio.skynav.entities.LocationData;
import com.velterio.skynav.ui.map.MapView2;

import java.util.Locale;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

/**
 * Overlay that draws a great circle ruler between two draggable endpoints, labelled with
 * the distance, the estimated time en route and the magnetic track from each end.
 * A two-finger long press runs the toggle task.
 */
public class RulerOverlay extends Overlay {

    /** A MapView passed in during initialization. */
    final MapView2 mapView;
    private final Context context;
    /**
     * Screen density factor; every size below is given in dp and multiplied by it, so a 50 dp
     * touch radius is 100 px at a factor of 2.
     */
    private final float density;
    
    private final Paint strokePaint = new Paint();
    private final Paint fillPaint = new Paint();
    /**
     * Scratch points reused by drawing and hit testing so no Point is allocated per frame;
     * findEndpointNear, drawGreatCircleLine and draw all overwrite firstPixel, so its value only
     * holds right after the call that filled it.
     */
    private final Point firstPixel = new Point();
    private final Point secondPixel = new Point();
    
    /**
     * The two ruler ends, x holding longitude and y latitude in degrees; pointerCoords holds
     * references to these same objects, so a drag edits them in place.
     */
    final Coordinate[] endpoints = new Coordinate[2];
    private MapView.Projection projection;

    /**
     * Private copy of the latest touch event, read by moveTouchedEndpoints; this overlay owns it
     * and recycles it when the next event arrives.
     */
    MotionEvent lastEvent;
    
    private final int longPressDelayMs = 1000;
    /**
     * Fixed at construction from the units preference, so a later change of that preference does
     * not reach an existing overlay.
     */
    private LocationData.SpeedUnits speedUnits;
    
    /** Whether the ruler is shown. */
    boolean measuring = false; 
    
    /** Endpoint dragged by each of the first two pointers, or <code>null</code>. */
    Coordinate[] pointerCoords = new Coordinate[2];

    private Handler handler;
    private Runnable longPressTask;
    
    /**
     * @param context  the App's Context
     * @param mapView  the map this overlay draws on
     */
    public RulerOverlay(Context context, MapView2 mapView) {
        super(new DefaultResourceProxyImpl(context));
        
        // A Handler built with no looper argument posts to the thread that creates the overlay, so
        // the long-press task runs on that thread.
        handler = new Handler();
        this.longPressTask = new RulerToggleTask(this);
        
        this.context = context;
        this.mapView = mapView;
        density = context.getResources().getDisplayMetrics().density;

        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(5f * density);
        strokePaint.setAntiAlias(true);
        strokePaint.setColor(android.graphics.Color.RED);
        
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);
        fillPaint.setColor(0x88000000);
        
        endpoints[0] = new Coordinate();
        endpoints[1] = new Coordinate();
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Application.getInstance());
        // Only the exact value "kts", which is also the default when the preference is unset,
        // selects knots; any other stored value selects miles per hour.
        speedUnits = prefs.getString("units", "kts").equals("kts") ? LocationData.SpeedUnits.KNOTS : LocationData.SpeedUnits.MILES_PER_HOUR;
    }

    /**
     * Straight-line pixel distance; for example, (0,0) to (30,40) gives 50.
     */
    private float pixelDistance(float x1, float y1, float x2, float y2) {
        float xDelta = x2 - x1;
        float yDelta = y2 - y1;
        return (float) Math.sqrt(xDelta * xDelta + yDelta * yDelta);
    }
    
    /**
     * bearingTo gives the initial great-circle true bearing from loc1 in degrees, which is
     * converted to magnetic at loc1's position and altitude; swapping the arguments therefore
     * changes the start point and its variation, not just the direction by 180 degrees.
     */
    private float magneticTrackBetween(Location loc1, Location loc2) {
        float trueTrack = loc1.bearingTo(loc2);
        float magTrack = LocationData.getMagneticTrack(loc1.getLatitude(), loc1.getLongitude(), loc1.getAltitude(), trueTrack);
        return magTrack;
    }
    
    /** Return an endpoint which is near to a given screen coordinate, or <code>null</code> if none. */
    private Coordinate findEndpointNear(float screenX, float screenY) {
        // Endpoints are tested in index order, so when both lie within the radius, as when the
        // ends are dragged close together, endpoints[0] is returned.
        for (int i = 0; i < 2; i++) {
            mapView.pointFromGeoPoint(new GeoPoint(endpoints[i].y, endpoints[i].x), firstPixel);
            float distance = pixelDistance(firstPixel.x, firstPixel.y, screenX, screenY);
            // The hit radius is 50 dp around the endpoint's projected pixel.
            if (distance < 50 * density) {
                return endpoints[i];
            }
        }
        return null;
    }

    private void drawGreatCircleLine(Canvas canvas, Paint paint) {
        // Example: ends 100 km apart give 100000 / 18520 = 5.4, truncated to 5 segments; any span
        // under ten nautical miles gives 0, which the next line raises to 1 so the path is at
        // least one straight segment.
        int points = (int) (Utility.haversineInM(endpoints[0].y, endpoints[0].x, endpoints[1].y, endpoints[1].x)/18520); // One point every ten nautical miles
        if (points < 1) points = 1;
        
        // Fraction 0 gives the start, and the loop below ends at i == points, fraction 1, so the
        // path covers the whole arc.
        Coordinate firstPt = Utility.getGreatCirclePoint(endpoints[0], endpoints[1], 0);
        mapView.getProjection().toMapPixels(new GeoPoint(firstPt.y, firstPt.x), firstPixel);
        int lastX = firstPixel.x, lastY = firstPixel.y;
        
        // Sequence of great circle pixels
        Path path = new Path();
        path.moveTo(lastX, lastY);
        for (int i = 1; i <= points; i++) {
            Coordinate midpoint = Utility.getGreatCirclePoint(endpoints[0], endpoints[1], (float) i / points);
            
            mapView.getProjection().toMapPixels(new GeoPoint(midpoint.y, midpoint.x), firstPixel);
            path.lineTo(firstPixel.x, firstPixel.y);
            lastX = firstPixel.x; 
            lastY = firstPixel.y;
        }
        
        canvas.drawPath(path, paint);
    }
    
    /**
     * Moves each endpoint held by one of the first two pointers of lastEvent to that pointer's
     * current map position and reports whether any endpoint moved. getPointerId turns the event's
     * pointer index into the stable id that keys pointerCoords. Ids of 2 or more, and pointers
     * that did not start on an endpoint, are skipped. lastEvent must be set before this is called.
     */
    final boolean moveTouchedEndpoints() {
        boolean moved = false;
        for (int i = 0; i < Math.min(lastEvent.getPointerCount(), 2); i++) {
            int pointerIndex = lastEvent.getPointerId(i);
            if (pointerIndex < 2 && pointerCoords[pointerIndex] != null) {
                GeoPoint pt = (GeoPoint) mapView.getProjection().fromPixels((int) lastEvent.getX(i), (int) lastEvent.getY(i));
                // E6 values are microdegrees, so dividing by 1e6 restores degrees; 47123456
                // becomes 47.123456.
                pointerCoords[pointerIndex].x = pt.getLongitudeE6() / 1e6;
                pointerCoords[pointerIndex].y = pt.getLatitudeE6() / 1e6;
                moved = true;
            }
        }
        if (moved) {
            // Redraw so that draw reprojects the moved endpoints.
            mapView.invalidate();
        }
        return moved;
    }
    
    @Override protected void draw(Canvas canvas, MapView aMapView, boolean shadow) {
        if (shadow) {
            return;
        }
        
        if (measuring) {
            // Draw great circle line
            strokePaint.setStyle(Paint.Style.STROKE);
            // A 10 dp black pass under a 6 dp white pass leaves a 2 dp black edge on each side of
            // the line.
            strokePaint.setStrokeWidth(10f * density);
            strokePaint.setColor(android.graphics.Color.BLACK);
            drawGreatCircleLine(canvas, strokePaint);
            strokePaint.setColor(android.graphics.Color.WHITE);
            strokePaint.setStrokeWidth(6f * density);
            drawGreatCircleLine(canvas, strokePaint);
            
            // Draw endpoints
            projection = mapView.getProjection();
            projection.toMapPixels(new GeoPoint(endpoints[0].y, endpoints[0].x), firstPixel);
            projection.toMapPixels(new GeoPoint(endpoints[1].y, endpoints[1].x), secondPixel);
            strokePaint.setStyle(Paint.Style.FILL);
            strokePaint.setColor(android.graphics.Color.BLACK);
            canvas.drawCircle(firstPixel.x, firstPixel.y, 10f * density, strokePaint);
            canvas.drawCircle(secondPixel.x, secondPixel.y, 10f * density, strokePaint);
            
            // Distance between them
            Coordinate midpoint = Utility.getGreatCirclePoint(endpoints[0], endpoints[1], 0.5);
            // Passing null makes toMapPixels allocate a new Point, so distSpot and the two
            // endpoint points below are not overwritten by later uses of the scratch points.
            Point distSpot = mapView.getProjection().toMapPixels(new GeoPoint(midpoint.y, midpoint.x), null);
            
            // Headings
            Point firstEndPoint = mapView.getProjection().toMapPixels(new GeoPoint(endpoints[0].y, endpoints[0].x), null);
            Point secondEndPoint = mapView.getProjection().toMapPixels(new GeoPoint(endpoints[1].y, endpoints[1].x), null);
            Location midLoc = new Location("temp");
            midLoc.setLatitude(midpoint.y);
            midLoc.setLongitude(midpoint.x);
            Location firstLoc = new Location("temp");
            firstLoc.setLatitude(endpoints[1].y);
            firstLoc.setLongitude(endpoints[1].x);
            Location lastLoc = new Location("temp");
            lastLoc.setLatitude(endpoints[0].y);
            lastLoc.setLongitude(endpoints[0].x);
            // firstLoc holds endpoints[1] and lastLoc holds endpoints[0]. bearing, from the
            // midpoint toward endpoints[1], orients every label; magTrack is the track leaving
            // endpoints[0] and reverseMagTrack the track leaving endpoints[1].
            float bearing = midLoc.bearingTo(firstLoc);
            float magTrack = magneticTrackBetween(lastLoc, firstLoc);
            float reverseMagTrack = magneticTrackBetween(firstLoc, lastLoc);
            float distance = lastLoc.distanceTo(firstLoc);
            float distanceCurrentUnits = LocationData.metersToOtherUnit(distance, speedUnits);
            float speed = Application.getInstance().getLastLocation().getSpeed(speedUnits);
            // Distance in nm or mi divided by speed in kts or mph gives hours; for example, 120 nm
            // at 100 kts is 1.2.
            float time = distanceCurrentUnits / speed;
            String suffix = (speedUnits == LocationData.SpeedUnits.MILES_PER_HOUR ? "mi" : "nm");
            
            strokePaint.setColor(android.graphics.Color.GRAY);
            canvas.drawCircle(distSpot.x, distSpot.y, 4f * density, strokePaint);
            
            strokePaint.setColor(android.graphics.Color.WHITE);
            strokePaint.setTextSize(25f * density);
            
            String str;
            // The time is left out below 5 speed units, which also avoids dividing by a near-zero
            // speed, and for estimates of 100 hours or more; otherwise 1.2 hours over 120 nm
            // prints as "120.0nm, 1h12m".
            if (speed < 5 || time >= 100) {
                str = String.format(Locale.US, "%.1f" + suffix, distanceCurrentUnits);
            } else {
                str = String.format(Locale.US, "%.1f" + suffix + ", %dh%dm", distanceCurrentUnits, (int) time, (int) (60 * (time - Math.floor(time))));
            }
            Rect bounds = new Rect();
            strokePaint.getTextBounds(str, 0, str.length(), bounds);
            // The text is drawn starting at -centerOff so it is centred on the origin, and the
            // backing box takes the same shift plus 10 dp horizontal and 5 dp vertical padding.
            float centerOff = bounds.width() / 2.0f;
            RectF bkBounds = new RectF(bounds.left - centerOff - 10f * density, bounds.top - 5f * density, bounds.right - centerOff + 10f * density, bounds.bottom + 5f * density);
            canvas.save();
            // Move to the midpoint, rotate by the bearing and step 60 dp along the rotated x axis,
            // which puts the label beside the line; the final 90 degree turn lays the text along
            // the line. The next block repeats this with bearing - 180 to place a copy on the
            // opposite side.
            canvas.translate(distSpot.x, distSpot.y);
            canvas.rotate(bearing);
            canvas.translate(60f * density, 0);
            canvas.rotate(90);
            canvas.drawRoundRect(bkBounds, 5f * density, 5f * density, fillPaint);
            canvas.drawText(str, -centerOff, 0, strokePaint);
            canvas.restore();
            
            canvas.save();
            canvas.translate(distSpot.x, distSpot.y);
            canvas.rotate(bearing - 180);
            canvas.translate(60f * density, 0);
            canvas.rotate(90);
            canvas.drawRoundRect(bkBounds, 5f * density, 5f * density, fillPaint);
            canvas.drawText(str, -centerOff, 0, strokePaint);
            canvas.restore();
            
            // First endpoint
            str = String.format(Locale.US, "%03d°M", (int) magTrack);
            strokePaint.getTextBounds(str, 0, str.length(), bounds);
            centerOff = bounds.width() / 2.0f;
            bkBounds = new RectF(bounds.left - centerOff - 10f * density, bounds.top - 5f * density, bounds.right - centerOff + 10f * density, bounds.bottom + 5f * density);
            canvas.save();
            // Same side-and-along placement as the distance labels, but only 25 dp out so the
            // label stays beside its endpoint dot.
            canvas.translate(firstEndPoint.x, firstEndPoint.y);
            canvas.rotate(bearing);
            canvas.translate(25f * density, 0);
            canvas.rotate(90);
            canvas.drawRoundRect(bkBounds, 5f * density, 5f * density, fillPaint);
            canvas.drawText(str, -centerOff, 0, strokePaint);
            canvas.restore();
            
            canvas.save();
            canvas.translate(firstEndPoint.x, firstEndPoint.y);
            canvas.rotate(bearing - 180);
            canvas.translate(25f * density, 0);
            canvas.rotate(90);
            canvas.drawRoundRect(bkBounds, 5f * density, 5f * density, fillPaint);
            canvas.drawText(str, -centerOff, 0, strokePaint);
            canvas.restore();
            
            // Second endpoint
            str = String.format(Locale.US, "%03d°M", (int) reverseMagTrack);
            strokePaint.getTextBounds(str, 0, str.length(), bounds);
            centerOff = bounds.width() / 2.0f;
            bkBounds = new RectF(bounds.left - centerOff - 10f * density, bounds.top - 5f * density, bounds.right - centerOff + 10f * density, bounds.bottom + 5f * density);
            canvas.save();
            canvas.translate(secondEndPoint.x, secondEndPoint.y);
            canvas.rotate(bearing);
            canvas.translate(25f * density, 0);
            canvas.rotate(90);
            canvas.drawRoundRect(bkBounds, 5f * density, 5f * density, fillPaint);
            canvas.drawText(str, -centerOff, 0, strokePaint);
            canvas.restore();
            
            canvas.save();
            canvas.translate(secondEndPoint.x, secondEndPoint.y);
            canvas.rotate(bearing - 180);
            canvas.translate(25f * density, 0);
            canvas.rotate(90);
            canvas.drawRoundRect(bkBounds, 5f * density, 5f * density, fillPaint);
            canvas.drawText(str, -centerOff, 0, strokePaint);
            canvas.restore();
        }
    }

    /**
     * Returns true only when a touch lands on or drags an endpoint, so the event is consumed there
     * and the map does not pan under the drag; other touches return false and reach the map.
     * Endpoint handling is skipped while measuring is false, but the long-press timer logic below
     * runs either way.
     */
    @Override public boolean onTouchEvent(MotionEvent event, MapView aMapView) {
        boolean targeted = false;
        if (lastEvent != null) {
            lastEvent.recycle();
        }
        // The framework may reuse the incoming event after this returns, so a copy is kept and the
        // previous copy is recycled first.
        this.lastEvent = MotionEvent.obtain(event);
        if (measuring && event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            targeted = moveTouchedEndpoints();
        } else if (measuring && (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN || event.getActionMasked() == MotionEvent.ACTION_DOWN)) {
            // The id of the pointer that changed, not its index, keys pointerCoords, and ids of 2
            // or more are ignored. A finger that lands away from both endpoints stores null, so it
            // drags nothing.
            int pointerIndex = event.getPointerId(event.getActionIndex());
            if (pointerIndex < 2) {
                pointerCoords[pointerIndex] = findEndpointNear(event.getX(event.getActionIndex()), event.getY(event.getActionIndex()));
                targeted = pointerCoords[pointerIndex] != null;
            }
        } else if (measuring && event.getActionMasked() == MotionEvent.ACTION_UP) {
            int pointerIndex = event.getPointerId(event.getActionIndex());
            if (pointerIndex < 2) {
                // Releases the endpoint held by the lifting pointer.
                pointerCoords[pointerIndex] = null;
            }
        }
        
        // See if map is being zoomed/panned
        boolean zoomPanActive = mapView.getMultitouchScale() >= 1.1f || mapView.getMultitouchScale() <= 0.9f;
  
        // A second finger down away from the endpoints, without zooming, starts the long-press timer
        if (!targeted && !zoomPanActive && event.getPointerCount() == 2 && event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
            // Removing first restarts the one-second delay rather than queueing a second run.
            handler.removeCallbacks(longPressTask);
            handler.postDelayed(longPressTask, longPressDelayMs);
        } // Cancel it once fewer than two fingers remain or the map is being zoomed
        else if (event.getPointerCount() < 2 || zoomPanActive) {
            handler.removeCallbacks(longPressTask);
        }
        
        return targeted;
    }
}
