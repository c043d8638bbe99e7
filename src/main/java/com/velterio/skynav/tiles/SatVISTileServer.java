/*
 * Serves satellite visible-imagery map tiles. getTile checks the in-memory cache, then a PNG disk
 * cache of tiles younger than four minutes, and otherwise queues a background download and returns
 * null. The loader writes each downloaded tile to disk, so a later getTile call finds it there.
 * pendingKeys is shared between the caller and the loader threads so the same tile is not queued
 * twice, and every loader path removes its key, including dropped requests and thrown errors.
 */
package com.velterio.skynav.tiles;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.velterio.skynav.Application;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SatVISTileServer implements ITileServer {

	/**
	 * Wrapped as synchronized because loader threads put into it while getTile reads from it.
	 */
	private Map<CacheKey,CacheItem> cache = Collections.synchronizedMap(new TileCache(36));
	/**
	 * Holds keys whose download is queued or running; getTile skips the disk and network lookup
	 * for these.
	 */
	private List<CacheKey> pendingKeys = Collections.synchronizedList(new ArrayList<>());
	private boolean useCache = false;
	/**
	 * Two worker threads, so at most two downloads run at once and any further loaders wait in the
	 * executor queue.
	 */
	private ExecutorService executor = Executors.newFixedThreadPool(2);
	
	public SatVISTileServer()
	{
		useCache = false;
	}
	
	private Bitmap loadFromDisk(int x, int y, int zoom)
	{
		try
		{
			// Tiles are stored as dataDir/.satviscache/zoom/x/y.png, the same layout that
			// saveToDisk writes.
			File f = new File(Application.getInstance().dataDir + "/.satviscache/" + zoom + "/" + x + "/", y + ".png");
			// Disk tiles are only used while younger than four minutes
			if (f.exists() && f.lastModified() > System.currentTimeMillis()-4 * 60 * 1000)
			{
				BitmapFactory.Options opts = new BitmapFactory.Options();			
				opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
				opts.inPurgeable = true;
				Bitmap b = BitmapFactory.decodeFile(Application.getInstance().dataDir + "/.satviscache/" + zoom + "/" + x + "/" + y + ".png",opts);
				return b;
			}
		}	
		catch (OutOfMemoryError er) {}
		catch (Exception er2) {}
	
		// A missing, stale or undecodable file, or running out of memory, all end here with null,
		// which makes getTile queue a download.
		return null;
	}
	
	private class SatVISTileLoader implements Runnable
	{
		private int x,y,zoom;
		/**
		 * run fills the placeholders in zoom, x, y order.
		 */
		final String url = "http://tiles.example/mapcache/tms/1.0.0/satellite_vis@GoogleMapsCompatible/%d/%d/%d.png";
		private long createdTime;
		
		public SatVISTileLoader(int x, int y, int zoom)
		{
			this.x = x;
			this.y = y;
			this.zoom = zoom;
			this.createdTime = System.currentTimeMillis();
		}

		/**
		 * Creates the zoom/x directory before writing; PNG is lossless, so the quality value 85
		 * has no effect. A failed write is only logged.
		 */
		private void saveToDisk(Bitmap b, int x, int y, int zoom)
		{
			try
			{
				File f = new File(Application.getInstance().dataDir + "/.satviscache/" + zoom + "/" + x + "/");
				f.mkdirs();
				FileOutputStream out = new FileOutputStream(Application.getInstance().dataDir + "/.satviscache/" + zoom + "/" + x + "/" + y + ".png");
			    b.compress(Bitmap.CompressFormat.PNG, 85, out);
			    out.flush();
				out.close();
	
			}
			catch (Exception ex)
			{
				Log.e("SkyNav","writeFileSystemTile: " + ex.toString());
			}
		}
		
		@Override
		public void run()
		{
			try
			{
				CacheKey key = new CacheKey(x,y,zoom);
				
				// Requests that waited in the queue for more than a second are dropped
				if (System.currentTimeMillis() - createdTime > 1000)
				{
					// Dropping the request only clears the pending mark, so the next getTile for
					// this tile queues a fresh loader.
					pendingKeys.remove(key);
				}
				else
				{
					// Locale.US keeps the formatted numbers in ASCII digits whatever the device
					// locale is.
					String tileUrl = String.format(Locale.US,url,zoom,x,y);
				    
					HttpURLConnection urlConnection = null;
					try
					{
						try
						{				
							URL url = new URL(tileUrl);
							urlConnection = (HttpURLConnection) url.openConnection();
							urlConnection.setRequestMethod("GET");
							urlConnection.setDoOutput(false);
							urlConnection.setConnectTimeout(60000);
							urlConnection.setReadTimeout(60000);
							urlConnection.connect();  
				
							// A non-200 response or an undecodable body stores nothing, but the
							// key is still removed below so a later getTile retries.
							if (urlConnection.getResponseCode() == 200)		    		   
							{
								BufferedInputStream stream = new BufferedInputStream(urlConnection.getInputStream(), 8192);
								Bitmap b = BitmapFactory.decodeStream(stream);
								stream.close();
								
								if (b != null)
								{
									saveToDisk(b, x, y, zoom);
									if (useCache)
										cache.put(key, new CacheItem(b));
								}
							}						
						}
						catch (OutOfMemoryError er) 
						{
							Log.e("SkyNav","OutOfMemoryError creating bitmap");							
						}
						catch (Exception er2) 
						{
							Log.e("SkyNav","Error getting satellite (vis) tile: " + tileUrl + " " + er2.toString());
						}
					}
					finally
					{
						if (urlConnection != null)
							urlConnection.disconnect();
					}
					// The key is removed only after the save, so a getTile call that no longer
					// sees it pending finds the tile on disk.
					pendingKeys.remove(key);				
				}
			}
			catch (Throwable th)
			{
				// Clearing the key before rethrowing keeps the tile from staying marked pending.
				CacheKey key = new CacheKey(x,y,zoom);
				pendingKeys.remove(key);
				throw th;
			}
		}
	}

	@Override
	public void clearGenerateQueue()
	{
	}

	@Override
	public void clearCache()
	{	
		// Iterating the values of a synchronizedMap requires holding its lock, so loader puts
		// cannot interleave with the loop.
		synchronized(cache)
		{
			for (CacheItem item : cache.values())
			{
				if (item != null && item.bitmap != null)
					item.bitmap.recycle();
			}
			cache.clear();
		}
		System.gc();
	}

	@Override
	protected void finalize() throws Throwable
	{
		executor.shutdown();
		super.finalize();
	}
	
	@Override
	public Bitmap getTile(int x, int y, int zoom)
	{
		Bitmap b = null;
		CacheKey key = new CacheKey(x,y,zoom);
		
		CacheItem item = cache.get(key);
		if (item != null)
			b = item.bitmap;

		// While a download is pending, whatever the memory cache held (possibly null) is returned
		// without touching the disk.
		if ((b == null || b.isRecycled()) && !pendingKeys.contains(key))
		{		
			b = loadFromDisk(x, y, zoom);
			
			// The pending check is repeated because another caller may have queued the same key
			// during the disk read.
			if ((b==null || b.isRecycled()) && !pendingKeys.contains(key))
			{
				pendingKeys.add(key);
				this.executor.execute(new SatVISTileLoader(x,y,zoom));
			}
			else if (useCache)
			{
				cache.remove(key);
				cache.put(key, new CacheItem(b));
			}
		}
				
		// Null means the tile was queued; once the loader finishes, a later call reads it from
		// disk.
		return b;
	}
}
