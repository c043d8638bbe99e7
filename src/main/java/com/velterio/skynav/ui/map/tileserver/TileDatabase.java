/*
 * Wraps one read-only SQLite tile file and serves its 256-pixel bitmaps by zoom, column and row.
 * initializeBounds must run first, because it fills the per-zoom tile ranges that containsTile,
 * containsBounds, getMercatorBounds and the zoom getters read. getTile and getMarginTile query the
 * plain or collar column; above the deepest stored zoom they fall back to a parent tile and
 * enlarge the matching part. Each query opens and closes the file.
 */
package com.velterio.skynav.ui.map.tileserver;

import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import com.velterio.skynav.entities.RectD;
import com.velterio.skynav.tiles.TileUtility;

public class TileDatabase {
	public String path, layerName, title;
	public int fileId, productTypeId;
	
	private Paint paint;
	/**
	 * Stays -1 until initializeBounds finds bounds at some zoom above 0.
	 */
	private int maximumUnscaledZoom = -1;
	
	/**
	 * One entry for each zoom from 0 to 16, null where the file stores no tiles at that zoom.
	 */
	private ZoomBounds[] zoomBounds = new ZoomBounds[17];
	
	public TileDatabase()
	{
		super();
		paint = new Paint();
		paint.setFilterBitmap(true);
	}
	
	public int getMaximumUnscaledZoom()
    {
    	return maximumUnscaledZoom;
    }
    
    public int getMaximumZoom()
    {
    	return 16;
    }
    
    public int getMinimumZoom()
    {
    	int min = 0;
    	for(int i = 0; i < zoomBounds.length; i++)
    	{
    		if(zoomBounds[i] != null)
    		{
    			min = i;
    			break;
    		}
    	}
    	return min;
    }
    
    synchronized private SQLiteDatabase openDatabase()
    {
    	return SQLiteDatabase.openDatabase(this.path, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);
    }
    
    synchronized public void initializeBounds()
    {
        SQLiteDatabase d = null;
        SQLiteCursor c = null;
        try {
            d = this.openDatabase();
            // Only rows with collared = 0 are read; a zoom outside 0 to 16 is skipped, and a
            // repeated zoom keeps its last row.
            c = (SQLiteCursor)d.rawQuery("SELECT zoom, minX, maxX, minY, maxY FROM bounds WHERE collared = 0", null);
            while(c.moveToNext())
            {
                int zoom = (int)c.getLong(c.getColumnIndex("zoom"));
                if(zoom >= 0 && zoom < zoomBounds.length) {
                	zoomBounds[zoom] = new ZoomBounds();
                	zoomBounds[zoom].minX = (int)c.getLong(c.getColumnIndex("minX"));
                	zoomBounds[zoom].maxX = (int)c.getLong(c.getColumnIndex("maxX"));
                	zoomBounds[zoom].minY = (int)c.getLong(c.getColumnIndex("minY"));
                	zoomBounds[zoom].maxY = (int)c.getLong(c.getColumnIndex("maxY"));
                }
            }
            // The loop stops at index 1, so bounds held only at zoom 0 leave the value at -1.
            for(int i = zoomBounds.length-1; i > 0; i--) {
            	if(zoomBounds[i] != null) {
            		maximumUnscaledZoom = i;
            		break;
            	}
            }
        }
        catch(Exception e)
        {
            // A failing open or query is printed and swallowed, keeping whatever bounds were read
            // before the failure.
            e.printStackTrace();
        }
        finally
        {
            if(c != null && !c.isClosed())
            {
                c.close();
            }
            if(d != null && d.isOpen())
            {
                d.close();
            }
        }
    }
    
    // walks up to parent tiles (down to zoom 11) and scales the first one found
    private Bitmap loadTileWithFallback(int zoom, int x, int y, boolean collar)
	{
		boolean loaded = false;
		Bitmap tile = null;

		Point p;
		int rootZoom = zoom;
		int currentZoom = zoom;
		int rootX = x;
		int currentX = x;
		int rootY = y;
		int currentY = y;
		while(!loaded && currentZoom >= 11)
		{
			tile = queryTile(currentZoom, currentX, currentY, collar);
			if(tile != null) {
				loaded = true;
			}
			else {
				if(tile != null && !tile.isRecycled()) {
					tile.recycle();
				}
				currentZoom--;
				// The parent is always derived from the original tile, so it is the ancestor
				// covering that tile at currentZoom; for a zoom-14 tile with nothing stored, zooms
				// 13, 12 and 11 are tried and then null is returned.
				p = TileUtility.tileParent(rootZoom, currentZoom, rootX, rootY);
				currentX = p.x;
				currentY = p.y;
			}
		}
		
		if(loaded && rootZoom != currentZoom)
		{
			Bitmap temp = scaleParentTile(tile, rootZoom, rootX, rootY, currentZoom);
			tile.recycle();
			tile = temp;
		}
		return tile;
	}
	
	private Bitmap scaleParentTile(Bitmap parent, int originalZoom, int originalX, int originalY, int parentZoom)
	{
		Rect srcRect = new Rect();
		Rect dstRect = new Rect();
		// Crops the part of the parent that covers the original tile and stretches it to 256
		// pixels. With zoomDiff 2, size is 64 and tilesPer 4; x 4097 gives left 64, and at zoom 13
		// row 5 flips to 8186, giving top 128, because bitmap rows run downward while the row
		// number counts from the bottom.
		int zoomDiff = Math.abs(originalZoom - parentZoom);
		int size = 256 >> zoomDiff;
		int tilesPer = 1 << zoomDiff;
		int left = (originalX % tilesPer) * size;
		int top = (((1 << originalZoom) - originalY - 1) % tilesPer) * size;
		srcRect.set(left, top, left+size, top+size);
		dstRect.set(0, 0, 256, 256);
		Bitmap tile = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(tile);
		c.drawBitmap(parent, srcRect, dstRect, paint);
		return tile;
	}
	
    synchronized private Bitmap queryTile(int zoom, int x, int y, boolean collar)
    {
    	SQLiteDatabase d = null;
        SQLiteCursor c = null;
        Bitmap tile = null;
        byte[] data = null;
        try {
            d = this.openDatabase();
            // The collar flag picks tile_collar_data instead of tile_data; zoom, column and row
            // are bound as string arguments.
            String query = collar ? "SELECT tile_collar_data FROM tiles WHERE zoom_level = ? AND tile_column = ? AND tile_row = ?" : "SELECT tile_data FROM tiles WHERE zoom_level = ? AND tile_column = ? AND tile_row = ?";
            c = (SQLiteCursor)d.rawQuery(query, new String[]{""+zoom, ""+x, ""+y});
            if(c.moveToNext()) {
            	data = c.getBlob(0);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if(c != null && !c.isClosed())
            {
                c.close();
            }
            if(d != null && d.isOpen())
            {
                d.close();
            }
        }
        
        // Decoding happens after the file is closed; a missing row gives null, and BitmapFactory
        // also returns null for bytes it cannot decode.
        if(data != null)
        {
        	tile = BitmapFactory.decodeByteArray(data, 0, data.length);
        }
        
        return tile;
    }
    
    public boolean containsTile(int zoom, int x, int y)
    {
        // Zooms outside 0 to 16, or with no stored bounds, report false; ZoomBounds tests are
        // inclusive on all sides.
        if(zoom >= 0 && zoom <= 16 && zoomBounds[zoom] != null)
        {
        	return zoomBounds[zoom].contains(x, y);
        }
        return false;
    }
    
    public boolean containsBounds(int zoom, int x, int y)
    {
    	RectD bounds = TileUtility.tileBounds(x, y, zoom);
        Rect intBounds = bounds.asRect();
        // asRect keeps north on top; sorted, it has the south-on-top order of getMercatorBounds.
        intBounds.sort();
        Rect mercatorBounds = this.getMercatorBounds();
        if(mercatorBounds == null)
        {
        	return false;
        }
        return mercatorBounds.contains(intBounds) || Rect.intersects(mercatorBounds, intBounds);
    }
    
    public Rect getMercatorBounds()
    {
    	// Takes the last zoom of the first unbroken run of stored zooms: with bounds at 5 to 12
    	// and then 14, zoom 12 is used.
    	int zoom = 0;
    	ZoomBounds bounds = null;
    	for(int i = 0; i < zoomBounds.length; i++)
    	{
    		if(bounds == null || zoomBounds[i] != null)
    		{
    			bounds = zoomBounds[i];
    			zoom = i;
    		}
    		else
    		{
    			break;
    		}
    	}
    	
    	if(bounds == null)
    	{
    		return null;
    	}
    	
        RectD minBounds = TileUtility.tileBounds(bounds.minX, bounds.minY, zoom);
        RectD maxBounds = TileUtility.tileBounds(bounds.maxX, bounds.maxY, zoom);
        Rect intBounds = new Rect();
        intBounds.left = (int)minBounds.left;
        intBounds.right = (int)maxBounds.right;
        // Outer edges, top = south and bottom = north as in the other charts' bounds: the south
        // edge of the lowest row (TMS) and the north edge of the highest.
        intBounds.top = (int)minBounds.bottom;
        intBounds.bottom = (int)maxBounds.top;
        return intBounds;
    }
    
    
    synchronized public Bitmap getTile(int zoom, int x, int y)
    {
    	// At a zoom the file stores unscaled, a tile outside its range returns null without
    	// opening the file.
    	if(zoom <= this.maximumUnscaledZoom && !containsTile(zoom, x, y))
    	{
    		return null;
    	}
    	boolean loaded = false;
    	Bitmap tile = queryTile(zoom, x, y, false);
    	loaded = tile != null;
    	// Above that zoom, a missing tile falls back to an enlarged parent, so coverage continues
    	// past the file's deepest level.
    	if(!loaded && zoom > this.maximumUnscaledZoom)
		{
    		tile = loadTileWithFallback(zoom, x, y, false);
		}
        return tile;
    }
    
    synchronized public Bitmap getMarginTile(int zoom, int x, int y)
    {
    	// Unlike getTile, this queries the collar column without a bounds precheck.
    	boolean loaded = false;
    	Bitmap tile = queryTile(zoom, x, y, true);
    	loaded = tile != null;
    	if(!loaded && zoom > this.maximumUnscaledZoom)
		{
    		tile = loadTileWithFallback(zoom, x, y, true);
		}
        return tile;
    }
    
    static class ZoomBounds {
    	public int minX, minY, maxX, maxY;
    	
    	public boolean contains(int x, int y) {
    		return minX <= x && maxX >= x && minY <= y && maxY >= y;
    	}
    }
}
