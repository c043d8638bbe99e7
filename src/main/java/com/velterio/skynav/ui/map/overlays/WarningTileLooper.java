/*
 * Draws terrain warning tiles for a TerrainWarningOverlay by walking the visible tile range.
 * Before each pass it asks the terrain server to make room for enough bitmaps. For each tile it
 * then fetches a warning bitmap for the overlay's altitude and motion state and hands it, partly
 * transparent, to the overlay for drawing.
 */
package com.velterio.skynav.ui.map.overlays;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.util.TileLooper;

class WarningTileLooper extends TileLooper
{
    final TerrainWarningOverlay overlay;

    WarningTileLooper(final TerrainWarningOverlay overlay) {
        this.overlay = overlay;
    }
    
    @Override
    public void finaliseLoop() {
    }
    
    @Override
    public void handleTile(final Canvas canvas, final int tileSize, final MapTile mapTile, final int tileX, final int tileY) {
        // Tile rows are flipped (TMS numbering) for the terrain server
        final Bitmap warningBitmap = overlay.terrainServer.getWarningBitmap(mapTile.getX(), (1 << mapTile.getZoomLevel()) - mapTile.getY() - 1, mapTile.getZoomLevel(), overlay.altitude, overlay.moving);
        if (warningBitmap != null) {
            final BitmapDrawable bitmapDrawable = new BitmapDrawable(overlay.mapView.getResources(), warningBitmap);
            // 140 out of 255 gives about 55% opacity, so the map beneath stays visible.
            bitmapDrawable.setAlpha(140);
            final Rect rect = overlay.scratchRect;
            rect.set(tileSize * tileX, tileSize * tileY, tileSize * tileX + tileSize, tileSize * tileY + tileSize);
            overlay.onTileReadyToDraw(canvas, bitmapDrawable, overlay.scratchRect);
        }
    }
    
    @Override
    public void initialiseLoop(final int zoomLevel, final int tileSize) {
        // Capacity is the inclusive tile count between the range's corners plus 15; columns 10–12
        // and rows 20–23 give 3 × 4 + 15 = 27.
        overlay.terrainServer.ensureWarningCapacity((mLowerRight.y - mUpperLeft.y + 1) * (mLowerRight.x - mUpperLeft.x + 1) + 15);
    }
}
