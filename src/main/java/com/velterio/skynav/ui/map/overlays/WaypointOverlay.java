/*
 * Draws navaid and intersection symbols, user waypoint glyphs, waypoint labels and extended runway
 * triangles on top of an osmdroid map. Each non-shadow draw call refreshes the projection. At most
 * every 250 ms it rebuilds the label list from the active route and the data manager's waypoints,
 * then prunes overlapping labels in two passes. It then draws route waypoint symbols, the
 * remaining waypoint symbols, the cached labels and finally the runway triangles, so runways sit
 * on top. Four layer flags, set through setLayerEnabled, decide which kinds of off-route waypoints
 * are shown; route intersections and navaids are drawn whatever the flags say.
 */
package com.velterio.skynav.ui.map.overlays;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.location.Location;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.velterio.skynav.Application;
import com.velterio.skynav.MercatorProjection;
import com.velterio.skynav.R;
import com.velterio.skynav.entities.Airport;
import com.velterio.skynav.entities.Intersection;
import com.velterio.skynav.entities.LocationData;
import com.velterio.skynav.entities.Navaid;
import com.velterio.skynav.entities.PointD;
import com.velterio.skynav.entities.Runway;
import com.velterio.skynav.entities.UserWaypoint;
import com.velterio.skynav.entities.Waypoint;
import com.velterio.skynav.ui.map.MapFragment;
import com.velterio.skynav.ui.map.MapView2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class WaypointOverlay extends Overlay {
	private final MapView2 mapView;
	private final Context context;
    private final float displayDensity;
    private final Paint fillPaint = new Paint();
    private final Paint textPaint = new Paint();
    private final Paint routePaint = new Paint();
    private final Paint outlinePaint = new Paint();
    /**
     * Refreshed at the start of each draw; getScale, buildLabels, drawWaypoints and drawRunways
     * all read it, so none of them can run before draw has set it.
     */
    private MapView.Projection projection;
    /**
     * Passed back to toMapPixels as its reuse argument in drawWaypoints, so no new Point is needed
     * for each waypoint on each frame.
     */
    private Point screenPoint = new Point();
    /**
     * Marker bitmaps stay null if decoding runs out of memory; the drawing code checks for null
     * before using them.
     */
    private Bitmap ndbBitmap;
    private Bitmap dmeBitmap;
    private Bitmap ndbDmeBitmap;
    private Bitmap vorBitmap;
    private Bitmap vorDmeBitmap;
    private Bitmap vortacBitmap;
    private Bitmap tacanBitmap;
    private Bitmap intersectionBitmap;
    /**
     * Scratch path, rewound before each runway triangle.
     */
    private Path path = new Path();
    /**
     * All layers start off; until setLayerEnabled turns one on, only route intersections and
     * navaids get symbols and only route waypoints get labels.
     */
    private boolean airportsEnabled = false;
    private boolean navaidsEnabled = false;
    private boolean intersectionsEnabled = false;
    private boolean userWaypointsEnabled = false;

    /**
     * Chosen once in the constructor; decides the distance unit and suffix in route labels.
     */
    private LocationData.SpeedUnits speedUnits = LocationData.SpeedUnits.KNOTS;

    /**
     * A label's text with its bounds, screen position and priority
     * (a lower value means a higher priority).
     */
    private static class LabelEntry {
        String text;
        /**
         * Map pixel position of the label origin, moved down for route labels and for user
         * waypoint labels.
         */
        Point screenPosition;
        /**
         * Relative to screenPosition; resolveOverlaps shifts it into screen space only for the
         * span of each comparison.
         */
        RectF bounds;
        int priority;
    }

    /**
     * Rebuilt at most every 250 ms in draw and redrawn unchanged between rebuilds, including the
     * screen positions computed at rebuild time.
     */
    private List<LabelEntry> labels = new ArrayList<LabelEntry>();
    private long lastLabelUpdateTime = 0;

    /**
     * Scratch rectangle shared by getLabelBounds and drawLabel; each call overwrites it.
     */
    private Rect textBounds = new Rect();

    public WaypointOverlay(Context ctx, MapView2 mv) {
        super(new DefaultResourceProxyImpl(ctx));
        this.context = ctx;
		this.mapView = mv;

        try {
            // An OutOfMemoryError stops the remaining decodes, so every bitmap after the one that
            // failed stays null.
            dmeBitmap = BitmapFactory.decodeResource(mapView.getResources(), R.drawable.dme_marker);
            ndbBitmap = BitmapFactory.decodeResource(mapView.getResources(), R.drawable.ndb_marker);
            ndbDmeBitmap = BitmapFactory.decodeResource(mapView.getResources(), R.drawable.ndb_dme_marker);
            tacanBitmap = BitmapFactory.decodeResource(mapView.getResources(), R.drawable.tacan_marker);
            vorBitmap = BitmapFactory.decodeResource(mapView.getResources(), R.drawable.vor_marker);
            vorDmeBitmap = BitmapFactory.decodeResource(mapView.getResources(), R.drawable.vor_dme_marker);
            vortacBitmap = BitmapFactory.decodeResource(mapView.getResources(), R.drawable.vortac_marker);
            intersectionBitmap = BitmapFactory.decodeResource(mapView.getResources(), R.drawable.intersection);
        } catch (OutOfMemoryError e) {
            Log.e("SkyNav", e.toString());
        }

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        displayDensity = metrics.density;

		SharedPreferences userPrefs = PreferenceManager.getDefaultSharedPreferences(Application.getInstance());
		// Any stored value other than "kts" selects miles per hour.
		String units = userPrefs.getString("units", "kts");
		speedUnits = units.equals("kts") ? LocationData.SpeedUnits.KNOTS : LocationData.SpeedUnits.MILES_PER_HOUR;
    }

    private double getScale() {
        // Mercator units per screen pixel
        GeoPoint p0 = (GeoPoint) projection.fromPixels(0, 0);
        // Compares two pixels 25 apart on the top screen row; for example, if pixel 25 maps to a
        // Mercator x 0.5 larger than pixel 0, the scale is 0.02 units per pixel.
        GeoPoint p1 = (GeoPoint) projection.fromPixels(25, 0);
        double x0 = MercatorProjection.lonToX(p0.getLongitudeE6() / 1e6);
        double x1 = MercatorProjection.lonToX(p1.getLongitudeE6() / 1e6);
        return (x1 - x0) / 25;
    }

    private RectF getLabelBounds(String s) {
        final float padding = 5 * displayDensity;
        textPaint.getTextBounds(s, 0, s.length(), textBounds);
        RectF bounds = new RectF();
        // The box is centred horizontally on the text origin and padded on every side. Example at
        // density 1 (padding 5): text bounds left 0, right 40, top -12, bottom 3 give left -25,
        // right 25, top -17, bottom 8.
        bounds.left = textBounds.left - textBounds.width() / 2f - padding;
        bounds.right = textBounds.right - textBounds.width() / 2f + padding;
        bounds.top = textBounds.top - padding;
        bounds.bottom = textBounds.bottom + padding;
        return bounds;
    }

    private String getLabelText(Waypoint wp) {
        LocationData loc = Application.getInstance().getLastLocation();
        Location wp_loc = wp.getLocation();
        // distanceTo gives metres and bearingTo gives degrees from true north; metersToOtherUnit
        // converts the metres to the chosen unit. The caller checks that a last location exists.
        // The int cast truncates the track, so 45.9 prints as "045°", giving text such as "ABC
        // 12.3nm 045°".
        float dist = loc.location.distanceTo(wp_loc);
        float bearing = loc.location.bearingTo(wp_loc);
        float track = (float) LocationData.getMagneticTrack(loc.latitude, loc.longitude, 0.0d, bearing);
        return String.format(Locale.US, "%s %.1f%s %03d°", wp.getShortName(), LocationData.metersToOtherUnit(dist, speedUnits), speedUnits == LocationData.SpeedUnits.KNOTS ? "nm" : "mi", (int) track);
    }

    /**
     * @return true if the two labels overlap and the second one has a higher priority
     */
    private boolean hasHigherPriorityOverlap(LabelEntry pass1, LabelEntry pass2) {
        return pass2.priority < pass1.priority && pass1 != pass2 && RectF.intersects(pass1.bounds, pass2.bounds);
    }

    /**
     * @return true if the two labels are different and overlap
     */
    private boolean overlaps(LabelEntry pass1, LabelEntry pass2) {
        return pass1 != pass2 && RectF.intersects(pass1.bounds, pass2.bounds);
    }


    /**
     * Resolve label overlaps.
     * Pass 1 removes each label that overlaps one of higher priority;
     * any other pass removes each label that overlaps another.
     */
    private void resolveOverlaps(int pass) {
        final float padding = 5 * displayDensity;
        // Walks from the end, so removing index i leaves the lower indices that are still to be
        // visited unchanged. In pass 2, of two overlapping labels, the one with the higher index
        // is removed first, after which the earlier one no longer overlaps it; labels added
        // earlier, route labels first, therefore win ties.
        for (int i = labels.size() - 1; i >= 0; --i) {
            boolean overlaps = false;
            LabelEntry a = labels.get(i);
            // Moves a's bounds to its screen position and widens them by padding on each side; the
            // lines after the inner loop undo exactly this. Example: left -25 at x 100 with
            // padding 5 becomes 70.
            a.bounds.left += a.screenPosition.x - padding;
            a.bounds.right += a.screenPosition.x + padding;
            a.bounds.top += a.screenPosition.y - padding;
            a.bounds.bottom += a.screenPosition.y + padding;
            for (int j = labels.size() - 1; j >= 0; --j) {
                LabelEntry b = labels.get(j);
                b.bounds.left += b.screenPosition.x - padding;
                b.bounds.right += b.screenPosition.x + padding;
                b.bounds.top += b.screenPosition.y - padding;
                b.bounds.bottom += b.screenPosition.y + padding;
                // Pass 1 example: a label of priority 1 that overlaps one of priority 0 is
                // removed, while two overlapping labels of equal priority both survive into pass
                // 2.
                overlaps = pass == 1 ? hasHigherPriorityOverlap(a, b) : overlaps(a, b);
                // Undoes b's shift before the possible break, so every label's bounds return to
                // their relative form whatever the outcome.
                b.bounds.left += -b.screenPosition.x + padding;
                b.bounds.right += -b.screenPosition.x - padding;
                b.bounds.top += -b.screenPosition.y + padding;
                b.bounds.bottom += -b.screenPosition.y - padding;
                if (overlaps) {
                    break;
                }
            }
            a.bounds.left += -a.screenPosition.x + padding;
            a.bounds.right += -a.screenPosition.x - padding;
            a.bounds.top += -a.screenPosition.y + padding;
            a.bounds.bottom += -a.screenPosition.y - padding;
            if (overlaps) {
                labels.remove(i);
            }
        }
    }


    private void drawRunways(Canvas canvas) {
        // Read from the map fragment's static runway list; a null list draws nothing.
        List<Runway> runways = MapFragment.extendedRunways;
        if (runways == null) {
            return;
        }

        routePaint.setAntiAlias(true);
        routePaint.setColor(0xff0c9400);
        routePaint.setStrokeWidth(2 * displayDensity);
        routePaint.setTextSize(30 * displayDensity);

        outlinePaint.setAntiAlias(true);
        outlinePaint.setColor(0xff000000);
        outlinePaint.setStrokeWidth(4 * displayDensity);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setTextSize(30 * displayDensity);

        // Distances in metres (1852 per nautical mile) are scaled by extendedRunwayLength and then
        // converted to pixels. For example, with length 1 the triangle length is 1852 m, the centreline
        // point sits at 90% of that (1667 m) and the half-width is 10% (185 m). The label gap is
        // also multiplied by display density.
        double PTHRP = mapView.extendedRunwayLength * 1852;
        double TDZP = 0.9 * mapView.extendedRunwayLength * 1852;
        double TDZW = 0.1 * mapView.extendedRunwayLength * 1852;
        double LABL = 1852;
        // Reciprocal of getScale, in pixels per Mercator unit; the metre distances above are
        // multiplied by it directly to give pixel lengths.
        double ptp = 1.0 / getScale();
        PTHRP *= ptp;
        TDZP *= ptp;
        TDZW *= ptp;
        LABL *= ptp * displayDensity;

        for (final Runway runway : runways) {
            if (runway == null || runway.baseEndCoordinates == null || runway.recipEndCoordinates == null) {
                continue;
            }
            PointD base = new PointD(MercatorProjection.lonToX(runway.baseEndCoordinates.x), MercatorProjection.latToY(runway.baseEndCoordinates.y));
            PointD recip = new PointD(MercatorProjection.lonToX(runway.recipEndCoordinates.x), MercatorProjection.latToY(runway.recipEndCoordinates.y));
            Point basepx = projection.toMapPixels(new GeoPoint(runway.baseEndCoordinates.y, runway.baseEndCoordinates.x), null);
            Point recippx = projection.toMapPixels(new GeoPoint(runway.recipEndCoordinates.y, runway.recipEndCoordinates.x), null);
            // Points from the reciprocal end toward the base end, so adding it at the base end
            // reaches beyond the runway, and subtracting it at the reciprocal end does the same on
            // the other side.
            PointD dir = new PointD(base.x - recip.x, base.y - recip.y);
            dir.y *= -1; // screen y grows downward
            dir.normalize();
            // Unit vector across the runway; the +perp side gives the L corners and the -perp side
            // the R corners.
            PointD perp = dir.perp();
            perp.normalize();

            PointD basePTHR = new PointD(basepx.x + dir.x * PTHRP, basepx.y + dir.y * PTHRP);
            PointD baseTDZ = new PointD(basepx.x + dir.x * TDZP, basepx.y + dir.y * TDZP);
            PointD recipPTHR = new PointD(recippx.x - dir.x * PTHRP, recippx.y - dir.y * PTHRP);
            PointD recipTDZ = new PointD(recippx.x - dir.x * TDZP, recippx.y - dir.y * TDZP);

            PointD baseTDZL = new PointD(basePTHR.x + perp.x * TDZW, basePTHR.y + perp.y * TDZW);
            PointD baseTDZR = new PointD(basePTHR.x - perp.x * TDZW, basePTHR.y - perp.y * TDZW);
            PointD recipTDZL = new PointD(recipPTHR.x + perp.x * TDZW, recipPTHR.y + perp.y * TDZW);
            PointD recipTDZR = new PointD(recipPTHR.x - perp.x * TDZW, recipPTHR.y - perp.y * TDZW);

            // Each runway end gets two triangles that share the centreline edge from the runway
            // end to the TDZ point, with the third corner set sideways at the full PTHRP distance.
            // The darker one is on the +perp side and the lighter one on the -perp side; each is
            // filled translucent, then outlined in black with a 1-pixel stroke.
            path.rewind();
            path.moveTo(basepx.x, basepx.y);
            path.lineTo((float) baseTDZ.x, (float) baseTDZ.y);
            path.lineTo((float) baseTDZL.x, (float) baseTDZL.y);
            path.lineTo(basepx.x, basepx.y);
            routePaint.setStyle(Paint.Style.FILL);
            routePaint.setColor(0x770c9400);
            canvas.drawPath(path, routePaint);
            routePaint.setStyle(Paint.Style.STROKE);
            routePaint.setStrokeWidth(1);
            routePaint.setColor(0xff000000);
            canvas.drawPath(path, routePaint);

            path.rewind();
            path.moveTo(basepx.x, basepx.y);
            path.lineTo((float) baseTDZ.x, (float) baseTDZ.y);
            path.lineTo((float) baseTDZR.x, (float) baseTDZR.y);
            path.lineTo(basepx.x, basepx.y);
            routePaint.setStyle(Paint.Style.FILL);
            routePaint.setColor(0x775ef551);
            canvas.drawPath(path, routePaint);
            routePaint.setStyle(Paint.Style.STROKE);
            routePaint.setStrokeWidth(1);
            routePaint.setColor(0xff000000);
            canvas.drawPath(path, routePaint);

            path.rewind();
            path.moveTo(recippx.x, recippx.y);
            path.lineTo((float) recipTDZ.x, (float) recipTDZ.y);
            path.lineTo((float) recipTDZL.x, (float) recipTDZL.y);
            path.lineTo(recippx.x, recippx.y);
            routePaint.setStyle(Paint.Style.FILL);
            routePaint.setColor(0x770c9400);
            canvas.drawPath(path, routePaint);
            routePaint.setStyle(Paint.Style.STROKE);
            routePaint.setStrokeWidth(1);
            routePaint.setColor(0xff000000);
            canvas.drawPath(path, routePaint);

            path.rewind();
            path.moveTo(recippx.x, recippx.y);
            path.lineTo((float) recipTDZ.x, (float) recipTDZ.y);
            path.lineTo((float) recipTDZR.x, (float) recipTDZR.y);
            path.lineTo(recippx.x, recippx.y);
            routePaint.setStyle(Paint.Style.FILL);
            routePaint.setColor(0x775ef551);
            canvas.drawPath(path, routePaint);
            routePaint.setStyle(Paint.Style.STROKE);
            routePaint.setStrokeWidth(1);
            routePaint.setColor(0xff000000);
            canvas.drawPath(path, routePaint);

            // Missing end IDs become empty strings so the text calls get non-null text; a
            // right-hand pattern flag appends " [RT]".
            String baseID = runway.baseEndId != null ? runway.baseEndId : "";
            String recipID = runway.recipEndId != null ? runway.recipEndId : "";
            if (runway.baseEndRightHandPattern != null && runway.baseEndRightHandPattern) {
                baseID += " [RT]";
            }
            if (runway.recipEndRightHandPattern != null && runway.recipEndRightHandPattern) {
                recipID += " [RT]";
            }

            routePaint.setColor(0xff0c9400);
            routePaint.setStyle(Paint.Style.FILL);
            Rect b0 = new Rect();
            Rect b1 = new Rect();
            // These bounds centre each ID on its anchor point, which lies PTHRP + LABL beyond its
            // runway end along the centreline.
            routePaint.getTextBounds(baseID, 0, baseID.length(), b0);
            routePaint.getTextBounds(recipID, 0, recipID.length(), b1);

            // save and restore keep each label's rotation from carrying over to the next drawing
            // call.
            canvas.save();
            // Rotates opposite to the saved track around the anchor, as draw does for waypoint
            // labels. The black outline stroke is drawn first and the green fill over it.
            canvas.rotate(-mapView.getSavedTrack(), (float) (basepx.x + dir.x * (PTHRP + LABL)), (float) (basepx.y + dir.y * (PTHRP + LABL)));
            canvas.drawText(baseID, (float) (basepx.x + dir.x * (PTHRP + LABL)) - b0.width() / 2, (float) (basepx.y + dir.y * (PTHRP + LABL)) + b0.height() / 2, outlinePaint);
            canvas.drawText(baseID, (float) (basepx.x +  dir.x * (PTHRP + LABL)) - b0.width() / 2, (float) (basepx.y + dir.y * (PTHRP + LABL)) + b0.height() / 2, routePaint);
            canvas.restore();
            canvas.save();
            canvas.rotate(-mapView.getSavedTrack(), (float) (recippx.x - dir.x * (PTHRP + LABL)), (float) (recippx.y - dir.y * (PTHRP + LABL)));
            canvas.drawText(recipID, (float) (recippx.x - dir.x * (PTHRP + LABL)) - b1.width() / 2, (float) (recippx.y - dir.y * (PTHRP + LABL)) + b1.height() / 2, outlinePaint);
            canvas.drawText(recipID, (float) (recippx.x - dir.x * (PTHRP + LABL)) - b1.width() / 2, (float) (recippx.y - dir.y * (PTHRP + LABL)) + b1.height() / 2, routePaint);
            canvas.restore();
        }
    }

    private void drawLabel(Canvas canvas, LabelEntry entry) {
        // Draw the label background
        textPaint.setColor(0xaa222222);
        textPaint.setStyle(Paint.Style.FILL);
        // Fills textBounds for this text; the text is then drawn with its left edge at minus half
        // its width and its baseline at 0, matching the box from getLabelBounds once draw has
        // translated the canvas to the label's position.
        textPaint.getTextBounds(entry.text, 0, entry.text.length(), textBounds);

        // Corner radius of 5 pixels, not scaled by display density.
        canvas.drawRoundRect(entry.bounds, 5, 5, textPaint);

        // Draw the text label itself
        textPaint.setColor(0xffffffff);
        textPaint.setStyle(Paint.Style.FILL);
        canvas.drawText(entry.text, -textBounds.width() / 2f, 0, textPaint);
    }

    private void drawWaypoints(Canvas canvas, List<Waypoint> waypoints, List<Waypoint> route_wps, boolean routeOnly) {
        if (waypoints == null) {
            return;
        }

        // Paints are configured on each call because drawRunways and drawLabel change shared paint
        // state between frames.
        fillPaint.setColor(0xff0000ff);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);

        textPaint.setColor(0xff0000ff);
        textPaint.setSubpixelText(true);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(15 * displayDensity);
        textPaint.setStrokeWidth(1.5f * displayDensity);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);

        for (Waypoint wp : waypoints) {
            // Reset on each iteration because the user waypoint branch switches the colour to
            // magenta.
            fillPaint.setColor(0xff0000ff);
            try {
                if (wp != null && wp.getCoordinates() != null) {
                    // contains compares with equals against the route list.
                    boolean isPointOnRoute = route_wps.contains(wp);

                    // Project the coordinates to map pixels
                    screenPoint = projection.toMapPixels(new GeoPoint(wp.getCoordinates().y, wp.getCoordinates().x), screenPoint);
                    // User waypoints get a "¤" glyph only above zoom 10 and with their layer on;
                    // the one named USERWP is skipped. The glyph is centred horizontally by its
                    // measured width and shifted down by w / 2.5.
                    if (mapView.getZoom() > 10 && wp instanceof UserWaypoint && userWaypointsEnabled) {
                        if (wp.getName().equals("USERWP")) {
                            continue;
                        }
                        fillPaint.setColor(0xffff00ff);
                        fillPaint.setTextSize(displayDensity * 20);
                        float w = fillPaint.measureText("¤");
                        canvas.drawText("¤", screenPoint.x - w / 2, screenPoint.y + w / 2.5f, fillPaint);
                    }
                    else if ((wp instanceof Intersection && intersectionsEnabled) || (wp instanceof Intersection && isPointOnRoute)) {
                        Intersection intersection = (Intersection) wp;
                        // Off-route intersections show only for the types REP-PT and WAYPOINT;
                        // route intersections show whatever their type.
                        if ((intersection.type.equals("REP-PT") || intersection.type.equals("WAYPOINT") || route_wps.contains(wp)) && intersectionBitmap != null) {
                            canvas.drawBitmap(intersectionBitmap, (float) screenPoint.x - intersectionBitmap.getWidth() / 2, (float) screenPoint.y - intersectionBitmap.getHeight() / 2, null);
                        }
                    }
                    else if ((wp instanceof Navaid && navaidsEnabled) || (wp instanceof Navaid && isPointOnRoute)) {
                        Navaid navaid = (Navaid) wp;
                        Bitmap bitmap = null;
                        // Exact string matches choose the bitmap; an unknown facility type leaves
                        // it null, and nothing is drawn.
                        if (navaid.facility_type.compareTo("DME") == 0) {
                            bitmap = dmeBitmap;
                        }
                        if (navaid.facility_type.compareTo("NDB") == 0) {
                            bitmap = ndbBitmap;
                        }
                        if (navaid.facility_type.compareTo("NDB/DME") == 0) {
                            bitmap = ndbDmeBitmap;
                        }
                        if (navaid.facility_type.compareTo("TACAN") == 0) {
                            bitmap = tacanBitmap;
                        }
                        if (navaid.facility_type.compareTo("VOR") == 0) {
                            bitmap = vorBitmap;
                        }
                        if (navaid.facility_type.compareTo("VOR/DME") == 0) {
                            bitmap = vorDmeBitmap;
                        }
                        else if (navaid.facility_type.compareTo("VORTAC") == 0) {
                            bitmap = vortacBitmap;
                        }
                        if (bitmap != null) {
                            canvas.drawBitmap(bitmap, (float) screenPoint.x - bitmap.getWidth() / 2, (float) screenPoint.y - bitmap.getHeight() / 2, null);
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    private void buildLabels(List<Waypoint> waypoints, List<Waypoint> route_wps, boolean routeOnly) {
        for (Waypoint wp : waypoints) {
            // In the route call every entry is on the route, so each gets a label. In the data
            // manager call, route waypoints are skipped because the route call already labelled
            // them, so no waypoint is labelled twice.
            boolean isPointOnRoute = route_wps.contains(wp);
            boolean doDraw = false;
            if (wp instanceof Airport && airportsEnabled && ((Airport) wp).drawable) {
                doDraw = true;
            }

            if (wp instanceof UserWaypoint && userWaypointsEnabled) {
                doDraw = true;
            }

            if ((isPointOnRoute && routeOnly) || (!isPointOnRoute && doDraw)) {
                LabelEntry label = new LabelEntry();
                // Route labels carry distance and magnetic bearing from the last known location,
                // when there is one. All other labels carry only the short name.
                label.text = routeOnly && Application.getInstance().getLastLocation() != null ? getLabelText(wp) : wp.getShortName();

                label.bounds = getLabelBounds(label.text);
                // Later assignments override earlier ones: 0 for the route's next waypoint, 1 for
                // other route waypoints, size + 5 for airports, 11 for user waypoints and 10
                // otherwise. For example, an airport of size 2 gets 7 and outranks a user
                // waypoint.
                label.priority = wp instanceof UserWaypoint ? 11 : 10;
                label.screenPosition = projection.toMapPixels(new GeoPoint(wp.getCoordinates().y, wp.getCoordinates().x), null);

                if (routeOnly) {
                    label.screenPosition.y += displayDensity * 30;
                }
                if (!routeOnly && (wp instanceof UserWaypoint)) {
                    label.screenPosition.y += displayDensity * 25;
                }

                if (wp instanceof Airport) {
                    label.priority = ((Airport) wp).size + 5;
                }
                if (isPointOnRoute) {
                    label.priority = 1;
                }
                // Compared by reference with the active route's next waypoint.
                if (isPointOnRoute && Application.getInstance().getActiveRoute().getNextWaypoint() == wp) {
                    label.priority = 0;
                }
                labels.add(label);
            }
        }
    }

    @Override
    protected void draw(Canvas canvas, MapView osmf, boolean shadow) {
        // Only the non-shadow pass draws anything.
        if (shadow) {
            return;
        }

        try {
            // Must be set before any helper runs, since they all project through it.
            projection = mapView.getProjection();
            // Get the current route
            List<Waypoint> route_wps = Arrays.asList(Application.getInstance().getActiveRoute().getWaypoints());

            // Limits label rebuilds and overlap pruning to one every 250 ms; frames in between
            // reuse the previous list.
            if (System.currentTimeMillis() - lastLabelUpdateTime > 250) {
                labels.clear();

                // On route labels
                buildLabels(Arrays.asList(Application.getInstance().getActiveRoute().getWaypoints()), route_wps, true);

                // Holds the data manager's lock while its waypoint list is read.
                synchronized (mapView.getDataManager().lock) {
                    buildLabels(mapView.getDataManager().waypoints, route_wps, false);
                }

                // Pass 1 runs first so that, where labels of different priority overlap, the
                // lower-priority one is removed; pass 2 then clears any remaining overlaps by list
                // order.
                resolveOverlaps(1);
                resolveOverlaps(2);
                // Stamped after the rebuild, so the 250 ms interval counts from its end.
                lastLabelUpdateTime = System.currentTimeMillis();
            }

            // Draw the route waypoints
            drawWaypoints(canvas, Arrays.asList(Application.getInstance().getActiveRoute().getWaypoints()), route_wps, true);

            // Draw the data manager's waypoints
            synchronized (mapView.getDataManager().lock) {
                drawWaypoints(canvas, mapView.getDataManager().waypoints, route_wps, false);
            }

            // Draw labels
            for (LabelEntry label : labels) {
                canvas.save();

                // Moves the origin to the label's map pixel position and rotates opposite to the
                // saved track, so drawLabel can draw around the origin.
                canvas.translate(label.screenPosition.x, label.screenPosition.y);
                canvas.rotate(-mapView.getSavedTrack());
                drawLabel(canvas, label);

                canvas.restore();
            }

            // Drawn last, so runway triangles and IDs appear over the symbols and labels.
            drawRunways(canvas);

        } catch (Exception e) {
        }
    }

    public boolean isLayerEnabled(OverlayFactory.MapLayer layer) {
        // Only these four layers can report true; any other layer returns false.
        return (layer == OverlayFactory.MapLayer.AIRPORTS && airportsEnabled) ||
                (layer == OverlayFactory.MapLayer.NAVAIDS && navaidsEnabled) ||
                (layer == OverlayFactory.MapLayer.INTERSECTIONS && intersectionsEnabled) ||
                (layer == OverlayFactory.MapLayer.USER_WAYPOINTS && userWaypointsEnabled);
    }

    public void setLayerEnabled(OverlayFactory.MapLayer layer, boolean enable) {
        // Any other layer matches no case and changes nothing.
        switch (layer) {
            case AIRPORTS:
                airportsEnabled = enable;
                break;
            case NAVAIDS:
                navaidsEnabled = enable;
                break;
            case INTERSECTIONS:
                intersectionsEnabled = enable;
                break;
            case USER_WAYPOINTS:
                userWaypointsEnabled = enable;
                break;
        }
    }
}
