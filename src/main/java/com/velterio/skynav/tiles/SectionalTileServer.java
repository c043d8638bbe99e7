/*
 * Serves sectional chart tiles that ChartBitmapFactory decodes from the chart chosen with
 * setActiveChart. initMetadata builds the chart list from downloadable records plus .chart files
 * in external storage and reads or computes each chart's bounds. getVisibleCharts then tests those
 * bounds against a viewport. getTile returns cached bitmaps; on a miss it either queues a decode
 * on two worker threads and returns null, or decodes on the calling thread when asyncLoading is
 * off. setActiveChart clears the cache whenever the selection succeeds.
 */
package com.velterio.skynav.tiles;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Environment;
import android.util.Log;

import com.velterio.skynav.Application;
import com.velterio.skynav.Utility;
import com.velterio.skynav.data.DownloadableData;
import com.velterio.skynav.entities.Chart;
import com.velterio.skynav.entities.RectD;
import com.velterio.skynav.ui.map.IMetadataProgressCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SectionalTileServer implements ITileServer {
	private ChartBitmapFactory bitmapFactory = new ChartBitmapFactory();
	private Map<CacheKey,CacheItem> tileCache;
	private boolean asyncLoading = false;
	private List<CacheKey> pendingKeys = Collections.synchronizedList(new ArrayList<>());
	private List<Chart> charts = null;
	private Map<String,Rect> boundsByName = new HashMap<>();
	private Chart activeChart = null;
	private ExecutorService executor = Executors.newFixedThreadPool(2);
	
	public SectionalTileServer()
	{	
		// With a memory class of 40 or more, the size comes from
		// Utility.getMinTileCacheRequired(64); otherwise the cache is given 50 entries.
		int cacheSize = (Utility.getMemoryClass() >= 40) ? Utility.getMinTileCacheRequired(64) : 50;
        tileCache = Collections.synchronizedMap(new TileCache(cacheSize));	        
        // Only devices whose memory class is above 17 load tiles in the background; the rest
        // decode inside getTile.
        asyncLoading = (Utility.getMemoryClass() > 17);
	}
		
	private class TileLoader implements Runnable
	{
		private int x,y,zoom;
		
		public TileLoader(int x, int y, int zoom)
		{
			this.x = x;
			this.y = y;
			this.zoom = zoom;			
		}

		@Override
		public void run()
		{	
			Thread.currentThread().setName("Sectional Tile Loader");			
			CacheKey key = new CacheKey(x,y,zoom);
			Bitmap b = bitmapFactory.getBitmap(zoom, x, y);
			// A null bitmap is not cached, so once the key is removed the next getTile queues the
			// tile again.
			if (b != null)
			{				
				tileCache.put(key,new CacheItem(b));
			}
			pendingKeys.remove(key);
		}
	}
	
	@Override
	public void clearGenerateQueue()
	{
		
	}
	
	@Override
	public void clearCache()
	{
		// Holding the map's lock is required to iterate its values while loader threads may be
		// putting into it.
		synchronized(tileCache)
		{
			for (CacheItem item : tileCache.values())
			{
				if (item != null && item.bitmap != null)
					item.bitmap.recycle();
			}
			tileCache.clear();
		}
		System.gc();
	}
		
	public static List<Chart> getLocalCharts()
	{
		List<Chart> result = new ArrayList<Chart>();
		
		// When Utility.isAndroidR() is true, the external chart folder is never scanned and no
		// local charts are listed.
		if (Utility.isAndroidR())
			return result;
		
		File dir = new File(Environment.getExternalStorageDirectory() + "/Naviator/Charts");
		if (dir.exists())
		{
			String[] files = dir.list(new ChartFileFilter());
			if (files == null)
				return result;
			for (String filename : files)
			{
				Chart c = new Chart();
				// Negative ids mark a local chart; initMetadata and setActiveChart both branch on
				// downloadableId < 0 to use the external path and the title + ".chart" name.
				c.downloadableId = -1;
				c.fileId = -1;
				c.title = filename.replace(".chart","");
				result.add(c);
			}
		}
		
		return result;
	}
		
	@Override
	public void finalize()
	{
		executor.shutdown();
	}
	
	@Override
	public Bitmap getTile(int x, int y, int zoom)
	{
		CacheKey key = new CacheKey(x,y,zoom);		
		Bitmap tileBitmap = null;			
		CacheItem item = tileCache.get(key);
		if (item != null)
			tileBitmap = item.bitmap;			
		// Reached for a usable cached tile or for a key already queued; in the queued case
		// tileBitmap may be null, and null is returned.
		if ((tileBitmap != null && !tileBitmap.isRecycled()) || pendingKeys.contains(key))
		{
			tileCache.put(key,new CacheItem(tileBitmap));
		}
		else if (asyncLoading)
		{
			// Without an active chart nothing is queued, and null is returned.
			if (activeChart != null)
			{
				pendingKeys.add(key);
				this.executor.execute(new TileLoader(x,y,zoom));
			}
		}
		else
		{
			// A synchronous decode on low-memory devices; the result is returned but not cached
			// here.
			tileBitmap = bitmapFactory.getBitmap(zoom, x, y);
		}
		return tileBitmap;
	}
	
	/**
	 * Decodes on the calling thread on a miss and caches only usable results; a hit is removed and
	 * put back.
	 */
	public Bitmap getTileSynchronous(int x, int y, int zoom)
	{
		Bitmap tileBitmap = null;
		CacheKey key = new CacheKey(x,y,zoom);		
		CacheItem item = this.tileCache.get(key);
		if (item != null)
			tileBitmap = item.bitmap;		
		if (tileBitmap == null || tileBitmap.isRecycled())
		{
			if (activeChart != null)
			{
				tileBitmap = bitmapFactory.getBitmap(zoom, x, y);
				if (tileBitmap != null && !tileBitmap.isRecycled())
				{
					tileCache.put(key,new CacheItem(tileBitmap));
				}
			}
		}
		else
		{
			tileCache.remove(key);
			tileCache.put(key,new CacheItem(tileBitmap));
		}
		
		return tileBitmap;
	}
	
	public ArrayList<Chart> getVisibleCharts(Rect bounds)
	{
		ArrayList<Chart> result = new ArrayList<>();
		
		// Swaps top and bottom to match how initMetadata stores chart bounds, e.g. a viewport with
		// top 45 and bottom 40 becomes top 40 and bottom 45, which the Rect tests need.
		Rect rcBounds = new Rect();
		rcBounds.top = bounds.bottom;
		rcBounds.bottom = bounds.top;
		rcBounds.left = bounds.left;
		rcBounds.right = bounds.right;
		
		// charts is null until initMetadata has run, so initMetadata must be called first.
		for (Chart chart : charts)
		{
			Rect b = chart.bounds;
			
			// Charts without bounds are never reported as visible.
			if (b != null && (Rect.intersects(rcBounds, b) || rcBounds.contains(b) || b.contains(rcBounds)))
				result.add(chart);
		}
		
		return result;
	}
	
	public void initMetadata(IMetadataProgressCallback callback)
	{
		DownloadableData downloadableData = DownloadableData.getInstance();
		charts = downloadableData.getCharts();
		List<Chart> localCharts = getLocalCharts();
		charts.addAll(localCharts);
		
		if (charts == null || charts.size() == 0)
			return;		
		
		callback.onSetProgressMax(charts.size());
	
		try
		{
			if (charts != null)
			{
				int i = 0;
				for (Chart c : charts)
				{
					File chartFile = null;
					File boundsFile = null;
					
					// A downloaded chart and its .bounds file live under dataDir at
					// installLocation; a local chart's files sit in the external Naviator/Charts
					// folder under its title.
					if (c.downloadableId >= 0)
					{
						chartFile = new File(Application.getInstance().dataDir,"/" + c.installLocation);
						boundsFile = new File(Application.getInstance().dataDir,"/" + c.installLocation.replace(".chart",".bounds"));
					}
					else					
					{
						chartFile = new File(Environment.getExternalStorageDirectory(),"/Naviator/Charts/" + c.title + ".chart");
						boundsFile = new File(Environment.getExternalStorageDirectory(),"/Naviator/Charts/" + c.title + ".bounds");
					}
					
					// A downloaded chart with no file has its record deleted and an error
					// reported. Progress still advances, so the count can reach charts.size().
					if (c.downloadableId >= 0 && !chartFile.exists())
					{					
						Log.e("SkyNav","Chart is in downloadables but not on file system: " + c.title);
						callback.onError("Error loading chart " + c.title);
						downloadableData.deleteRecord(c.fileId);
						i++;
						callback.onProgressChanged(i);
						continue;
					}
					
					callback.onSetName(c.title);				
					
					// The .bounds file holds four ints in the order left, top, right, bottom, the
					// same order the write below uses.
					if (boundsFile.exists())
					{
						ObjectInputStream ois = new ObjectInputStream(new FileInputStream(boundsFile));
						Rect bounds = new Rect();				
						bounds.left = ois.readInt();				
						bounds.top = ois.readInt();
						bounds.right = ois.readInt();
						bounds.bottom = ois.readInt();
						ois.close();
						c.bounds = bounds;
					}
					else
					{
						ChartMetadata md = this.bitmapFactory.getMetadata(chartFile);
				
						// Starts with left and bottom very large and right and top very small, so
						// the first tile sets all four edges.
						Rect bounds = new Rect(99999999,-999999999,-999999999,99999999);
				
						// Entry keys are backslash-separated; parts 1..3 are zoom, tile x and tile y
						for (String key : md.entries.keySet())
						{
							// The regex "\\\\" matches one literal backslash, and arr[0] is not
							// used.
							String[] arr = key.split("\\\\");
							int zoom = Integer.parseInt(arr[1]);
							int tx = Integer.parseInt(arr[2]);
							int ty = Integer.parseInt(arr[3]);
							
							// Only entries at zoom 9 and above contribute to the bounds.
							if (zoom < 9)
								continue;
					
							// Each edge widens to cover the tile: left takes the minimum, right
							// and top the maximum, and bottom the minimum, each truncated to int.
							RectD rcTile = TileUtility.tileBounds(tx, ty, zoom);
							
							if (rcTile.left < bounds.left)
								bounds.left = (int)rcTile.left;
							if (rcTile.right > bounds.right)
								bounds.right = (int)rcTile.right;
							if (rcTile.top > bounds.top)
								bounds.top = (int)rcTile.top;
							if (rcTile.bottom < bounds.bottom)
								bounds.bottom = (int)rcTile.bottom;
						}
						
						// Stores the smaller vertical value in top, the same swap getVisibleCharts
						// applies to the viewport.
						Rect rcBounds = new Rect();
						rcBounds.top = bounds.bottom;
						rcBounds.left = bounds.left;
						rcBounds.bottom = bounds.top;
						rcBounds.right = bounds.right;				
						c.bounds = rcBounds;
				
						try
						{
							if (!boundsFile.exists())
							{
								// A false result is only logged; the stream below still tries to
								// write the file.
								boolean created = boundsFile.createNewFile();
								if (!created)
									Log.e("SkyNav","Error creating .bounds file for chart " + c.title);
							}
											
							ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(boundsFile));
							
							oos.writeInt(rcBounds.left);				
							oos.writeInt(rcBounds.top);
							oos.writeInt(rcBounds.right);
							oos.writeInt(rcBounds.bottom);
							oos.close();
							
						}
						catch (Exception ex)
						{
							// c.bounds is already set in memory, so a failed write only means the
							// bounds are computed again the next time initMetadata runs.
							Log.e("SkyNav", "Error: " + ex.getMessage());
							ex.printStackTrace();
						}
					}
					
					i++;
					callback.onProgressChanged(i);				
				}
			}
		}
		catch (Exception er)
		{
			// Any other exception, such as a corrupt .bounds file or a malformed entry key, stops
			// the loop; the charts after it keep null bounds.
			Log.e("SkyNav", "Error: " + er.toString());
			er.printStackTrace();
		}

	}

	public boolean setActiveChart(Chart chart)
	{
		activeChart = chart;
		
		// A downloaded chart is named by its installLocation and a local chart by title +
		// ".chart"; a null chart gives an empty name.
		String name = "";
		
		if (chart != null && chart.downloadableId >= 0)
			name = chart.installLocation;
		else if (chart != null)
			name = chart.title + ".chart";
		
		// The first argument is true for a local chart or a null chart.
		boolean result = this.bitmapFactory.selectChart(chart == null || chart.downloadableId < 0, name);

		// On failure the cache keeps its tiles; on success every cached bitmap is recycled before
		// new tiles load.
		if (result)
			clearCache();
		return result;
	}	
}
