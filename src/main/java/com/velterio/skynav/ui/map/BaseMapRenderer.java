/*
 * Paints a simple vector base map onto a Canvas for a rectangle given in projected meters, one
 * layer at a time: a water-colored background, administrative area fills, metro areas,
 * international and state borders, lakes and rivers. Each layer is fetched from BaseMapData for
 * the same bounds. Its points are converted with TileUtility.metersToPixels and placed relative to
 * the rectangle's lower-left corner. One Paint is shared by all layers and changed between them,
 * so the order of steps in render decides both the colors and which layer covers which. Zoom
 * thresholds turn detail layers on and make border lines wider.
 */
package com.velterio.skynav.ui.map;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.Log;

import com.velterio.skynav.data.BaseMapData;
import com.velterio.skynav.entities.PointD;
import com.velterio.skynav.entities.RectD;
import com.velterio.skynav.tiles.TileUtility;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Polygon;

import java.util.List;

public class BaseMapRenderer {
    /**
     * Source of all geometry; it is created once and queried on every render.
     */
    private BaseMapData mapData;
    /**
     * Reused for every layer. render restores these constructor settings at its start because the
     * previous frame's later layers leave it with a different style, color and width.
     */
    private Paint paint;

    public BaseMapRenderer() {
        mapData = new BaseMapData();
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setColor(0xFFF5E9C1);
        paint.setStrokeWidth(2);
        paint.setAntiAlias(true);
    }

    /**
     * topLeft.x is used as the left edge and bottomRight.y as the lower edge, in meters. Any
     * exception in a layer, such as an empty coordinate array or a member that is not a Polygon,
     * is logged and ends the whole frame. Later layers are then not drawn, while layers already
     * painted stay on the canvas.
     */
    public void render(Canvas canvas, PointD topLeft, PointD bottomRight, int zoomLevel) {
        RectD bounds = new RectD(topLeft.x, topLeft.y, bottomRight.x, bottomRight.y);

        // Pixel position of the lower-left corner. Every point is drawn at x = pixel.x - origin.x
        // and y = height - (pixel.y - origin.y), which flips y so that larger pixel y is higher on
        // screen; for example, on a canvas 800 tall, a point 100 pixels above origin lands at row
        // 700.
        Point origin = TileUtility.metersToPixels(topLeft.x, bottomRight.y, zoomLevel);

        // The background has the same color as lakes, so any area without a land polygon reads as
        // water.
        canvas.drawColor(0xFF80AEFF);

        try {
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setColor(0xFFF5E9C1);
            paint.setStrokeWidth(2);
            paint.setAntiAlias(true);

            // A null list skips this layer without error.
            List<MultiPolygon> areas = mapData.getAdministrativeAreas(bounds);
            if (areas != null) {
                for (MultiPolygon mp : areas) {
                    for (int i = 0; i < mp.getNumGeometries(); i++) {
                        Path path = new Path();
                        // The exterior and interior rings go into one Path as separate closed
                        // subpaths, so whether a hole stays unfilled depends on the WINDING rule
                        // and on the direction of each ring.
                        path.setFillType(Path.FillType.WINDING);
                        Polygon g = (Polygon)mp.getGeometryN(i);
                        Coordinate[] points = g.getExteriorRing().getCoordinates();
                        // moveTo starts the subpath at the first vertex; an empty ring throws here
                        // and ends the frame through the outer catch.
                        Point pixel = TileUtility.metersToPixels(points[0].x, points[0].y, zoomLevel);
                        path.moveTo(pixel.x - origin.x, canvas.getHeight() - (pixel.y - origin.y));
                        for (int k = 0; k < points.length; k++) {
                            pixel = TileUtility.metersToPixels(points[k].x, points[k].y, zoomLevel);
                            path.lineTo(pixel.x - origin.x, canvas.getHeight() - (pixel.y - origin.y));
                        }
                        path.close();
                        for (int k = 0; k < g.getNumInteriorRing(); k++) {
                            points = g.getInteriorRingN(k).getCoordinates();
                            pixel = TileUtility.metersToPixels(points[0].x, points[0].y, zoomLevel);
                            path.moveTo(pixel.x - origin.x, canvas.getHeight() - (pixel.y - origin.y));
                            for (int j = 0; j < points.length; j++) {
                                pixel = TileUtility.metersToPixels(points[j].x, points[j].y, zoomLevel);
                                path.lineTo(pixel.x - origin.x, canvas.getHeight() - (pixel.y - origin.y));
                            }
                            path.close();
                        }
                        // One drawPath per polygon. In FILL_AND_STROKE the 2-pixel stroke in the
                        // fill color widens each shape by about a pixel on every side.
                        canvas.drawPath(path, paint);
                    }
                }
            }

            // Metro areas appear only above zoom 8. They reuse the area style and change only the
            // color, so they paint over the administrative fills drawn before them.
            if (zoomLevel > 8) {
                paint.setColor(0xFFFFFD8A);
                List<MultiPolygon> metro = mapData.getMetroAreas(bounds);
                if (metro != null) {
                    for (MultiPolygon mp : metro) {
                        for (int i = 0; i < mp.getNumGeometries(); i++) {
                            Path path = new Path();
                            path.setFillType(Path.FillType.WINDING);
                            Polygon g = (Polygon)mp.getGeometryN(i);
                            Coordinate[] points = g.getExteriorRing().getCoordinates();
                            Point pixel = TileUtility.metersToPixels(points[0].x, points[0].y, zoomLevel);
                            path.moveTo(pixel.x - origin.x, canvas.getHeight() - (pixel.y - origin.y));
                            for (int k = 0; k < points.length; k++) {
                                pixel = TileUtility.metersToPixels(points[k].x, points[k].y, zoomLevel);
                                path.lineTo(pixel.x - origin.x, canvas.getHeight() - (pixel.y - origin.y));
                            }
                            path.close();
                            for (int k = 0; k < g.getNumInteriorRing(); k++) {
                                points = g.getInteriorRingN(k).getCoordinates();
                                pixel = TileUtility.metersToPixels(points[0].x, points[0].y, zoomLevel);
                                path.moveTo(pixel.x - origin.x, canvas.getHeight() - (pixel.y - origin.y));
                                for (int j = 0; j < points.length; j++) {
                                    pixel = TileUtility.metersToPixels(points[j].x, points[j].y, zoomLevel);
                                    path.lineTo(pixel.x - origin.x, canvas.getHeight() - (pixel.y - origin.y));
                                }
                                path.close();
                            }
                            canvas.drawPath(path, paint);
                        }
                    }
                }
            }

            // Borders switch to black outlines only; international lines are 4 pixels wide above
            // zoom 6 and 1 pixel wide otherwise.
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(0xFF000000);
            if (zoomLevel > 6) {
                paint.setStrokeWidth(4);
            } else {
                paint.setStrokeWidth(1);
            }
            List<LineString> borders = mapData.getInternationalBoundaries(bounds);
            if (borders != null) {
                for (LineString line : borders) {
                    Coordinate[] points = line.getCoordinates();
                    Path path = new Path();
                    Point p = TileUtility.metersToPixels(points[0].x, points[0].y, zoomLevel);
                    path.moveTo(p.x - origin.x, canvas.getHeight() - (p.y - origin.y));
                    // Index 0 was used by moveTo, so this loop starts at 1, and the path is left
                    // open, unlike the polygon rings.
                    for (int i = 1; i < points.length; i++) {
                        p = TileUtility.metersToPixels(points[i].x, points[i].y, zoomLevel);
                        path.lineTo(p.x - origin.x, canvas.getHeight() - (p.y - origin.y));
                    }
                    canvas.drawPath(path, paint);
                }
            }
            // State borders always use width 1 and are drawn only above zoom 6, after the
            // international ones.
            paint.setStrokeWidth(1);
            if (zoomLevel > 6) {
                List<LineString> states = mapData.getStateBoundaries(bounds);
                if (states != null) {
                    for (LineString line : states) {
                        Coordinate[] points = line.getCoordinates();
                        Path path = new Path();
                        Point p = TileUtility.metersToPixels(points[0].x, points[0].y, zoomLevel);
                        path.moveTo(p.x - origin.x, canvas.getHeight() - (p.y - origin.y));
                        for (int i = 1; i < points.length; i++) {
                            p = TileUtility.metersToPixels(points[i].x, points[i].y, zoomLevel);
                            path.lineTo(p.x - origin.x, canvas.getHeight() - (p.y - origin.y));
                        }
                        canvas.drawPath(path, paint);
                    }
                }
            }

            // Lakes are filled without a stroke in the background color and drawn after the
            // borders, so they cover any border segment that crosses them.
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFF80AEFF);
            // Unlike the earlier layers, lakes and rivers also pass the zoom level to the data
            // source.
            List<MultiPolygon> lakes = mapData.getLakes(bounds, zoomLevel);
            if (lakes != null) {
                for (MultiPolygon mp : lakes) {
                    for (int i = 0; i < mp.getNumGeometries(); i++) {
                        Path path = new Path();
                        path.setFillType(Path.FillType.WINDING);
                        Polygon g = (Polygon)mp.getGeometryN(i);
                        Coordinate[] points = g.getExteriorRing().getCoordinates();
                        Point pixel = TileUtility.metersToPixels(points[0].x, points[0].y, zoomLevel);
                        path.moveTo(pixel.x - origin.x, canvas.getHeight() - (pixel.y - origin.y));
                        for (int k = 0; k < points.length; k++) {
                            pixel = TileUtility.metersToPixels(points[k].x, points[k].y, zoomLevel);
                            path.lineTo(pixel.x - origin.x, canvas.getHeight() - (pixel.y - origin.y));
                        }
                        path.close();
                        for (int k = 0; k < g.getNumInteriorRing(); k++) {
                            points = g.getInteriorRingN(k).getCoordinates();
                            pixel = TileUtility.metersToPixels(points[0].x, points[0].y, zoomLevel);
                            path.moveTo(pixel.x - origin.x, canvas.getHeight() - (pixel.y - origin.y));
                            for (int j = 0; j < points.length; j++) {
                                pixel = TileUtility.metersToPixels(points[j].x, points[j].y, zoomLevel);
                                path.lineTo(pixel.x - origin.x, canvas.getHeight() - (pixel.y - origin.y));
                            }
                            path.close();
                        }
                        canvas.drawPath(path, paint);
                    }
                }
            }
            // Rivers, shown above zoom 7, keep the lake color set above and change only to a
            // 3-pixel stroke.
            if (zoomLevel > 7) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(3);
                List<LineString> rivers = mapData.getRivers(bounds, zoomLevel);
                if (rivers != null) {
                    for (LineString line : rivers) {
                        Coordinate[] points = line.getCoordinates();
                        Path path = new Path();
                        Point p = TileUtility.metersToPixels(points[0].x, points[0].y, zoomLevel);
                        path.moveTo(p.x - origin.x, canvas.getHeight() - (p.y - origin.y));
                        for (int i = 1; i < points.length; i++) {
                            p = TileUtility.metersToPixels(points[i].x, points[i].y, zoomLevel);
                            path.lineTo(p.x - origin.x, canvas.getHeight() - (p.y - origin.y));
                        }
                        canvas.drawPath(path, paint);
                    }
                }
            }
        } catch(Exception ex) {
            // Errors are only logged; the canvas keeps whatever layers were finished before the
            // failure.
            Log.e("SkyNav", ex.toString());
        }
    }
}
