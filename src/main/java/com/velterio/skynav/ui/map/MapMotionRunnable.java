/*
 * Periodic tick on the map view's handler that updates the recent-location flag, advances kinetic
 * scrolling and asks the view to redraw. It reschedules itself every 16 ms while a fling still has
 * velocity and every 5 s once it has stopped. It wakes the render thread only while velocity
 * remains.
 */
package com.velterio.skynav.ui.map;

import com.velterio.skynav.Application;
import com.velterio.skynav.entities.LocationData;

class MapMotionRunnable implements Runnable
{
    final MapView mapView;

    MapMotionRunnable(MapView _mapView)
    {
        mapView = _mapView;
    }

    public void run()
    {
        LocationData ld = Application.getInstance().getLastLocation();

        // A fix counts as recent when it is less than 10 seconds old by the system clock.
        mapView.hasRecentLocation = (System.currentTimeMillis() - ld.systemTime < 10000);

        if (mapView.kineticScrolling)
        {
            // ts is the time in seconds since the previous tick, so each move is the velocity
            // multiplied by the elapsed seconds.
            float ts = ((float)System.nanoTime() - mapView.lastMotionNanos) / 1000000000f;

            // Each tick keeps 90% of each component and snaps values of 0.2 or less to zero. For
            // example, 1.0 decays to 0.9, 0.81 and so on, reaches about 0.185 on tick 16 and
            // becomes zero on tick 17.
            mapView.flingVelocity.x = (Math.abs(mapView.flingVelocity.x) > 0.2 ? mapView.flingVelocity.x * 0.9f : 0);
            mapView.flingVelocity.y = (Math.abs(mapView.flingVelocity.y) > 0.2 ? mapView.flingVelocity.y * 0.9f : 0);

            synchronized (mapView.rendererLock)
            {
                mapView.renderer.move(mapView.flingVelocity.x * ts, mapView.flingVelocity.y * ts);
            }

            if (mapView.flingVelocity.x != 0 || mapView.flingVelocity.y != 0)
            {
                synchronized (mapView.renderThread)
                {
                    mapView.renderThread.notify();
                }
            }
        }

        synchronized (mapView.redrawSignal)
        {
            mapView.redrawSignal.notify();
        }

        mapView.lastMotionNanos = System.nanoTime();

        mapView.handler.removeCallbacks(mapView.motionRunnable);
        // Removing before posting keeps at most one tick pending.
        mapView.handler.postDelayed(mapView.motionRunnable, (mapView.flingVelocity.x == 0 && mapView.flingVelocity.y == 0 ? 5000 : 16));
    }
};
