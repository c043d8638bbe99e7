/*
 * Draws each ADS-B ground station as a filled light-green circle of 10 px radius, but only while
 * the ADS-B data manager reports a connection. draw captures the map projection and then, holding
 * the map data manager's lock, calls drawGroundStations. That method refetches the station array
 * from the ADS-B singleton at most once every 30 seconds and projects each station's latitude and
 * longitude to map pixels.
 */
package com.velterio.skynav.ui.map.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.velterio.skynav.adsb.ADSBDataManager;
import com.velterio.skynav.adsb.GroundStation;
import com.velterio.skynav.ui.map.MapView2;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class AdsbGroundStationOverlay extends Overlay {

    private final Paint paint = new Paint();
    private final MapView2 mapView;
    private final Context context;
    
    private MapView.Projection projection;
    private Point mapPixel = new Point();

    /**
     * 30 000 ms between refetches; because lastRefreshTime starts at 0, the first draw fetches
     * immediately.
     */
    private final int refreshIntervalMs = 1000 * 30;
    private long lastRefreshTime;
    private GroundStation[] groundStations = null;

    public AdsbGroundStationOverlay(Context ctx, MapView2 mapView) {
        super(new DefaultResourceProxyImpl(ctx));

        this.lastRefreshTime = 0L;
        this.context = ctx;
        this.mapView = mapView;

        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setColor(0xFFAEF29D);
    }

    private void drawGroundStations(Canvas canvas) {

        if ((System.currentTimeMillis() - this.lastRefreshTime) > refreshIntervalMs) {
            this.lastRefreshTime = System.currentTimeMillis();
            this.groundStations = ADSBDataManager.getInstance().getGroundStations();
        }

        if (this.groundStations != null)
        {
            for (int i=0; i<this.groundStations.length; i++) {
                GroundStation g = this.groundStations[i];

                // The one Point is reused as the output of toMapPixels, so nothing is allocated
                // per station; projection must already have been set by draw.
                mapPixel = this.projection.toMapPixels(new GeoPoint(g.getLatitude(), g.getLongitude()), mapPixel);
                canvas.drawCircle(mapPixel.x, mapPixel.y, 10f, this.paint);
            }
        }
    }

    @Override
	protected void draw(Canvas c, org.osmdroid.views.MapView osmv, boolean shadow) {
        if (shadow == false && ADSBDataManager.getInstance().isConnected()) {
            projection = this.mapView.getProjection();

            synchronized(this.mapView.getDataManager().lock) {

                this.drawGroundStations(c);

            }
        }
    }
}
