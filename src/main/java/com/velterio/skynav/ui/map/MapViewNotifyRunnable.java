/*
 * Wakes the map view's two render threads by calling notify on each while holding its monitor,
 * which notify requires. A null thread is skipped.
 */
package com.velterio.skynav.ui.map;

class MapViewNotifyRunnable implements Runnable {
    final MapView view;
    MapViewNotifyRunnable(MapView view) { this.view = view; }
    public void run() {
        if (view.mapRenderThread != null) {
            synchronized (view.mapRenderThread) {
                view.mapRenderThread.notify();
            }
        }
        if (view.renderThread != null) {
            synchronized (view.renderThread) {
                view.renderThread.notify();
            }
        }
    }
}
