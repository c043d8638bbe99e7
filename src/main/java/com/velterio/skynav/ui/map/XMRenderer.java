/*
 * Draws the weather layers selected in XMManager onto the map canvas. Lightning is drawn as an
 * icon at each strike, and every other product as 256-pixel tiles; some layers are first swapped
 * for their animated variant, and XMManager's animations advance afterwards. Positions go from
 * projected meters to pixels at the current zoom, then are placed relative to the pan point at the
 * canvas center.
 */
package com.velterio.skynav.ui.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.Log;

import com.velterio.skynav.Application;
import com.velterio.skynav.R;
import com.velterio.skynav.entities.PointD;
import com.velterio.skynav.entities.RectD;
import com.velterio.skynav.tiles.TileUtility;
import com.velterio.skynav.xm.XMManager;

import java.util.List;

public class XMRenderer {

    private static Bitmap lightningBitmap = BitmapFactory.decodeResource(Application.getInstance().getResources(), R.drawable.lightning_2);
    private Paint strikePaint = new Paint();

    public XMRenderer() {
        strikePaint.setColor(Color.RED);
        strikePaint.setStrokeWidth(2);
        strikePaint.setStyle(Paint.Style.STROKE);
        strikePaint.setAntiAlias(true);
    }

    /**
     * Places pixel (centerX, centerY) relative to the pan pixel at the canvas middle, with y
     * flipped so larger pixel y lands higher. For example, an 800x600 canvas, pan pixel (1000,
     * 2000) and point (1100, 1950) give (500, 350).
     */
    private Point toScreenPoint(Canvas canvas, int centerX, int centerY, double panX, double panY, int zoom) {

        int mapWidth = canvas.getWidth();
        int mapHeight = canvas.getHeight();

        Point p = TileUtility.metersToPixels(panX, panY, zoom);
        Point screenPoint = new Point(mapWidth / 2 - (p.x - centerX), mapHeight / 2 + (p.y - centerY));

        return screenPoint;
    }

    private void drawLightningStrikes(Canvas canvas, double panX, double panY, int zoom) {
        List<PointD> strikes = XMManager.getInstance().getLightningStrikes();
        try {
            for (PointD strike : strikes) {
                Point p = TileUtility.metersToPixels(strike.x, strike.y, zoom);
                Point screenPoint = toScreenPoint(canvas, p.x, p.y, panX, panY, zoom);
                canvas.drawBitmap(lightningBitmap, screenPoint.x - lightningBitmap.getWidth() / 2f, screenPoint.y - lightningBitmap.getHeight() / 2f, null);
            }
        }
        catch (Exception e) { Log.e("SkyNav", e.toString()); }
    }

    private void drawWeatherTiles(Canvas canvas, double panX, double panY, int zoom, XMManager.XMProductType productType) {
        int mapWidth = canvas.getWidth();
        int mapHeight = canvas.getHeight();

        // Get ground reference
        Point gr = TileUtility.metersToPixels(panX, panY, zoom);
        // The extra tile covers partly visible tiles at both edges; an 800-pixel width gives
        // ceil(3.125) + 1 = 5 columns.
        int tilesWide = (int) Math.ceil(mapWidth / 256f) + 1;
        int tilesHigh = (int) Math.ceil(mapHeight / 256f) + 1;

        // Upper-left corner reference
        gr.x -= mapWidth / 2;
        // Subtracting half the canvas size moves the reference from the center to the corner with
        // the smallest pixel x and y, and tiles are counted from there.
        gr.y -= mapHeight / 2;
        Point tileNum = TileUtility.pixelsToTile(gr.x, gr.y, 256);
        for (int x = 0; x < tilesWide; x++) {
            for (int y = 0; y < tilesHigh; y++) {
                Point tile = TileUtility.tileToPixels(tileNum.x + x, tileNum.y + y, 256);
                Bitmap tileBitmap = XMManager.getInstance().getTile(tileNum.x + x, tileNum.y + y, zoom, productType);
                // The tile edge at tile.y + 256 is converted because, with y flipped, that edge is
                // the one drawBitmap places at the top.
                Point screenPoint = toScreenPoint(canvas, tile.x, tile.y + 256, panX, panY, zoom);

                if (tileBitmap != null && !tileBitmap.isRecycled()) {
                    canvas.drawBitmap(tileBitmap, screenPoint.x, screenPoint.y, null);
                }
            }
        }
    }

    public void render(Canvas canvas, RectD boundary, int zoom, double panX, double panY) {

        List<XMManager.XMProductType> selectedLayers = XMManager.getInstance().getSelectedTileLayers();

        for (XMManager.XMProductType layer : selectedLayers) {
            // Winds aloft and lightning always enter this branch, and so does every layer while
            // XMManager is playing, except precipitation type and the two coverage layers.
            // Non-lightning layers switch to the constant named with "_ANIMATED" appended, and
            // valueOf throws IllegalArgumentException if no such constant exists.
            if (layer == XMManager.XMProductType.WINDS_ALOFT || layer == XMManager.XMProductType.LIGHTNING || (XMManager.getInstance().isPlaying() && layer != XMManager.XMProductType.PRECIP_TYPE && layer != XMManager.XMProductType.CANADA_COVERAGE && layer != XMManager.XMProductType.USA_COVERAGE)) {
                if (layer == XMManager.XMProductType.LIGHTNING) {
                    drawLightningStrikes(canvas, panX, panY, zoom);
                    continue;
                }
                // Change product type to animated version
                layer = XMManager.XMProductType.valueOf(layer.name() + "_ANIMATED");
            }
            drawWeatherTiles(canvas, panX, panY, zoom, layer);
        }

        // Update animations
        XMManager.getInstance().updateAnimations();
    }
}
