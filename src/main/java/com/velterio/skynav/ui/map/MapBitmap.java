/*
 * Holds a bitmap with its top-left and bottom-right PointD corners, each created up front.
 */
package com.velterio.skynav.ui.map;

import android.graphics.Bitmap;

import com.velterio.skynav.entities.PointD;

public class MapBitmap {
	public Bitmap bitmap;
   public PointD topLeft = new PointD();
   public PointD bottomRight = new PointD();
}
