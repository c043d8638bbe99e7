package com.velterio.skynav.entities;

import android.graphics.Rect;

import com.velterio.skynav.ui.map.tileserver.TileDatabase;

/**
 * Describes one installed chart: product and file ids, title, bounds, install path and the
 * TileDatabase serving its tiles. Equality and hashing use every field except db.
 */
public class Chart {
	public int productTypeId;
	public int downloadableId;
	public int fileId;
	public String title = "";
	public Rect bounds;
	public String installLocation = "";
	public TileDatabase db;
	
	@Override
	public boolean equals(Object another) {
		// Whenever this chart has no bounds, equals returns false for any argument.
		if(bounds == null)
			return false;
		if(another instanceof Chart) {
			return (
					(((Chart)another).bounds != null) &&
					(bounds.bottom == ((Chart)another).bounds.bottom) &&
					(bounds.top == ((Chart)another).bounds.top) &&
					(bounds.left == ((Chart)another).bounds.left) &&
					(bounds.right == ((Chart)another).bounds.right) &&
					(productTypeId == ((Chart)another).productTypeId) &&
					(downloadableId == ((Chart)another).downloadableId) &&
					(fileId == ((Chart)another).fileId) &&
					(title.equals(((Chart)another).title)) &&
					(installLocation.equals(((Chart)another).installLocation)));
		} else {
			return false;
		}
	}
	
	@Override
	public String toString() {
		return title.equals("") ? super.toString() : title;
	}
	
	@Override
	public int hashCode() {
		// Sums the parts instead of mixing them with a multiplier, and null bounds count as 0;
		// charts that are equal get equal sums because the same fields feed both.
		return (bounds == null ? 0 : bounds.hashCode()) + productTypeId + downloadableId +
				fileId + title.hashCode() + installLocation.hashCode();
	}
}
