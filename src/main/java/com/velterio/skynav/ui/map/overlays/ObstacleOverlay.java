/*
 * Draws obstacles near the aircraft's last known position as bitmap icons, tinted by how soon and
 * how closely the aircraft would reach them. draw skips the shadow pass, stores the map
 * projection, then calls drawObstacles while holding the data manager's lock. For each obstacle,
 * drawObstacles derives the distance from the last location, the seconds to reach it at the
 * current speed, the altitude margin and the relative bearing. Those values choose a red or yellow
 * warning tint, or a plain icon shown only when zoomed in and close; an obstacle that meets
 * neither test is not drawn.
 */
package com.velterio.skynav.ui.map.overlays;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;

import com.velterio.skynav.Application;
import com.velterio.skynav.R;
import com.velterio.skynav.entities.LocationData;
import com.velterio.skynav.entities.Obstacle;
import com.velterio.skynav.ui.map.MapView2;

import java.util.List;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class ObstacleOverlay extends Overlay {
    private final Context context;
    private final MapView2 mapView;

    private final Paint paint = new Paint();

    /**
     * LightingColorFilter multiplies each color channel by the given color and then adds 1, so red
     * keeps only the icon's red channel and yellow keeps red and green, tinting the bitmap.
     */
    private final LightingColorFilter redFilter = new LightingColorFilter(Color.RED, 1);
    private final LightingColorFilter yellowFilter = new LightingColorFilter(Color.YELLOW, 1);

    private final Bitmap smallUnlitIcon;
    private final Bitmap smallLitIcon;
    private final Bitmap tallUnlitIcon;
    private final Bitmap tallLitIcon;

    private Point screenPoint = new Point();
    private MapView.Projection projection;

    /**
     * Reused for every obstacle so that distanceTo and bearingTo can be called without allocating
     * a Location each time.
     */
    private final Location obstacleLocation = new Location("");

    public ObstacleOverlay(Context context, MapView2 mapView) {
        super(new DefaultResourceProxyImpl(context));
        this.context = context;
        this.mapView = mapView;

        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);

        paint.setColor(0xFFFF0000);

        smallUnlitIcon = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.obs_small_unlit);
        smallLitIcon = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.obs_small_lit);

        tallUnlitIcon = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.obs_tall_unlit);
        tallLitIcon = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.obs_tall_lit);
    }

    /**
     * Relies on draw having set projection first, since every icon position comes from it.
     */
    private void drawObstacles(Canvas canvas) {
        final List<Obstacle> obstacles = this.mapView.getDataManager().obstacles;
        final LocationData lastLocation = Application.getInstance().getLastLocation();
        final int ownAltitudeMSL = (int) lastLocation.altitude;

        if (obstacles == null)
            return;

        for (final Obstacle obstacle : obstacles) {
            int inWarning = 0;

            obstacleLocation.setLatitude(obstacle.coordinate.y);
            obstacleLocation.setLongitude(obstacle.coordinate.x);
            // Android gives distanceTo in meters and getSpeed in meters per second, so timeTo
            // below is in seconds.
            final float distance = obstacleLocation.distanceTo(lastLocation.location); // dist in meters
            // Positive when the aircraft is above the obstacle's top; for example 1000 minus 900
            // gives a margin of 100.
            final int altitudeDiff = ownAltitudeMSL - obstacle.heightMSL;
            float timeTo;

            // With zero speed the time stays at Float.MAX_VALUE, which fails every time test
            // below, so a stationary aircraft draws no obstacles.
            if (lastLocation.location.getSpeed() > 0)
                timeTo = distance / lastLocation.location.getSpeed();
            else
                timeTo = Float.MAX_VALUE;

            // Normalized into the range -180 to 180: a bearing to the obstacle of 10 on a heading
            // of 350 gives -340, then 20; a bearing of 350 on a heading of 10 gives 340, then -20.
            float relBearing = lastLocation.location.bearingTo(obstacleLocation) - lastLocation.location.getBearing();
            if (relBearing < 0)
                relBearing += 360.0f;

            if (relBearing > 180.0f)
                relBearing -= 360.0f;

            screenPoint = projection.toMapPixels(new GeoPoint(obstacle.coordinate.y, obstacle.coordinate.x),
                    screenPoint);

            // Resets the tint on every iteration so the previous obstacle's warning color does not
            // carry over.
            paint.setColor(Color.WHITE);
            paint.setColorFilter(null);

            // Red ignores bearing: reaching the obstacle within 30 s with a margin under 153 is
            // enough, for example 1500 m at 60 m/s is 25 s and the margin 100 qualifies. Yellow
            // needs under 60 s, a margin under 305, and the obstacle within 60 degrees either side
            // of the track.
            if (timeTo < 30.0f && altitudeDiff < 153)
            {
                paint.setColor(Color.RED);
                paint.setColorFilter(redFilter);
                inWarning = 1;
            } else if (timeTo < 60.0f && altitudeDiff < 305 && (relBearing >= -60.0f && relBearing <= 60.0f))
            {
                paint.setColor(Color.YELLOW);
                paint.setColorFilter(yellowFilter);
                inWarning = 1;
            }

            // Without a warning, the icon is drawn untinted in white only at zoom 12 or more,
            // within 120 s and with a margin under 610.
            if (inWarning != 0 || (mapView.getZoom() >= 12 && timeTo < 120.0f && altitudeDiff < 610))
            {
                Bitmap icon = smallLitIcon;
                // Lighting codes L, H, S, D and M select a lit icon, and heightAGL of 305 or more
                // selects a tall one; the four branches cover each combination of the two tests.
                if (obstacle.heightAGL < 305
                        && (obstacle.lighting.equals("L") || obstacle.lighting.equals("H")
                        || obstacle.lighting.equals("S") || obstacle.lighting.equals("D") || obstacle.lighting
                        .equals("M")))
                    icon = smallLitIcon;
                else if (obstacle.heightAGL >= 305
                        && (obstacle.lighting.equals("L") || obstacle.lighting.equals("H")
                        || obstacle.lighting.equals("S") || obstacle.lighting.equals("D") || obstacle.lighting
                        .equals("M")))
                    icon = tallLitIcon;
                else if (obstacle.heightAGL < 305)
                    icon = smallUnlitIcon;
                else if (obstacle.heightAGL >= 305)
                    icon = tallUnlitIcon;

                // Anchors the icon at its bottom center, so the bitmap stands above the obstacle's
                // position.
                canvas.drawBitmap(icon, screenPoint.x - (icon.getWidth() / 2), screenPoint.y - icon.getHeight(), paint);
            }
        }
    }

    @Override
    protected void draw(Canvas canvas, MapView view, boolean shadow) {
        if (shadow)
            return;

        projection = mapView.getProjection();
        synchronized (this.mapView.getDataManager().lock) {
            drawObstacles(canvas);
        }
    }
}
