/*
 * Toggles a RulerOverlay's measuring state from its last two-finger touch event. Turning it on
 * places both ruler endpoints under the two fingers and ties each pointer to its endpoint. Turning
 * it off clears the pointer links.
 */
package com.velterio.skynav.ui.map.overlays;

import com.velterio.skynav.entities.Coordinate;

import org.osmdroid.util.GeoPoint;

class RulerToggleTask implements Runnable
{
    final RulerOverlay overlay;

    RulerToggleTask(final RulerOverlay overlay) {
        this.overlay = overlay;
    }
    
    @Override
    public void run() {
        overlay.measuring = !overlay.measuring;
        if (overlay.measuring) {
            final GeoPoint geoPointFromScreenCoords = (GeoPoint) overlay.mapView.getProjection().fromPixels((int)overlay.lastEvent.getX(0), (int)overlay.lastEvent.getY(0));
            // E6 values are integer microdegrees, so dividing by 1000000.0 gives degrees, e.g.
            // 47500000 becomes 47.5; x holds longitude and y latitude.
            overlay.endpoints[0].x = geoPointFromScreenCoords.getLongitudeE6() / 1000000.0;
            overlay.endpoints[0].y = geoPointFromScreenCoords.getLatitudeE6() / 1000000.0;
            final GeoPoint geoPointFromScreenCoords2 = (GeoPoint) overlay.mapView.getProjection().fromPixels((int)overlay.lastEvent.getX(1), (int)overlay.lastEvent.getY(1));
            overlay.endpoints[1].x = geoPointFromScreenCoords2.getLongitudeE6() / 1000000.0;
            overlay.endpoints[1].y = geoPointFromScreenCoords2.getLatitudeE6() / 1000000.0;
            // pointerCoords is indexed by pointer id, not pointer index, so later moves of either
            // finger find their own endpoint; lastEvent must carry at least two pointers for the
            // getX(1) and getY(1) calls above.
            overlay.pointerCoords[overlay.lastEvent.getPointerId(0)] = overlay.endpoints[0];
            overlay.pointerCoords[overlay.lastEvent.getPointerId(1)] = overlay.endpoints[1];
            overlay.moveTouchedEndpoints();
        }
        else {
            final Coordinate[] pointerCoords = overlay.pointerCoords;
            final Coordinate[] pointerCoords2 = overlay.pointerCoords;
            final Coordinate coordinate = null;
            pointerCoords2[1] = (pointerCoords[0] = coordinate);
        }
    }
}
