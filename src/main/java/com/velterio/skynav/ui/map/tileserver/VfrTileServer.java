/*
 * Builds one 256-pixel VFR map tile by stacking tiles from the vfr-layer chart databases, fetched
 * sorted by path. TAC charts are dropped below zoom 10 or when the server was built without them.
 * Otherwise they are moved after the other charts so they are drawn on top. The result records
 * whether any pixel is left fully transparent.
 */
package com.velterio.skynav.ui.map.tileserver;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class VfrTileServer extends TileServer {

	private boolean includeTac = true;
	
	public VfrTileServer(boolean includeTac) {
		this.includeTac = includeTac;
	}
	
	@Override
	public CompositeTile getTile(int zoom, int x, int y) {
		List<TileDatabase> vfrDbs = TileServerFactory.getTileDatabasesForLayer("vfr");
		
		List<TileDatabase> tacDatabases = new ArrayList<TileDatabase>();
		List<TileDatabase> vfrDatabases = new ArrayList<TileDatabase>();
		
		if(zoom < 10 || !includeTac)
		{
			for(int i = vfrDbs.size()-1; i >= 0; i--)
			{
				if(vfrDbs.get(i).path.contains(" TAC "))
				{
					vfrDbs.remove(i);
				}
			}
		}
		
		for(TileDatabase db : vfrDbs)
		{
			if(db.path.toLowerCase(Locale.US).contains(" tac "))
			{
				tacDatabases.add(db);
			}
			else
			{
				vfrDatabases.add(db);
			}
		}
		
		vfrDbs.clear();
		vfrDbs.addAll(vfrDatabases);
		vfrDbs.addAll(tacDatabases);
		
		Bitmap bitmap = null;
		Canvas c = null;
		boolean hasTransparency = false;
		for(TileDatabase db : vfrDbs)
		{
			// A database qualifies if it holds this exact tile at an unscaled zoom, or if the
			// tile's area meets its overall bounds, where getTile may enlarge a parent tile.
			if((zoom <= db.getMaximumUnscaledZoom() && db.containsTile(zoom, x, y)) || db.containsBounds(zoom, x, y))
			{
				Bitmap tempBitmap = db.getTile(zoom, x, y);
				if(bitmap == null && tempBitmap != null)
				{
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
					int alpha = 0xFF000000 & bitmap.getPixel(i, j);
					hasTransparency = hasTransparency || alpha == 0;
				}
			}
		}
		return new CompositeTile(bitmap, hasTransparency);
	}

}
