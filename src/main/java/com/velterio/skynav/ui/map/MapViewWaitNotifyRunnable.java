/*
 * Notifies both map view render threads under their own monitors; if either thread is null,
 * synchronized throws NullPointerException.
 */
package com.velterio.skynav.ui.map;

class MapViewWaitNotifyRunnable implements Runnable {
    final MapView view;
    MapViewWaitNotifyRunnable(MapView view) { this.view = view; }
    public void run() {
        synchronized (view.mapRenderThread) { view.mapRenderThread.notify(); }
        synchronized (view.renderThread) { view.renderThread.notify(); }
    }
}
