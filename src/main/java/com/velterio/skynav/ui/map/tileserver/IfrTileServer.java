/*
 * Builds one 256-pixel IFR map tile by stacking tiles from each chart database of one layer,
 * fetched sorted by path. Below zoom 10, paths containing " AREA " are dropped. The rest are
 * reordered so the L21 chart is drawn first, plain IFR charts next and area charts last, each one
 * painting over the earlier ones.
 */
package com.velterio.skynav.ui.map.tileserver;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class IfrTileServer extends TileServer {

	private String layerName = "";
	
	public IfrTileServer(String layerName) {
		this.layerName = layerName.toLowerCase(Locale.US);
	}
	
	@Override
	public CompositeTile getTile(int zoom, int x, int y) {
		// The factory builds a new list on each call, so removing and reordering entries here
		// leaves its shared database list untouched.
		List<TileDatabase> tileDbs = TileServerFactory.getTileDatabasesForLayer(this.layerName);
		
		List<TileDatabase> areaDatabases = new ArrayList<TileDatabase>();
		List<TileDatabase> ifrDatabases = new ArrayList<TileDatabase>();
		TileDatabase l21Database = null;
		
		if(zoom < 10)
		{
			for(int i = tileDbs.size()-1; i >= 0; i--)
			{
				if(tileDbs.get(i).path.contains(" AREA "))
				{
					tileDbs.remove(i);
				}
			}
		}
		
		for(TileDatabase db : tileDbs)
		{
			if(db.path.toLowerCase(Locale.US).contains("area "))
			{
				areaDatabases.add(db);
			}
			else if(db.path.contains("L21"))
			{
				// If several paths contain L21, only the last in path order is kept; the others
				// are dropped.
				l21Database = db;
			}
			else
			{
				ifrDatabases.add(db);
			}
		}
		
		tileDbs.clear();
		tileDbs.addAll(ifrDatabases);
		tileDbs.addAll(areaDatabases);
		
		if(l21Database != null)
		{
			tileDbs.add(0, l21Database);
		}
		
		Bitmap bitmap = null;
		Canvas c = null;
		boolean hasTransparency = false;
		for(TileDatabase db : tileDbs)
		{
			if((zoom <= db.getMaximumUnscaledZoom() && db.containsTile(zoom, x, y)) || db.containsBounds(zoom, x, y))
			{
				Bitmap tempBitmap = db.getTile(zoom, x, y);
				if(bitmap == null && tempBitmap != null)
				{
					// The canvas is created only when a database first yields a bitmap; if none
					// does, the result carries a null bitmap and no alpha.
					bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
					bitmap.eraseColor(0x00000000);
					c = new Canvas(bitmap);
				}
				if(tempBitmap != null)
				{
					hasTransparency = hasTransparency || tempBitmap.hasAlpha();
	    			c.drawBitmap(tempBitmap, 0, 0, null);
	    			tempBitmap.recycle();
				}
			}
		}
		if(hasTransparency)
		{
			// the composite is transparent only if some pixel is fully transparent
			hasTransparency = false;
			for(int i = 0; i < bitmap.getWidth() && !hasTransparency; i++)
			{
				for(int j = 0; j < bitmap.getHeight() && !hasTransparency; j++)
				{
					// Masking keeps only the top byte, so the test is true only for a fully
					// transparent pixel, and the scan stops at the first one.
					int alpha = 0xFF000000 & bitmap.getPixel(i, j);
					hasTransparency = hasTransparency || alpha == 0;
				}
			}
		}
		return new CompositeTile(bitmap, hasTransparency);
	}

}
