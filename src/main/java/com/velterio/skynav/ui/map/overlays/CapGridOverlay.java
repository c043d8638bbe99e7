/*
 * Holds an anti-aliased magenta fill paint, a second default paint and the screen density,
 * together with the context and map view it was created for.
 */
package com.velterio.skynav.ui.map.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.velterio.skynav.ui.map.MapView2;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class CapGridOverlay extends Overlay {

    private final Paint fillPaint;
    private final Paint secondaryPaint;
    private final MapView2 mapView;
    private final Context context;
    private final float density;

    public CapGridOverlay(Context ctx, MapView2 mapView) {
        super(new DefaultResourceProxyImpl(ctx));

        this.context = ctx;
        this.mapView = mapView;
        // Density is read once from the display metrics at construction.
        this.density = ctx.getResources().getDisplayMetrics().density;
        
        this.fillPaint = new Paint();
        this.secondaryPaint = new Paint();

        this.fillPaint.setStyle(Paint.Style.FILL);
        this.fillPaint.setColor(0xFFFF00FF);
        this.fillPaint.setAntiAlias(true);
    }

    @Override
    protected void draw(Canvas c, MapView osmv, boolean shadow) {
    }
}
