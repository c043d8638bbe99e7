/*
 * Outlines and lightly fills AIRMET and SIGMET areas on the map, with four public flags choosing
 * which of the Sierra, Tango, Zulu and SIGMET kinds are shown. draw takes the current projection
 * and, under the map data manager's lock, hands the manager's airSigmets list to drawAirSigmets,
 * which builds one closed Path per advisory from its polygon coordinates. The overlay counts as
 * enabled while any flag is set. isLayerEnabled and setLayerEnabled map OverlayFactory layer
 * values onto those same flags.
 */
package com.velterio.skynav.ui.map.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.velterio.skynav.entities.AirSigmet;
import com.velterio.skynav.ui.map.MapView2;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Polygon;

import java.util.List;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class AirSigmetOverlay extends Overlay {

    /**
     * point and screenPoint are scratch objects reused for every vertex, so drawing allocates
     * nothing per coordinate.
     */
    private final Point point;
    private final Path path;
    private final Paint paint;
    private final MapView2 mapView;
    private final Context context;

    public boolean airmetSierraEnabled = false;
    public boolean airmetTangoEnabled = false;
    public boolean airmetZuluEnabled = false;
    public boolean sigmetsEnabled = false;

    private final Point screenPoint;
    private MapView.Projection projection;

    public AirSigmetOverlay(Context ctx, MapView2 mapView) {
        super(new DefaultResourceProxyImpl(ctx));

        this.context = ctx;
        this.mapView = mapView;
        this.path = new Path();
        this.paint = new Paint();
        this.point = new Point();
        this.screenPoint = new Point();
    }

    /**
     * A null list draws nothing; each advisory needs a non-empty bounds polygon, because its first
     * coordinate is read unconditionally.
     */
    private void drawAirSigmets(Canvas c, List<AirSigmet> sigmets) {
        if (sigmets == null) {
            return;
        }

        this.paint.setStrokeWidth(4f);
        this.paint.setAntiAlias(true);
        this.paint.setStyle(Paint.Style.STROKE);

        Polygon bounds;
        for (AirSigmet s : sigmets) {
            bounds = s.bounds;

            // The colour is set before the flag test, and continue skips the path work for a
            // hidden kind; for example, a TANGO entry is never drawn while airmetTangoEnabled is
            // false. A type outside these four cases keeps whatever colour the paint already had.
            switch (s.type) {
                case SIERRA:
                    this.paint.setColor(0xFFDA72F7);
                    if (!this.airmetSierraEnabled) {
                        continue;
                    }
                    break;
                case TANGO:
                    this.paint.setColor(0xFFFAD098);
                    if (!this.airmetTangoEnabled) {
                        continue;
                    }
                    break;
                case ZULU:
                    this.paint.setColor(0xFF2E35FF);
                    if (!this.airmetZuluEnabled) {
                        continue;
                    }
                    break;
                case SIGMET:
                    this.paint.setColor(0xFFFF0000);
                    if (!this.sigmetsEnabled) {
                        continue;
                    }
                    break;
            }

            // rewind clears the previous advisory's shape while keeping the path's storage for
            // reuse.
            this.path.rewind();
            this.path.setFillType(Path.FillType.WINDING);

            Coordinate[] coords = bounds.getCoordinates();

            // Loop through shape points
            this.point.x = (int) coords[0].x;
            this.point.y = (int) coords[0].y;
            this.projection.toMapPixelsTranslated(this.point, this.screenPoint);
            this.path.moveTo(this.screenPoint.x, this.screenPoint.y);

            for (int j = 1; j < coords.length; j++) {
                this.point.x = (int) coords[j].x;
                this.point.y = (int) coords[j].y;
                projection.toMapPixelsTranslated(this.point, this.screenPoint);
                this.path.lineTo(this.screenPoint.x, this.screenPoint.y);
            }

            // Close
            this.path.close();

            // The same path is drawn twice: first filled at alpha 50 of 255 for a translucent
            // interior, then stroked at full alpha for a solid 4 px outline in the same colour.
            this.paint.setStyle(Paint.Style.FILL);
            this.paint.setAlpha(50);
            c.drawPath(this.path, this.paint);
            this.paint.setStyle(Paint.Style.STROKE);
            this.paint.setAlpha(255);
            c.drawPath(this.path, this.paint);
        }
    }

    @Override
    protected void draw(Canvas c, MapView osmv, boolean shadow) {
        if (shadow) {
            return;
        }

        this.projection = this.mapView.getProjection();

        synchronized(this.mapView.getDataManager().lock) {
            this.drawAirSigmets(c, this.mapView.getDataManager().airSigmets);
        }
    }

    @Override
    public boolean isEnabled() {
        return  this.airmetSierraEnabled ||
                this.airmetTangoEnabled ||
                this.airmetZuluEnabled ||
                this.sigmetsEnabled;
    }

    /**
     * Returns true only when layer is one of the four AIRMET/SIGMET layers and its flag is set;
     * any other layer gives false.
     */
    public boolean isLayerEnabled(OverlayFactory.MapLayer layer) {
        if ((layer == OverlayFactory.MapLayer.AIRMET_SIERRA && this.airmetSierraEnabled) ||
            (layer == OverlayFactory.MapLayer.AIRMET_TANGO && this.airmetTangoEnabled) ||
            (layer == OverlayFactory.MapLayer.AIRMET_ZULU && this.airmetZuluEnabled) ||
            (layer == OverlayFactory.MapLayer.SIGMETS && this.sigmetsEnabled)) {
            return true;
        }
        return false;
    }

    /**
     * Layers other than the four handled here are ignored by the switch.
     */
    public void setLayerEnabled(OverlayFactory.MapLayer layer, boolean enabled) {
        switch (layer) {
            case AIRMET_SIERRA:
                this.airmetSierraEnabled = enabled;
                break;
            case AIRMET_TANGO:
                this.airmetTangoEnabled = enabled;
                break;
            case AIRMET_ZULU:
                this.airmetZuluEnabled = enabled;
                break;
            case SIGMETS:
                this.sigmetsEnabled = enabled;
                break;
        }
    }
}
