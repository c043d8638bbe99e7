/*
 * Renders tile masks of water areas from every spatial database in the synvis folder of external
 * storage; the static initializer opens those databases once. renderTile creates the bitmap. For
 * each database, drawWaterAreas loads the water polygons whose bounding boxes meet the tile
 * bounds, projects their rings to pixels and fills them in red. A query or parse failure only
 * leaves that database's water undrawn for the tile.
 */
package com.velterio.skynav.ui.synvis.terrain;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.Log;

import com.velterio.skynav.Application;
import com.velterio.skynav.DatabaseFileFilter;
import com.velterio.skynav.entities.RectD;
import com.velterio.skynav.spatialite.SpatialCursor;
import com.velterio.skynav.spatialite.SpatialDatabase;
import com.velterio.skynav.tiles.TileUtility;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKBReader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BaseMap {
    private static final Paint fillPaint;
    private static SpatialDatabase[] databases;

    static {
        // listFiles returns null when the folder is missing or unreadable; databases then stays
        // null and renderTile returns null for every tile.
        File[] files = new File(Application.getInstance().externalDir + "/synvis/").listFiles(new DatabaseFileFilter());
        if(files != null) {
            databases = new SpatialDatabase[files.length];
            for(int i = 0; i < files.length; i++) {
                databases[i] = SpatialDatabase.openEncryptedDatabase(files[i].getPath());
            }
        }

        // This paint is shared by every fill, and with anti-aliasing off, polygon edges are hard
        // rather than blended.
        fillPaint = new Paint();
        fillPaint.setColor(Color.RED);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(false);
    }

    /**
     * Returns null for a null database or when the query throws, after logging the exception;
     * callers treat null as no rows.
     */
    private static SpatialCursor queryDatabase(final String sql, final SpatialDatabase db) {
        SpatialCursor cursor = null;
        if ((db == null) || (db == null)) return null;
        try {
            cursor = db.query(sql);
        } catch (Exception e) {
            Log.e("SkyNav", e.toString());
        }
        return cursor;
    }

    /**
     * Builds a WHERE fragment that filters rows through the table's idx_<table>_geometry spatial
     * index, keeping rows whose stored bounding box intersects the bounds. Locale.US keeps the
     * decimal separator a dot, which the SQL number syntax needs.
     */
    private static String intersectClause(final RectD bounds, final String table) {
        return String.format(
                Locale.US,
                "ROWID IN " +
                        "(SELECT pkid FROM idx_%s_geometry WHERE " +
                        "MBRIntersects(BuildMBR(%f, %f, %f, %f), BuildMBR(xmin, ymin, xmax, ymax)))",
                table,
                bounds.left,
                bounds.top,
                bounds.right,
                bounds.bottom
        );
    }

    /**
     * Reads each intersecting water_areas row as well-known binary and parses it with JTS. Every
     * geometry must be a MultiPolygon or the cast throws. An empty list comes back when the query
     * gives no cursor.
     */
    private static List<MultiPolygon> loadWaterAreas(SpatialDatabase db, RectD bounds, int level)
            throws ParseException
    {
        SpatialCursor cursor = queryDatabase(
                "SELECT AsBinary(Geometry) FROM water_areas WHERE " +
                        intersectClause(bounds, "water_areas"),
                db
        );

        List<MultiPolygon> polygons = new ArrayList<MultiPolygon>();
        if(cursor != null) {
            WKBReader reader = new WKBReader();
            while (cursor.moveToNext()) {
                MultiPolygon polygon = (MultiPolygon) reader.read(cursor.getBlob(0));
                polygons.add(polygon);
            }
            cursor.close();
        }

        return polygons;
    }

    private static void drawWaterAreas(Canvas canvas, SpatialDatabase db, int x, int y, int level) {
        // Pixel coordinates from metersToTilePixelsF are multiplied by tileSize / 128, that is
        // 1024 / 128 = 8, so tile pixel (16, 4) is drawn at (128, 32).
        final int tileSize = 1024;

        List<MultiPolygon> polygons = null;
        try {
            polygons = loadWaterAreas(db, TileUtility.tileBounds(x, y, level), level);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(polygons == null) return;

        for (MultiPolygon polygon : polygons) {
            for (int j = 0; j < polygon.getNumGeometries(); j++) {
                // Each polygon gets its own Path, with the exterior ring and every interior ring
                // as closed subpaths. Under the WINDING rule, an interior ring leaves a hole only
                // where it runs opposite to the exterior ring.
                Path path = new Path();
                path.setFillType(Path.FillType.WINDING);

                Polygon p =(Polygon) polygon.getGeometryN(j);
                Coordinate[] coords = p.getExteriorRing().getCoordinates();
                PointF point = TileUtility.metersToTilePixelsF(coords[0].x, coords[0].y, x, y, level);
                point.x = point.x * (tileSize / 128.0f);
                point.y = point.y * (tileSize / 128.0f);
                path.moveTo(point.x, point.y);
                // Index 0 repeats the moveTo point, and a JTS ring's last coordinate equals its
                // first, so each subpath returns to its start before close.
                for (int i = 0; i < coords.length; i++) {
                    point = TileUtility.metersToTilePixelsF(coords[i].x, coords[i].y, x, y, level);
                    point.x = point.x * (tileSize / 128.0f);
                    point.y = point.y * (tileSize / 128.0f);
                    path.lineTo(point.x, point.y);
                }
                path.close();

                for(int k = 0; k < p.getNumInteriorRing(); k++) {
                    coords = p.getInteriorRingN(k).getCoordinates();
                    point = TileUtility.metersToTilePixelsF(coords[0].x, coords[0].y, x, y, level);
                    point.x = point.x * (tileSize / 128.0f);
                    point.y = point.y * (tileSize / 128.0f);
                    path.moveTo(point.x, point.y);
                    for (int i = 0; i < coords.length; i++) {
                        point = TileUtility.metersToTilePixelsF(coords[i].x, coords[i].y, x, y, level);
                        point.x = point.x * (tileSize / 128.0f);
                        point.y = point.y * (tileSize / 128.0f);
                        path.lineTo(point.x, point.y);
                    }
                    path.close();
                }

                canvas.drawPath(path, fillPaint);
            }
        }
    }

    /**
     * Returns null when no database was opened. Otherwise it returns a 2048 by 2048 RGB_565 bitmap
     * with no alpha channel, where water from each database is drawn in turn and later databases
     * paint over earlier ones.
     */
    public static Bitmap renderTile(int x, int y, int level) {
        if((databases == null) || (databases.length == 0)) return null;

        Bitmap bitmap = Bitmap.createBitmap(2048, 2048, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);

        for (SpatialDatabase db : databases) {
            drawWaterAreas(canvas, db, x, y, level);
        }

        return bitmap;
    }
}
