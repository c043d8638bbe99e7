/*
 * Holds the static list of tile databases, one per downloaded chart, and hands out tile servers
 * and the databases of a layer. initializeTileData must run before any lookup: it rebuilds the
 * list, gives each chart a layer from its product type and file name, and loads its bounds. The
 * IFR and VFR servers query this list on every tile request.
 */
package com.velterio.skynav.ui.map.tileserver;

import com.velterio.skynav.Application;
import com.velterio.skynav.data.DownloadableData;
import com.velterio.skynav.entities.Chart;
import com.velterio.skynav.ui.map.tileprovider.modules.SeamlessTileProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class TileServerFactory {
	static private List<TileDatabase> databases;
	
	static public String getLayerName(int productTypeId, String path)
	{
		String layerName = "";
		String[] tempVars = path.split("/");
		String filename = tempVars[tempVars.length-1];
		// Types 3 and 4 map to vfr; for type 6, file names starting with H map to ifr_hi, and
		// names starting with L, P or area in any case map to ifr_lo; every other chart gets an
		// empty name, which no server requests.
		if(productTypeId == 3 || productTypeId == 4)
		{
			layerName = "vfr";
		}
		else if(productTypeId == 6 && filename.startsWith("H"))
		{
			layerName = "ifr_hi";
		}
		else if(productTypeId == 6 && (filename.startsWith("L") || filename.startsWith("P") || filename.toLowerCase(Locale.US).startsWith("area")))
		{
			layerName = "ifr_lo";
		}
		
		return layerName;
		
	}
	
	static public TileDatabase getTileDatabase(String title)
	{
		TileDatabase tileDatabase = null;
		title = title.toLowerCase(Locale.US);
		// The title match ignores case; the first match wins, and null means no match.
		for(TileDatabase db : databases)
		{
			if(db.title.toLowerCase(Locale.US).equals(title))
			{
				tileDatabase = db;
				break;
			}
		}
		return tileDatabase;
	}
	
	static public List<TileDatabase> getTileDatabasesForLayer(String layer)
	{
		List<TileDatabase> dbs = new ArrayList<TileDatabase>();
		for(TileDatabase db : databases)
		{
			if(db.layerName.toLowerCase(Locale.US).equals(layer.toLowerCase(Locale.US)))
			{
				dbs.add(db);
			}
		}
		// A fresh list sorted by path, so callers may reorder it freely.
		Collections.sort(dbs, new NameComparator());
		return dbs;
	}
	
	static public TileServer getTileServer(String name)
	{
		// Names carry a leading dot and are matched ignoring case; an unknown name returns null.
		if(name.toLowerCase(Locale.US).equals(".vfr"))
		{
			return new VfrTileServer(true);
		}
		else if(name.toLowerCase(Locale.US).equals(".vfr_notac"))
		{
			return new VfrTileServer(false);
		}
		else if(name.toLowerCase(Locale.US).equals(".ifr_lo"))
		{
			return new IfrTileServer("ifr_lo");
		}
		else if(name.toLowerCase(Locale.US).equals(".ifr_hi"))
		{
			return new IfrTileServer("ifr_hi");
		}
		return null;
	}
	
	static public synchronized void initializeTileData()
	{
		databases = new ArrayList<TileDatabase>();
		SeamlessTileProvider.resetOfflineChartCheck();
		for(Chart chart : DownloadableData.getInstance().getCharts())
		{
			TileDatabase db = new TileDatabase();
			db.path = Application.getInstance().dataDir + "/" + chart.installLocation;
			db.fileId = chart.fileId;
			db.layerName = getLayerName(chart.productTypeId, chart.installLocation);
			db.productTypeId = chart.productTypeId;
			db.title = chart.title;
			db.initializeBounds();
			databases.add(db);
		}
	}
}
