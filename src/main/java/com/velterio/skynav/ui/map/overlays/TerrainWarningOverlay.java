/*
 * Draws terrain warning tiles from a TerrainTileServer over the map, walking the visible tiles
 * with a WarningTileLooper built on this overlay. draw decides whether warnings show, converts the
 * visible rect to tile-grid pixels and sets moving; drawTiles then records the altitude and runs
 * the looper. altitude, moving, scratchRect and terrainServer are package-visible, and
 * onTileReadyToDraw puts a tile back in screen coordinates. Touches only update the touching flag
 * and are never consumed.
 */
package com.velterio.skynav.ui.map.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import com.velterio.skynav.Application;
import com.velterio.skynav.tiles.TerrainTileServer;
import com.velterio.skynav.ui.map.MapView2;

import microsoft.mappoint.TileSystem;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.util.TileLooper;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class TerrainWarningOverlay extends Overlay {
    
    private final Context context;
    final MapView2 mapView;
    
    final Rect scratchRect = new Rect();
    private final Rect screenRect = new Rect();
    private int drawOffset;
    
    final TerrainTileServer terrainServer;
    private boolean touching = false;
    boolean moving = false;
    short altitude = 0; 
    
    private final TileLooper tileLooper = new WarningTileLooper(this);

    public TerrainWarningOverlay(Context context, MapView2 mapView) {
        super(new DefaultResourceProxyImpl(context));
        
        this.context = context;
        this.mapView = mapView;
        terrainServer = new TerrainTileServer();
    }

    @Override protected void draw(Canvas c, MapView osmv, boolean shadow) {
        // Draws unless warnings are suppressed while the last speed is under 20 m/s.
        if (!shadow && (!mapView.suppressTerrainWarnings || !(Application.getInstance().getLastLocation().speedMetersPerSecond < 20))) {
            final MapView.Projection pj = osmv.getProjection();

            // Get the area we are drawing to
            drawOffset = TileSystem.MapSize(pj.getZoomLevel()) >> 1;
            screenRect.set(pj.getScreenRect());
            screenRect.offset(drawOffset, drawOffset);
            
            // True while a finger is down, a fling is running, or the map is animating or pinch
            // zooming.
            moving = touching || !mapView.getScroller().isFinished() || mapView.isAnimating() || mapView.isPinchZooming();
            drawTiles(c, pj.getZoomLevel(), TileSystem.getTileSize(), screenRect);
        }
    }
    
    public void drawTiles(Canvas c, final int zoomLevel, final int tileSizePx, final Rect viewPort) {
        altitude = (short) (int) Application.getInstance().getLastLocation().altitude;
        
        tileLooper.loop(c, zoomLevel, tileSizePx, viewPort);
    }

    protected void onTileReadyToDraw(final Canvas c, final Drawable tile, final Rect viewPort) {
        // Shifts the caller's rect back to screen coordinates in place, so the caller sees the
        // changed rect afterwards.
        viewPort.offset(-drawOffset, -drawOffset);
        tile.setBounds(viewPort);
        tile.draw(c);
    }

    @Override public boolean onTouchEvent(MotionEvent event, MapView mapView) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touching = true;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            touching = false;
        }
        // Never consumes the event, so the map still pans and zooms.
        return false;
    }

}
