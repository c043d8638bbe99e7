/*
 * Draws each weather station entry from the map's data manager as a small square split diagonally
 * into two colored triangles, the upper-left one colored by ceiling and the lower-right one by
 * visibility. draw skips the shadow pass and, while holding the data manager's lock, passes the
 * metars list to drawMetars, which reads the projection once and then converts, rotates and paints
 * each station in turn. The fill paint, path and screen point are shared by all stations and reset
 * for each one, so two draws must not overlap.
 */
package com.velterio.skynav.ui.map.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.velterio.skynav.entities.Metar;
import com.velterio.skynav.ui.map.MapView2;

import java.util.List;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class MetarOverlay extends Overlay {
    private final Context context;
    private final MapView2 mapView;
    private final Paint fillPaint;
    private final Paint strokePaint;
    private final float density;

    /**
     * Reused for every station so that projecting a position does not allocate a new Point per
     * entry.
     */
    private Point screenPoint = new Point();
    private MapView.Projection projection;

    private final Path path = new Path();

    public MetarOverlay(Context context, MapView2 mapView) {
        super(new DefaultResourceProxyImpl(context));

        this.context = context;
        this.mapView = mapView;

        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);

        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(0xFF000000);
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeWidth(1.0f);

        density = context.getResources().getDisplayMetrics().density;
    }

    private void drawMetars(Canvas canvas, List<Metar> metars) {
        // Half the side of the square in whole pixels, scaled by screen density; at density 2.0
        // that is 30 / 2 = 15, and at density 1.5 it is (int) 22.5 = 22, then 22 / 2 = 11, giving
        // a 22 px square.
        final int halfParticleSize = (int) (15.0f * density) / 2;

        if (metars == null)
            return;

        projection = mapView.getProjection();

        for (final Metar metar : metars) {
            if (metar.ceiling == null || metar.visibility == null)
                continue;

            // Entries at exactly latitude 0 and longitude 0 are treated like entries without a
            // position and are not drawn.
            if (metar.coords == null || (metar.coords.x == 0 && metar.coords.y == 0))
                continue;

            screenPoint = projection.toMapPixels(new GeoPoint(metar.coords.y, metar.coords.x), screenPoint);

            canvas.save();
            // Rotates by the negative of the map view's saved track around the station's pixel, so
            // the split square is turned about its own center; restore at the end of the loop
            // undoes this before the next station.
            canvas.rotate(-mapView.getSavedTrack(), screenPoint.x, screenPoint.y);

            // Ceiling picks the upper triangle's color from the highest threshold it reaches:
            // 10000 blue, 5000 white, 3000 green, 1000 yellow, 500 red, anything lower magenta; a
            // ceiling of 4000 falls through to green.
            if (metar.ceiling >= 10000)
                fillPaint.setColor(0xFF0000FF);
            else if (metar.ceiling >= 5000)
                fillPaint.setColor(0xFFFFFFFF);
            else if (metar.ceiling >= 3000)
                fillPaint.setColor(0xFF00FF00);
            else if (metar.ceiling >= 1000)
                fillPaint.setColor(0xFFFFFF00);
            else if (metar.ceiling >= 500)
                fillPaint.setColor(0xFFFF0000);
            else
                fillPaint.setColor(0xFFFF00FF);

            path.rewind();
            path.setFillType(Path.FillType.WINDING);
            // Top-left, top-right, bottom-left: the triangle above the diagonal from the top-right
            // corner to the bottom-left one, filled first and then outlined in black.
            path.moveTo(screenPoint.x - halfParticleSize, screenPoint.y - halfParticleSize);
            path.lineTo(screenPoint.x + halfParticleSize, screenPoint.y - halfParticleSize);
            path.lineTo(screenPoint.x - halfParticleSize, screenPoint.y + halfParticleSize);
            path.close();
            canvas.drawPath(path, fillPaint);
            canvas.drawPath(path, strokePaint);

            // Visibility uses the same color sequence with thresholds 15, 7, 5, 3 and 1; a
            // visibility of 2.5 gives red.
            if (metar.visibility >= 15.0f)
                fillPaint.setColor(0xFF0000FF);
            else if (metar.visibility >= 7.0f)
                fillPaint.setColor(0xFFFFFFFF);
            else if (metar.visibility >= 5.0f)
                fillPaint.setColor(0xFF00FF00);
            else if (metar.visibility >= 3.0f)
                fillPaint.setColor(0xFFFFFF00);
            else if (metar.visibility >= 1.0f)
                fillPaint.setColor(0xFFFF0000);
            else
                fillPaint.setColor(0xFFFF00FF);

            path.rewind();
            path.setFillType(Path.FillType.WINDING);
            // Top-right, bottom-right, bottom-left: the triangle below the same diagonal, so the
            // two halves tile the square exactly.
            path.moveTo(screenPoint.x + halfParticleSize, screenPoint.y - halfParticleSize);
            path.lineTo(screenPoint.x + halfParticleSize, screenPoint.y + halfParticleSize);
            path.lineTo(screenPoint.x - halfParticleSize, screenPoint.y + halfParticleSize);
            path.close();
            canvas.drawPath(path, fillPaint);
            canvas.drawPath(path, strokePaint);

            canvas.restore();
        }
    }

    @Override
    protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow)
            return;

        // Holding the data manager's lock for the whole loop keeps any other code that
        // synchronizes on the same object from running while the list is being read.
        synchronized (this.mapView.getDataManager().lock) {
            drawMetars(canvas, this.mapView.getDataManager().metars);
        }
    }
}
