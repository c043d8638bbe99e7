/*
 * Base for the layer tile servers: each subclass composes a CompositeTile for a zoom, column and
 * row, and the IFR and VFR servers set hasAlpha only when some pixel is fully transparent. This
 * class also draws a placeholder once, a light background with grid lines every 16 pixels. It
 * caches that placeholder and gives each caller a mutable copy, so drawing on the copy leaves the
 * cache intact.
 */
package com.velterio.skynav.ui.map.tileserver;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public abstract class TileServer {

	public static class CompositeTile {
		public Bitmap bitmap;
		public boolean hasAlpha;
		
		public CompositeTile(Bitmap bitmap, boolean hasAlpha) {
			this.bitmap = bitmap;
			this.hasAlpha = hasAlpha;
		}
	}
	
	private Bitmap loadingTile = null;
	private int backgroundColor = Color.rgb(0xd8, 0xd0, 0xd0);
	private int gridColor = Color.rgb(0xc8, 0xc0, 0xc0);
	
	abstract public CompositeTile getTile(int zoom, int x, int y);
	
	protected Bitmap getLoadingTile()
	{
		if(loadingTile == null && backgroundColor != 0)
		{
			try {
				Bitmap tile = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
				Canvas c = new Canvas(tile);
				Paint p = new Paint();
				c.drawColor(backgroundColor);
				p.setColor(gridColor);
				p.setStrokeWidth(0);
				for(int i = 0; i < 256; i+= 16)
				{
					c.drawLine(0, i, 256, i, p);
					c.drawLine(i, 0, i, 256, p);
				}
				loadingTile = tile;
			}
			catch(OutOfMemoryError e)
			{
				System.gc();
			}
		}
		return loadingTile.copy(Bitmap.Config.ARGB_8888, true);
	}
}
