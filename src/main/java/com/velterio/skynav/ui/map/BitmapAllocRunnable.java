/*
 * Reallocates the two shared static map bitmaps, render and display, at the map view's current
 * size and fills both with white. All work runs under the view's bufferLock, the lock the render
 * loop takes before touching these bitmaps, so no buffer is swapped while the loop is reading or
 * replacing it. If allocating the pair runs out of memory, each missing bitmap is retried on its
 * own, so a partial success can leave one buffer set and the other null.
 */
package com.velterio.skynav.ui.map;

import android.graphics.Bitmap;
import android.graphics.Color;

class BitmapAllocRunnable implements Runnable
{
    final MapView mapView;

    BitmapAllocRunnable(MapView _mapView)
    {
        mapView = _mapView;
    }

    public void run()
    {
        synchronized (mapView.bufferLock)
        {
            // Old bitmaps are recycled before new ones are made so their pixel memory can be
            // released first. System.gc then asks for a collection before the next large
            // allocation.
            if (MapView.renderBuffer.bitmap != null)
            {
                MapView.renderBuffer.bitmap.recycle();
                System.gc();
            }
            if (MapView.displayBuffer.bitmap != null)
            {
                MapView.displayBuffer.bitmap.recycle();
                System.gc();
            }

            int width = mapView.getWidth2();
            int height = mapView.getHeight2();

            try
            {
                MapView.renderBuffer.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                MapView.displayBuffer.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                if (MapView.renderBuffer.bitmap != null && !MapView.renderBuffer.bitmap.isRecycled())
                {
                    MapView.renderBuffer.bitmap.eraseColor(Color.WHITE);
                }
                if (MapView.displayBuffer.bitmap != null && !MapView.displayBuffer.bitmap.isRecycled())
                {
                    MapView.displayBuffer.bitmap.eraseColor(Color.WHITE);
                }
            }
            catch (OutOfMemoryError e)
            {
                // Probably out of memory
                MapView.renderBuffer.bitmap = null;
                MapView.displayBuffer.bitmap = null;
                System.gc();
            }
            // After a failed pair allocation both fields are null, and each buffer gets one more
            // separate attempt. A second OutOfMemoryError leaves that field null, and the render
            // loop checks for null before drawing.
            if (MapView.renderBuffer.bitmap == null)
            {
                try
                {
                    MapView.renderBuffer.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                    if (MapView.renderBuffer.bitmap != null && !MapView.renderBuffer.bitmap.isRecycled())
                    {
                        MapView.renderBuffer.bitmap.eraseColor(Color.WHITE);
                    }
                }
                catch (OutOfMemoryError e)
                {
                    // Probably out of memory
                    MapView.renderBuffer.bitmap = null;
                    System.gc();
                }
            }
            if (MapView.displayBuffer.bitmap == null)
            {
                try
                {
                    MapView.displayBuffer.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                    if (MapView.displayBuffer.bitmap != null && !MapView.displayBuffer.bitmap.isRecycled())
                    {
                        MapView.displayBuffer.bitmap.eraseColor(Color.WHITE);
                    }
                }
                catch (OutOfMemoryError e)
                {
                    // Probably out of memory
                    MapView.displayBuffer.bitmap = null;
                    System.gc();
                }
            }
        }
    }
};
