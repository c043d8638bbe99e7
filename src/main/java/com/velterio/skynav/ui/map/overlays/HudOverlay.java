/*
 * Renders the HUD over the map. On each non-shadow pass, draw strokes a 5 px red diagonal from the
 * top-left to the bottom-right of the projection's screen rectangle. It then hands the canvas and
 * its full width and height to HUDRenderer.DrawHud.
 */
package com.velterio.skynav.ui.map.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.velterio.skynav.ui.map.hud.HUDRenderer;

import microsoft.mappoint.TileSystem;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

/**
 * Draws the HUD on top of the map.
 */
public class HudOverlay extends Overlay {

    private HUDRenderer hudRenderer;

    public HudOverlay(final Context ctx) {
        super(ctx);
        hudRenderer = new HUDRenderer(ctx);
        // The overlay enables itself on creation, so it draws as soon as it is added to a map.
        setEnabled(true);
    }

    @Override
    protected void draw(final Canvas c, final MapView mapView, final boolean shadow) {
        if (shadow) {
            return;
        }

        final Rect screenRect = new Rect();
        final MapView.Projection projection = mapView.getProjection();
        final int level = projection.getZoomLevel();
        final int miniMapWorldSize = TileSystem.MapSize(level) / 2;

        // Rect.set copies the projection's screen bounds into the local rectangle used for the
        // diagonal.
        screenRect.set(projection.getScreenRect());

        final Paint linePaint = new Paint();
        linePaint.setColor(Color.RED);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(5f);

        // Diagonal line across the visible screen area
        c.drawLine(screenRect.left, screenRect.top, screenRect.right, screenRect.bottom, linePaint);
		
        this.hudRenderer.DrawHud(c, c.getWidth(), c.getHeight());
    }
}
