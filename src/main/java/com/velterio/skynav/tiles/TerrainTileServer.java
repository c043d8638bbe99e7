/*
 * Serves 256 x 256 terrain tiles and terrain warning overlays, and samples elevation, largely
 * through native methods. getTile answers from an in-memory LRU cache and, on a miss, queues a
 * TileRenderTask on a four-thread pool. That task loads a PNG from the on-disk tile cache or
 * renders hillshade plus lakes, rivers and boundaries, saves the result and stores it in the
 * cache, so callers must poll again to get it. getWarningBitmap renders on the calling thread into
 * pooled bitmaps, which live in a second cache whose evictions hand bitmaps back to the pool. The
 * static block loads the native library and calls nativeInit when the class is first initialized.
 */
package com.velterio.skynav.tiles;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.Log;

import com.velterio.skynav.Application;
import com.velterio.skynav.GenericPool;
import com.velterio.skynav.Utility;
import com.velterio.skynav.data.BaseMapData;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.io.ParseException;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TerrainTileServer
{
	/**
	 * Source of the lake, river and boundary geometry that drawFeatures paints over each rendered
	 * tile.
	 */
	private BaseMapData baseMapData;
	
	/**
	 * Keyed by tile x, y and zoom. An item's bitmap may be null or recycled, and getTile treats
	 * both cases as a miss.
	 */
	private Map<CacheKey, CacheItem> tileCache;	// Terrain hillshade, etc
	/**
	 * Keys whose render task is queued or running. getTile checks this list so it does not queue a
	 * second task for the same tile.
	 */
	private List<CacheKey> pendingKeys;
	private ExecutorService executor; 
	
	/**
	 * Backing map for warningCache. Its evictions and clear pass bitmaps back to the shared pool
	 * rather than dropping them. With capacity 32, TileCache.put keeps at most 31 entries.
	 */
	private final TileCache recycleCache = new TileCache(32)
	{
		@Override
		protected void onBitmapRemoved(Bitmap bitmap)
		{
			bitmapPool.recyclePoolItem(bitmap);
		}
	};
	
	private Map<CacheKey, CacheItem> warningCache;		// Terrain warning bitmaps
	/**
	 * Static, so every server instance shares one pool of warning bitmaps.
	 */
	private static GenericPool<Bitmap> bitmapPool;
	
	static
	{
		System.loadLibrary("naviator");
		nativeInit();
		
		bitmapPool = new BitmapPool();
	}
	
	public TerrainTileServer()
	{
		baseMapData = new BaseMapData();
		
		// Use the larger cache only when the memory class is at least 40.
		int memoryClass = Utility.getMemoryClass();
		int cacheSize;
		
		// Below memory class 40, the tile cache is fixed at 49 entries.
		if(memoryClass >= 40)
		{
			cacheSize = Utility.getMinTileCacheRequired(64);
		}
		else
		{
			cacheSize = 49;
		}
		
		// A synchronized map uses its wrapper as the lock, so the synchronized(tileCache) and
		// synchronized(warningCache) blocks exclude every single call on the same map.
		tileCache = Collections.synchronizedMap(new TileCache(cacheSize));
		pendingKeys = Collections.synchronizedList(new ArrayList<CacheKey>());
		warningCache = Collections.synchronizedMap(recycleCache);
		executor = Executors.newFixedThreadPool(4);
	}
	
	/**
	 * Changes the capacity of the map behind warningCache in place. Shrinking evicts nothing at
	 * once; each later put of a new key then lowers the count by one until it drops below the new
	 * capacity.
	 */
	public void ensureWarningCapacity(int size)
	{
		recycleCache.setCapacity(size);
	}
	
	/**
	 * Tile bitmaps are recycled outright, while warning bitmaps return to the pool through
	 * TileCache.clear and onBitmapRemoved. Iterating a synchronized map's values requires holding
	 * its lock.
	 */
	public void clearCache()
	{
		synchronized(tileCache)
		{
			Iterator<CacheItem> keys = tileCache.values().iterator() ;
			
			while(keys.hasNext())
			{
				CacheItem i = keys.next();
				if( i != null && i.bitmap != null ) {
					i.bitmap.recycle();
				}
			}
			tileCache.clear();
		}
		
		synchronized(warningCache)
		{
			warningCache.clear();
		}
	
		System.gc();
	}
	
	/**
	 * Stops the worker pool from taking new tasks once the server is collected; tasks already
	 * queued still run.
	 */
	@Override
	protected void finalize() throws Throwable
	{
		executor.shutdown();
		super.finalize();
	}
	
	/**
	 * Returns the cached bitmap, or null while the tile is missing, recycled or still rendering. A
	 * miss queues a render task, so the caller must ask again later to pick up the result.
	 */
	public Bitmap getTile(int x, int y, int zoom)
	{
		CacheKey k = new CacheKey(x,y,zoom);
		CacheItem item = tileCache.get(k);
		Bitmap bitmap = (item != null) ? item.bitmap : null;
		
		if((bitmap == null || bitmap.isRecycled()) && !pendingKeys.contains(k))
		{
			pendingKeys.add(k);
			executor.execute(new TileRenderTask(x,y,zoom));
		}
		else
		{
			// Re-putting moves the entry to the newest position and runs TileCache.put's eviction.
			// While a task is still pending with no bitmap, this stores an item with a null
			// bitmap, which the finishing task's put replaces.
			tileCache.remove(k);
			tileCache.put(k, new CacheItem(bitmap));
		}

		return (bitmap != null && bitmap.isRecycled()) ? null : bitmap;
	}
	
	/**
	 * Returns a warning overlay for the tile, rendered natively for the given flags, and reuses a
	 * cached render when its flags are close enough. With checkCacheOnly it returns whatever is
	 * cached, possibly null or recycled, and renders nothing. It returns null when no bitmap could
	 * be obtained.
	 */
	public Bitmap getWarningBitmap(int x, int y, int zoom, short flags, boolean checkCacheOnly)
	{
		CacheKey k = new CacheKey(x,y,zoom);
		
		Bitmap b = null;
		CacheItem item;
		short cachedFlags;
		
		synchronized(warningCache)
		{
			item = warningCache.get(k);
			b = (item != null) ? item.bitmap : null;
			// When nothing is cached, the requested flags serve as the default for the value
			// stored later.
			cachedFlags = (item != null) ? item.flags : flags;
		}
		
		if(checkCacheOnly)
		{
			return b;
		}

		// A missing or recycled bitmap is replaced by one from the pool. It is erased because
		// pooled bitmaps can still hold an earlier render.
		if(b == null || b.isRecycled())
		{
			item = null;	// A fresh bitmap holds no render yet
			try
			{
				b = bitmapPool.obtainPoolItem();
				
				if(b != null)
				{
					b.eraseColor(0x00000000);	// Transparent
				}
			}
			catch(OutOfMemoryError e)
			{
				Log.e("SkyNav", "Out of memory creating terrain warning bitmap");
				System.gc();
			}
		}
				
		// Render again when there is no cached render or its value differs by more than 15.
		boolean need;
		
		if(b == null || b.isRecycled())
		{
			// Without a usable bitmap there is nothing to draw into, and nothing gets cached.
			need = false;
		}
		else
		{
			if(item == null)
			{
				need = true;
			}
			else
			{
				// Example: with a cached render at flags 100, a request for 110 differs by 10 and
				// reuses it, while 120 differs by 20 and renders again.
				need = Math.abs(item.flags - flags) > 15;
			}
		}

		if(need)
		{
			final String c = Application.getInstance().dataDir.getPath() + "/"; 
			// Records the flags this render used, so later requests are compared with it rather
			// than with the flags of intermediate requests.
			cachedFlags = flags;
			// The flags value is passed as the native method's altitude argument.
			applyTerrainWarning(b, c, x, y, zoom, flags);
		}
		
		if(b != null && !b.isRecycled())
		{
			synchronized(warningCache)
			{
				// Removal and put happen under one lock. TileCache.remove does not call
				// onBitmapRemoved, so b itself is not sent back to the pool while it is being
				// re-put.
				warningCache.remove(k);
				warningCache.put(k, new CacheItem(b, cachedFlags));
			}
		}
		
		return b;
	}
	
	private static native void nativeInit();
	public static native float getElevation(String directory, double mx, double my);
	public native boolean applyHillshade(Bitmap bitmap, String directory, int x, int y, int zoom);
	public native void applyTerrainWarning(Bitmap bitmap, String directory, int x, int y,  int zoom, short altitude);
	
	/**
	 * Estimates elevation at a meters position by bilinear interpolation in the 256 x 256 height
	 * grid of the deepest terrain tile found on disk.
	 */
	public static float getElevationFor3DJava(String directory, double mx, double my)
	{
		final int MAX_ZOOM = 16;
		final int MIN_ZOOM = 4;
		
		// Find the highest zoom level that has a terrain file for this position.
		int testZoom = MIN_ZOOM;
		Point tileNum = new Point(0,0); 
		
		// Tries zooms 5 through 16 in order and stops at the first missing .ter file, so deeper
		// files beyond a gap are never used. If the zoom 5 file is missing, the zoom 4 tile (0, 0)
		// is read.
		for(int i = MIN_ZOOM; i < MAX_ZOOM; ++i)
		{
			int z = i + 1;
			Point meters = TileUtility.metersToPixels(mx,my,z);
			Point googleTile = TileUtility.pixelsToTile(meters.x, meters.y, 256);
			String tfp = String.format(Locale.US, "%sterrain/%d/%d/%d.ter", directory, z, googleTile.x, googleTile.y);
			
			File tf = new File(tfp);
			if(!tf.exists())
			{
				break;
			}
			else
			{
				testZoom = z;
				tileNum.x = googleTile.x;
				tileNum.y = googleTile.y;
			}
		}
		
		short[] heights = getTileData(directory, testZoom, tileNum.x, tileNum.y);
		PointF tilePx = TileUtility.metersToTilePixelsF(mx, my, tileNum.x, tileNum.y, testZoom);
		
		// Now we want the heights at these pixel positions (256 x 256 grid)
		//
		// p1  p2
		// p3  p4
		//
		// We interpolate along the edges first to get pq and pr, then interpolate along that
	    // line to get our pixel height.

		float tpx = tilePx.x;
		float tpy = tilePx.y;
		
		// Example: a tile pixel of (10.25, 20.5) gives x1 10, y1 20, tx 0.25 and ty 0.5. Then p12
		// = 0.75·p1 + 0.25·p2, and the result is 0.5·p12 + 0.5·p34.
		int x1 = (int)tilePx.x;
		int y1 = (int)tilePx.y;
		
		int dx = 1;
		int dy = 1;

		float tx = tpx - x1;
		float ty = tpy - y1;

		
		x1 = Math.min(x1, 255);	// Clamp to the last pixel of the 256 x 256 tile
		y1 = Math.min(y1, 255);
		
		// At x1 or y1 of 255 the neighbour clamps to the same pixel, so both samples match and
		// that fraction has no effect.
		int x2 = Math.min(x1 + dx, 255);
		int y2 = Math.min(y1 + dy, 255);
		
		// The grid is read row by row, 256 shorts per row, at index x + 256·y.
		float p1 = heights[x1 + (256 * y1)];
		float p2 = heights[x2 + (256 * y1)];
		
		float p3 = heights[x1 + (256 * y2)];	
		float p4 = heights[x2 + (256 * y2)];

		float p12 = lerp(tx, p1, p2);
		float p34 = lerp(tx, p3, p4);

		return lerp(ty, p12, p34);
	}
	
	public static native short[] getTileData(String directory, int zoom, int x, int y);
	/**
	 * Example: t 0.25 between 100 and 200 gives 0.75·100 + 0.25·200 = 125.
	 */
	private static float lerp(float t, float a, float b) { return (1.0f - t) * a + t * b; }

	
	/**
	 * Produces one tile on a worker thread. startTime records when getTile queued the task, which
	 * run uses to skip stale requests.
	 */
	private class TileRenderTask implements Runnable
	{
		private int x, y, zoom;
		private long startTime;
		
		Paint fillPaint = new Paint();
		Paint strokePaint = new Paint();
	
		public TileRenderTask(int x, int y, int z)
		{	
			this.x = x;
			this.y = y;
			this.zoom = z;
			this.startTime = System.currentTimeMillis();
		}
		
		/**
		 * Reads dataDir/.terraincache/z/x/y.png as 16-bit RGB_565. Any failure, including running
		 * out of memory, yields null so that run renders the tile instead.
		 */
		private Bitmap loadCachedTile(int x, int y, int z)
		{
			Bitmap bitmap = null;
			try
			{
				File f = new File(Application.getInstance().dataDir + "/.terraincache/" + z + "/" + x + "/", y + ".png");
	
				if (f.exists())
				{
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inPreferredConfig = Bitmap.Config.RGB_565;
					options.inPurgeable = true;
	
					bitmap = BitmapFactory.decodeFile(Application.getInstance().dataDir + "/.terraincache/" + z + "/" + x + "/" + y + ".png", options);
				}
			}
			catch (OutOfMemoryError e)
			{
	
			}
			catch (Exception e)
			{
	
			}
				
			return bitmap;
		}
	
		/**
		 * Writes the tile as PNG to the same path that loadCachedTile reads, creating the z and x
		 * directories first. Failures are only logged.
		 */
		private void saveCachedTile(Bitmap bitmap, int x, int y, int z)
		{
			try
			{
				new File(Application.getInstance().dataDir + "/.terraincache/" + z + "/" + x + "/").mkdirs();
				FileOutputStream fos = new FileOutputStream(Application.getInstance().dataDir + "/.terraincache/" + z + "/" + x + "/" + y + ".png");
				bitmap.compress(Bitmap.CompressFormat.PNG, 85, fos);
				fos.flush();
				fos.close();
			}
			catch (Exception e)
			{
				Log.e("SkyNav", "writeFileSystemTile: " + e.toString());
			}
		}
		
		/**
		 * Draws lakes, rivers, international boundaries and, above zoom 6, state boundaries,
		 * converting each meter coordinate to tile pixels. The two Paint fields are reset here and
		 * then changed between layers, so reordering the layers changes which style each one gets.
		 */
		private void drawFeatures(Canvas c) throws ParseException
		{
			fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			fillPaint.setColor(0xfff5e9c1);
			fillPaint.setStrokeWidth(2);
			fillPaint.setAntiAlias(true);
			
			strokePaint.setStyle(Paint.Style.STROKE);
			strokePaint.setColor(0xff80aeff);
			strokePaint.setStrokeWidth(2);
			strokePaint.setAntiAlias(true);
			
			// RIVERS AND WATERBODIES (LAKE POLYGONS)
			fillPaint.setColor(0xff80aeff);
			
			List<MultiPolygon> polyList = baseMapData.getLakes(TileUtility.tileBounds(x,y,zoom), zoom);
			
			if(polyList != null)
			{
				for(MultiPolygon polys : polyList)
				{
					for(int i = 0; i < polys.getNumGeometries(); ++i)
					{
						Path p = new Path();
						// Interior rings share this path. Under the winding rule a ring leaves a
						// hole only when it runs opposite to the exterior ring.
						p.setFillType(Path.FillType.WINDING);

						Polygon poly = (Polygon)polys.getGeometryN(i);
						Coordinate[] coords = poly.getExteriorRing().getCoordinates();
						Point pixel = TileUtility.metersToTilePixels(coords[0].x, coords[0].y, x, y, zoom);
						
						p.moveTo(pixel.x, pixel.y);
						
						for(int j = 0; j < coords.length; ++j)
						{
							pixel = TileUtility.metersToTilePixels(coords[j].x, coords[j].y, x, y, zoom);
							p.lineTo(pixel.x, pixel.y);
						}
						
						p.close();
	
						for(int k = 0; k < poly.getNumInteriorRing(); ++k)
						{							
							coords = poly.getInteriorRingN(k).getCoordinates();
							pixel = TileUtility.metersToTilePixels(coords[0].x, coords[0].y, x, y, zoom);
							
							p.moveTo(pixel.x, pixel.y);
							
							for(int j = 0; j < coords.length; ++j)
							{
								pixel = TileUtility.metersToTilePixels(coords[j].x, coords[j].y, x, y, zoom);
								p.lineTo(pixel.x, pixel.y);
							}
							p.close();
						}
						
						c.drawPath(p, fillPaint);
					}
				}
			}

			List<LineString> lineList = baseMapData.getRivers(TileUtility.tileBounds(x,y,zoom), zoom);
			
			if(lineList != null)
			{
				for(LineString line : lineList)
				{
					Coordinate[] coords = line.getCoordinates();
					
					Path p = new Path();
					Point pixel = TileUtility.metersToTilePixels(coords[0].x, coords[0].y, x, y, zoom);
					p.moveTo(pixel.x, pixel.y);
					
					for(int j = 1; j < coords.length; ++j)
					{
						pixel = TileUtility.metersToTilePixels(coords[j].x, coords[j].y, x, y, zoom);
						p.lineTo(pixel.x, pixel.y);
					}
			
					c.drawPath(p, strokePaint);
				}
			}
			
			// BOUNDARIES
			strokePaint.setStyle(Paint.Style.STROKE);
			strokePaint.setColor(Color.BLACK);
			
			// International boundaries are 4 pixels wide above zoom 6 and 1 pixel wide at zoom 6
			// and below.
			if(zoom > 6)
			{
				strokePaint.setStrokeWidth(4);
			}
			else
			{
				strokePaint.setStrokeWidth(1);
			}
			
		    // International Boundaries
			lineList = baseMapData.getInternationalBoundaries(TileUtility.tileBounds(x,y,zoom));
			
			if(lineList != null)
			{
				for(LineString line : lineList)
				{
					Coordinate[] coords = line.getCoordinates();
					
					Path p = new Path();
					Point pixel = TileUtility.metersToTilePixels(coords[0].x, coords[0].y, x, y, zoom);
					p.moveTo(pixel.x, pixel.y);
					
					for(int j = 1; j < coords.length; ++j)
					{
						pixel = TileUtility.metersToTilePixels(coords[j].x, coords[j].y, x, y, zoom);
						p.lineTo(pixel.x, pixel.y);
					}
			
					c.drawPath(p, strokePaint);
				}
			}
			
			// State boundaries always use a 1-pixel stroke and appear only above zoom 6.
			strokePaint.setStrokeWidth(1);
			
			if(zoom > 6)
			{
				// State Boundaries
				lineList = baseMapData.getStateBoundaries(TileUtility.tileBounds(x, y, zoom));
				
				if(lineList != null)
				{
					for(LineString line : lineList)
					{
						Coordinate[] coords = line.getCoordinates();
						
						Path p = new Path();
						Point pixel = TileUtility.metersToTilePixels(coords[0].x, coords[0].y, x, y, zoom);
						p.moveTo(pixel.x, pixel.y);
						
						for(int j = 1; j < coords.length; ++j)
						{
							pixel = TileUtility.metersToTilePixels(coords[j].x, coords[j].y, x, y, zoom);
							p.lineTo(pixel.x, pixel.y);
						}
				
						c.drawPath(p, strokePaint);
					}
				}
			}

		}
		
		@Override
		public void run()
		{
			CacheKey k = new CacheKey(x,y,zoom);
	
			// A task that waited more than 1000 ms does nothing except clear its pending key, so
			// the next getTile for that tile queues it again.
			if((System.currentTimeMillis() - startTime) <= 1000)
			{
				// The on-disk cache is tried first; rendering happens only when nothing usable
				// loads.
				Bitmap bitmap = loadCachedTile(x, y, zoom);
				
				if (bitmap == null || bitmap.isRecycled())
				{				
					try
					{
						bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.RGB_565);
						// The background is erased to the same colour later used for water, before
						// the native hillshade is drawn.
						bitmap.eraseColor(0xff80aeff);
						final String c = Application.getInstance().dataDir.getPath() + "/"; 
						boolean hillshadeOK = applyHillshade(bitmap, c, x, y, zoom);
						
						if (bitmap != null && !bitmap.isRecycled())
						{
							// Features are drawn only when applyHillshade reports success.
							// Otherwise the tile keeps whatever the native call left, and it is
							// still saved and cached.
							if (hillshadeOK)
							{
								Canvas canvas = new Canvas(bitmap);						
								try { drawFeatures(canvas);	} catch(Exception e) { Log.e("SkyNav", "Generating terrain tile: " + e.toString()); }
							}
							
							Random random = new Random();
							// Waits a random 0 to 3999 ms before saving; an interrupt simply ends
							// the wait.
							try { Thread.sleep(random.nextInt(4000)); } catch (InterruptedException e) {}
		
							saveCachedTile(bitmap, x, y, zoom);
						}
					}
					catch(OutOfMemoryError oom)
					{
						Log.e("SkyNav", "OOM generating hillshaded terrain tile!");
					}
				}
				
				// Stores the result even after an out-of-memory error. A null bitmap stored here
				// counts as a miss in getTile.
				tileCache.put(k, new CacheItem(bitmap));
			}
			
			// The key leaves pendingKeys only after the cache holds the result, so a getTile call
			// between these two steps finds the bitmap instead of queuing a duplicate task.
			pendingKeys.remove(k);
		}
	}
}
