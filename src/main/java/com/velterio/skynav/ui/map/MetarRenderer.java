/*
 * Draws a station marker for each METAR on the map canvas. Longitude and latitude go through
 * Mercator meters to tile pixels, and the camera position is then placed at the center of the
 * canvas. Each marker is a 20-pixel square split along its diagonal. The upper-left triangle (and
 * the circle beneath it) is colored by ceiling band, and the lower-right triangle by visibility
 * band, both outlined in black. With the compass option, each marker is rotated about its own
 * center.
 */
package com.velterio.skynav.ui.map;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.velterio.skynav.MercatorProjection;
import com.velterio.skynav.entities.Coordinate;
import com.velterio.skynav.entities.Metar;
import com.velterio.skynav.tiles.TileUtility;

import java.util.List;

public class MetarRenderer {

    /**
     * Both paints are reused for every marker. The fill color is changed before each shape is
     * filled.
     */
    private Paint fillPaint;
    private Paint strokePaint;

    public MetarRenderer()
    {
        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);

        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.BLACK);
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeWidth(1.0f);
    }

    /**
     * The camera's pixel position is mapped to the canvas center. A larger pixel x is drawn
     * further right, and a larger pixel y is drawn higher up. Example: on an 800x600 canvas with
     * the camera at pixel (1000, 2000), a station at (1010, 2005) lands at (410, 295).
     */
    private Point toScreenPoint(Canvas c, int x, int y, double cameraX, double cameraY, int mapZoomLevel)
    {
        int screenWidth = c.getWidth();
        int screenHeight = c.getHeight();

        Point point = TileUtility.metersToPixels(cameraX, cameraY, mapZoomLevel);

        int screenX = screenWidth / 2 - (point.x - x);
        int screenY = screenHeight / 2 + (point.y - y);

        Point screenPoint = new Point(screenX, screenY);
        return screenPoint;
    }

    public void drawMetars(Canvas c, float direction, boolean useCompass, double cameraX,
                           double cameraY, int mapZoomLevel, List<Metar> metars)
    {
        if (metars == null) {
            return;
        }

        // A METAR is drawn only when it has both a ceiling and a visibility. Coordinates that are
        // null or exactly (0, 0) are also skipped.
        for (Metar metar : metars) {

            if (metar.ceiling == null || metar.visibility == null) {

                continue;
            }

            Coordinate coords = metar.coords;
            if (coords != null && (coords.x != 0.0d || coords.y != 0.0d)) {

                // coords.x holds the longitude and coords.y the latitude.
                double x = MercatorProjection.lonToX(metar.coords.x);
                double y = MercatorProjection.latToY(metar.coords.y);

                Point underlyingPoint = TileUtility.metersToPixels(x, y, mapZoomLevel);
                Point newPoint = toScreenPoint(c, underlyingPoint.x, underlyingPoint.y, cameraX, cameraY, mapZoomLevel);

                if (useCompass) {
                    // save and restore bracket the rotation, so each marker turns about its own
                    // center without affecting the next.
                    c.save();
                    c.rotate(direction, newPoint.x, newPoint.y);
                }

                // Ceiling

                if (metar.ceiling >= 10000) {
                    // The ceiling bands are lower bounds checked from the highest down. For
                    // example, a ceiling of 2500 fails 3000 and passes 1000, so it is yellow.
                    fillPaint.setColor(Color.BLUE);
                } else if (metar.ceiling >= 5000) {
                    fillPaint.setColor(Color.WHITE);
                } else if (metar.ceiling >= 3000) {
                    fillPaint.setColor(Color.GREEN);
                } else if (metar.ceiling >= 1000) {
                    fillPaint.setColor(Color.YELLOW);
                } else if (metar.ceiling >= 500) {
                    fillPaint.setColor(Color.RED);
                } else {
                    fillPaint.setColor(Color.MAGENTA);
                }

                // The circle's radius of 10 matches the half-width of the square drawn by the two
                // triangles below.
                c.drawCircle(newPoint.x, newPoint.y, 10, fillPaint);

                Path path = new Path();
                path.setFillType(Path.FillType.WINDING);
                // The upper-left triangle uses the top-left, top-right and bottom-left corners of
                // the square.
                path.moveTo(newPoint.x - 10, newPoint.y - 10);
                path.lineTo(newPoint.x + 10, newPoint.y - 10);
                path.lineTo(newPoint.x - 10, newPoint.y + 10);
                path.close();
                c.drawPath(path, fillPaint);
                c.drawPath(path, strokePaint);

                // Visibility

                if (metar.visibility >= 15) {
                    // Visibility uses the same color order with its own bounds. For example, a
                    // visibility of 4 passes 3 and is yellow, and anything under 1 is magenta.
                    fillPaint.setColor(Color.BLUE);
                } else if (metar.visibility >= 7) {
                    fillPaint.setColor(Color.WHITE);
                } else if (metar.visibility >= 5) {
                    fillPaint.setColor(Color.GREEN);
                } else if (metar.visibility >= 3) {
                    fillPaint.setColor(Color.YELLOW);
                } else if (metar.visibility >= 1) {
                    fillPaint.setColor(Color.RED);
                } else {
                    fillPaint.setColor(Color.MAGENTA);
                }

                // The same Path object is emptied and reused for the lower-right triangle.
                path.reset();
                path.setFillType(Path.FillType.WINDING);
                path.moveTo(newPoint.x + 10, newPoint.y - 10);
                path.lineTo(newPoint.x + 10, newPoint.y + 10);
                path.lineTo(newPoint.x - 10, newPoint.y + 10);
                path.close();
                c.drawPath(path, fillPaint);
                c.drawPath(path, strokePaint);

                if (useCompass) {
                    c.restore();
                }
            }
        }
    }
}
