/*
 * Supplies new 256 x 256 ARGB bitmaps to the generic pool. When memory runs out it logs, requests
 * a collection and returns null.
 */
package com.velterio.skynav.tiles;

import android.graphics.Bitmap;
import android.util.Log;

import com.velterio.skynav.GenericPool;

final class BitmapPool extends GenericPool<Bitmap>
{
	@Override
	protected Bitmap onAllocatePoolItem()
	{
		Bitmap b = null;

		try
		{
			b = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
		}
		catch(OutOfMemoryError e)
		{
			Log.e("SkyNav", "OOM allocating terrain warning bitmap!");
			System.gc();
		}
				
		return b;
	}
}
