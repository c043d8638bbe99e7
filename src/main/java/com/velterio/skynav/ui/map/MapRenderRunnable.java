/*
 * Body of the background render thread. After an initial two-second pause it loops until
 * mapView.stopRendering is set. Each pass draws the map into the static render bitmap, then copies
 * it to the display bitmap together with the map position and metre bounds it was drawn from.
 * Buffer checks and the copy happen under bufferLock, while the render call itself runs outside
 * the lock. After each pass the loop notifies redrawSignal and waits on the renderThread object.
 * An interrupt ends the loop, after which both bitmaps are recycled and the renderer is destroyed.
 */
package com.velterio.skynav.ui.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

class MapRenderRunnable implements Runnable
{
    final MapView mapView;

    MapRenderRunnable(MapView _mapView)
    {
        mapView = _mapView;
    }

    public void run()
    {
        try
        {
            // An interrupt during this initial sleep is swallowed, so the loop still starts.
            Thread.sleep(2000);
        }
        catch (InterruptedException ie)
        {
        }

        try
        {
            int width;
            int height;

            while (!mapView.stopRendering)
            {
                synchronized (mapView.bufferLock)
                {
                    // Missing or recycled buffers are recreated here at the current size, but only
                    // when the view has a positive width and height. A zero size leaves them as
                    // they are.
                    if (MapView.renderBuffer.bitmap == null || MapView.displayBuffer.bitmap == null || MapView.renderBuffer.bitmap.isRecycled() || MapView.displayBuffer.bitmap.isRecycled())
                    {
                        width = mapView.getWidth2();
                        height = mapView.getHeight2();

                        if (width > 0 && height > 0)
                        {
                            try
                            {
                                if (MapView.renderBuffer.bitmap != null)
                                {
                                    MapView.renderBuffer.bitmap.recycle();
                                }
                                if (MapView.displayBuffer.bitmap != null)
                                {
                                    MapView.displayBuffer.bitmap.recycle();
                                }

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
                        }
                    }
                }

                // Without a usable render bitmap the loop retries at once, with no wait, until a
                // size is known and memory allows allocation.
                if (MapView.renderBuffer == null || MapView.renderBuffer.bitmap == null || MapView.renderBuffer.bitmap.isRecycled())
                {
                    continue;
                }

                width = mapView.getWidth2();
                height = mapView.getHeight2();

                synchronized (mapView.bufferLock)
                {
                    // Set the cached map position from which to render.
                    mapView.renderer.setCachedPosition();

                    // Set the cached top-left and bottom-right bounds of the map
                    MapView.renderBuffer.topLeftMeters = mapView.renderer.screenPixelsToMetersCached(0, 0);
                    MapView.renderBuffer.bottomRightMeters = mapView.renderer.screenPixelsToMetersCached(width, height);
                }

                // Pre-render the buffer
                Canvas c = null;

                // The bitmap is drawn without holding bufferLock, so the display buffer stays
                // available to the view during the render. c stays null when the bitmap is gone,
                // which skips the copy below.
                if (MapView.renderBuffer != null && MapView.renderBuffer.bitmap != null && !MapView.renderBuffer.bitmap.isRecycled())
                {
                    c = new Canvas(MapView.renderBuffer.bitmap);
                    mapView.renderer.render(c);
                }

                synchronized (mapView.bufferLock)
                {
                    // Copy the rendered buffer to the display bitmap and keep track of
                    // the map position it was rendered from.
                    if (c != null && MapView.displayBuffer.bitmap != null && !MapView.displayBuffer.bitmap.isRecycled() && MapView.renderBuffer.bitmap != null && !MapView.renderBuffer.bitmap.isRecycled())
                    {
                        // renderedMapPosition and the display bounds are only updated together
                        // with the pixels, so they describe the frame currently held in
                        // displayBuffer.
                        new Canvas(MapView.displayBuffer.bitmap).drawBitmap(MapView.renderBuffer.bitmap, 0, 0, null);

                        mapView.renderedMapPosition.x = mapView.renderer.getCachedMapPosition().x;
                        mapView.renderedMapPosition.y = mapView.renderer.getCachedMapPosition().y;

                        MapView.displayBuffer.bottomRightMeters.x = MapView.renderBuffer.bottomRightMeters.x;
                        MapView.displayBuffer.bottomRightMeters.y = MapView.renderBuffer.bottomRightMeters.y;
                        MapView.displayBuffer.topLeftMeters.x = MapView.renderBuffer.topLeftMeters.x;
                        MapView.displayBuffer.topLeftMeters.y = MapView.renderBuffer.topLeftMeters.y;
                    }
                }

                // Signal that the map should be redrawn.
                synchronized (mapView.redrawSignal)
                {
                    mapView.redrawSignal.notify();
                }

                // Sleep until woken up for the next render
                synchronized (mapView.renderThread)
                {
                    // The wait uses the same monitor that MapMotionRunnable notifies. A notify
                    // sent while this thread is rendering is not remembered, so the thread only
                    // wakes on a later notify.
                    mapView.renderThread.wait();

                    // When throttled, two notifies are needed per frame, so frames are rendered at
                    // half the wake-up rate.
                    if (mapView.throttleRendering) // Wait for a second wake-up when throttled
                        mapView.renderThread.wait();
                }
            }
        }
        catch (InterruptedException ie)
        {
        }

        // Cleanup runs both after an interrupt and after stopRendering ends the loop. The static
        // buffers are recycled and set to null, so a later allocation starts from nothing.
        if (MapView.renderBuffer != null && MapView.renderBuffer.bitmap != null && !MapView.renderBuffer.bitmap.isRecycled())
        {
            MapView.renderBuffer.bitmap.recycle();
            MapView.renderBuffer.bitmap = null;
        }
        if (MapView.displayBuffer != null && MapView.displayBuffer.bitmap != null && !MapView.displayBuffer.bitmap.isRecycled())
        {
            MapView.displayBuffer.bitmap.recycle();
            MapView.displayBuffer.bitmap = null;
        }
        System.gc();

        // The renderer is destroyed only after the bitmaps it drew into have been released.
        mapView.renderer.onDestroy();
    }
};
