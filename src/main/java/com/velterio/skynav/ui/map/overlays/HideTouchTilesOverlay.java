/*
 * Stops drawing map tiles while the map is moving or being touched. drawTiles delegates to the
 * normal TilesOverlay rendering only when no finger is down, the scroller has finished, and no
 * animation or pinch zoom is under way.
 */
package com.velterio.skynav.ui.map.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.velterio.skynav.ui.map.MapView2;

import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.TilesOverlay;

public class HideTouchTilesOverlay extends TilesOverlay {

    private boolean touchActive = false;
    private MapView2 mapView;

    public HideTouchTilesOverlay(MapTileProviderBase tileProvider, Context context, MapView2 mapView) {
        super(tileProvider, context);
        this.mapView = mapView;
    }

    @Override
	public void drawTiles(Canvas c, int zoomLevel, int tileSizePx, Rect clipRect) {
        if (!touchActive && this.mapView.getScroller().isFinished() && !this.mapView.isAnimating() && !this.mapView.isPinchZooming()) {
            super.drawTiles(c, zoomLevel, tileSizePx, clipRect);
        }
    }

    /**
     * Records finger down and up for drawTiles but returns false, so the event still reaches other
     * overlays and the map.
     */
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
