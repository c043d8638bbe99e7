/*
 * Draws a screenful of 256-pixel chart tiles around a center point, placing each tile relative to
 * the screen center. Each tile is fetched from a SectionalTileServer synchronously, on the calling
 * thread.
 */
package com.velterio.skynav.ui.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;

import com.velterio.skynav.entities.RectD;
import com.velterio.skynav.tiles.SectionalTileServer;
import com.velterio.skynav.tiles.TileUtility;

public class ChartRenderer {

    public ChartRenderer() {

    }

    /**
     * mapOriginY is a tile's pixel y plus 256, as drawTiles passes it, and y is flipped. For
     * example, with a 512x512 screen, center pixel (1000, 2000) and tile (900, 1800), the result
     * is (256 - (1000 - 900), 256 + (2000 - 2056)) = (156, 200).
     */
    private Point toScreenPoint(Canvas canvas, int mapOriginX, int mapOriginY, double lat, double lon, int zoomLevel) {
        final int screenWidth = canvas.getWidth();
        final int screenHeight = canvas.getHeight();

        final Point p = TileUtility.metersToPixels(lat, lon, zoomLevel);
        return new Point(
                screenWidth / 2 - (p.x - mapOriginX),
                screenHeight / 2 + (p.y - mapOriginY));
    }

    private void drawTiles(Canvas canvas, double lat, double lon, int zoomLevel,
            SectionalTileServer tileServer) {
        final int screenWidth = canvas.getWidth();
        final int screenHeight = canvas.getHeight();

        // Get pixels at map center
        final Point p = TileUtility.metersToPixels(lat, lon, zoomLevel);

        // Tiles needed to fill the screen, plus one extra in each direction for partially visible tiles
        final int numTilesAcross = (int)Math.ceil(screenWidth / 256.0F) + 1;
        // For example, a 1920-tall screen gives ceil(7.5) + 1 = 9 rows.
        final int numTilesDown = (int)Math.ceil(screenHeight / 256.0F) + 1;

        // Pixels for top-left corner of map
        p.x -= screenWidth / 2;
        p.y -= screenHeight / 2;

        // Tile indices of the first tile; both loops add their offsets to these.
        final Point left = TileUtility.pixelsToTile(p.x, p.y, 256);

        for (int x = 0; x < numTilesAcross; x++) {
            for (int y = 0; y < numTilesDown; y++) {
                Point tilePoint = TileUtility.tileToPixels(left.x + x, left.y + y, 256);
                Bitmap bitmap = tileServer.getTileSynchronous(left.x + x, left.y + y, zoomLevel);
                Point s = toScreenPoint(canvas, tilePoint.x, tilePoint.y + 256, lat, lon, zoomLevel);

                // A missing or recycled tile leaves that square of the canvas as it was.
                if (bitmap != null && !bitmap.isRecycled()) {
                    canvas.drawBitmap(bitmap, s.x, s.y, null);
                }
            }
        }
    }

    /**
     * Drawing is centered on lat and lon at zoomLevel.
     */
    public void render(Canvas canvas, RectD mapViewport, int zoomLevel, double lat, double lon,
            SectionalTileServer tileServer) {

        drawTiles(canvas, lat, lon, zoomLevel, tileServer);
    }
}
