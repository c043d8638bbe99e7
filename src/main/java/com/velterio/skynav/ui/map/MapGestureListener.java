/*
 * Translates touch gestures reported by a GestureDetector into actions on the owning MapView,
 * reading and writing the view's fields directly. When route editing is on, onDown starts a
 * waypoint drag. onScroll then either pans the map or moves that dragged waypoint, and
 * onSingleTapConfirmed hands a finished drag to the view's deferred task. Double taps and long
 * presses check the screen corners for HUD elements first, then fall back to zooming or the
 * context menu. onDown, onFling and onSingleTapConfirmed ignore input for 250 ms after the view's
 * lastZoomTime, and onDown and onScroll wake the render thread after changing state.
 */
package com.velterio.skynav.ui.map;

import android.graphics.Matrix;
import android.graphics.Point;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.velterio.skynav.Application;
import com.velterio.skynav.MercatorProjection;
import com.velterio.skynav.entities.Coordinate;
import com.velterio.skynav.entities.PointD;
import com.velterio.skynav.entities.UserWaypoint;
import com.velterio.skynav.entities.Waypoint;
import com.velterio.skynav.traffic.TrafficManager;

class MapGestureListener extends GestureDetector.SimpleOnGestureListener {
    /**
     * All handlers work through this view: touch position, drag state, renderer and threads are
     * reached through its fields.
     */
    final MapView mapView;

    MapGestureListener(MapView mapView) {
        super();
        this.mapView = mapView;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        // The tap position is stored on the view first, before the alert and corner checks below
        // read it.
        mapView.touchX = e.getX();
        mapView.touchY = e.getY();

        // Check to see if they tapped the traffic alert
        int density = (int)(mapView.displayDensity * 100.0f);
        int mapHeight = mapView.getHeight();

        // A double tap in the bottom-left 300 by 300 pixel area, while a traffic alert is active
        // and not yet shown, only marks the alert as shown and consumes the gesture without
        // zooming.
        if (!mapView.trafficAlertShown &&
                TrafficManager.getInstance().trafficAlert() &&
                mapView.touchX < 300 &&
                mapView.touchY < mapHeight &&
                mapView.touchY > mapHeight - 300) {
            mapView.trafficAlertShown = true;
            return true;
        }

        boolean handled = false;

        // The four corners are tested in order top-left, top-right, bottom-left, bottom-right, and
        // the matching HUD element's onTapped result decides whether the tap is consumed.
        if (mapView.touchX < density && mapView.touchY < density) {
            handled = mapView.hudRenderer.getTopLeft().onTapped(mapView.getContext());
        }
        else if (mapView.touchX > (mapView.getWidth() - density) && mapView.touchY < density) {
            handled = mapView.hudRenderer.getTopRight().onTapped(mapView.getContext());
        }
        else if (mapView.touchX < density && mapView.touchY > (mapView.getHeight() - density)) {
            handled = mapView.hudRenderer.getBottomLeft().onTapped(mapView.getContext());
        }
        else if (mapView.touchX > (mapView.getWidth() - density) && mapView.touchY > (mapView.getHeight() - density)) {
            handled = mapView.hudRenderer.getBottomRight().onTapped(mapView.getContext());
        }

        // When no corner element handled the tap, the map is positioned on the tapped coordinate
        // (y passed before x) and then zoomed in.
        if (!handled) {
            Coordinate coord = mapView.getTappedLatLon();
            mapView.setMapPosition(coord.y, coord.x);
            mapView.zoomIn();
        }

        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Presses that start within 250 ms after lastZoomTime are consumed without any other
        // effect.
        if (mapView.lastZoomTime > System.currentTimeMillis() - 250)
            return true;

        // The point is mapped from screen coordinates through the view's transform, and that
        // mapped point is used for both the waypoint and the leg hit tests.
        Point pt = mapView.transformPoint(e.getX(), e.getY());

        mapView.touchX = e.getX();
        mapView.touchY = e.getY();

        if (mapView.routeEditingEnabled) {
            // A press on an existing waypoint selects it for dragging; dirty is cleared here so
            // that only an inserted waypoint marks the press as a change.
            mapView.draggedWaypoint = mapView.mapRenderer.isPointNearWaypoint(pt.x, pt.y);
            mapView.dirty = false;

            if (mapView.draggedWaypoint == null) {
                // Failing that, a press on a route leg inserts a new user waypoint at the touch
                // point, right after that leg's waypoint, and makes it the dragged one.
                Waypoint leg = mapView.mapRenderer.isPointOnLeg(pt.x, pt.y);

                if (leg != null) {
                    UserWaypoint wp = new UserWaypoint();
                    wp.setCoordinates(mapView.getTappedLatLon());
                    wp.setName("USERWP");
                    // This check has to run before the insert: if the leg starts at the route's
                    // previous waypoint, the inserted point then becomes the next waypoint.
                    boolean setNextWaypoint = Application.getInstance().getActiveRoute().getPreviousWaypoint() == leg;
                    Application.getInstance().getActiveRoute().addWaypointAfter(leg, wp);
                    if (setNextWaypoint) {
                        Application.getInstance().getActiveRoute().setNextWaypoint(wp);
                    }
                    mapView.draggedWaypoint = wp;
                    mapView.dirty = true;
                    mapView.pendingWaypoint = null;
                }
            } else {
                // pendingWaypoint keeps the original while a user waypoint copy at the same
                // coordinates takes its place; the copy is added after the original before the
                // original is removed, so it lands in the same route position.
                mapView.pendingWaypoint = mapView.draggedWaypoint;

                // Instead of moving the waypoint, replace it with a new user waypoint
                // at the same position

                UserWaypoint wp = new UserWaypoint();
                wp.setName("USERWP");
                wp.setCoordinates(new Coordinate(mapView.draggedWaypoint.getCoordinates().x,
                        mapView.draggedWaypoint.getCoordinates().y));
                Application.getInstance().getActiveRoute().addWaypointAfter(mapView.draggedWaypoint, wp);
                Application.getInstance().getActiveRoute().removeWaypoint(mapView.draggedWaypoint);

                mapView.draggedWaypoint = wp;
            }

            // pendingCoordinate is taken from whichever waypoint ended up held, whether inserted
            // on a leg or copied from an existing waypoint.
            if (mapView.draggedWaypoint != null) {
                mapView.pendingCoordinate = mapView.draggedWaypoint.getCoordinates();
            }
        }

        // Notifying the render thread's monitor wakes any thread waiting on it, so the changed
        // drag state gets drawn.
        synchronized (mapView.renderThread) {
            mapView.renderThread.notify();
        }

        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (mapView.lastZoomTime > System.currentTimeMillis() - 250)
            return true;

        // Flings are ignored while a waypoint is being dragged.
        if (mapView.draggedWaypoint == null) {
            // Pan the map with the rotated fling velocity
            float[] srvc = new float[]{velocityX, velocityY};

            // Rotating the velocity by mapRotation turns screen directions into map directions,
            // and dividing by 2^zoom shrinks it as zoom grows: at zoom 10, with no rotation, a
            // 1024 px/s horizontal fling gives panDelta.x = -1024 / 1024 * 15000 = -15000.
            Matrix rmat = new Matrix();
            rmat.setRotate(mapView.mapRotation);
            rmat.mapVectors(srvc);

            mapView.panDelta.x = -srvc[0]
                    / (float) Math.pow(2, mapView.mapRenderer.getZoom()) * 15000.0f;
            mapView.panDelta.y = srvc[1]
                    / (float) Math.pow(2, mapView.mapRenderer.getZoom()) * 15000.0f;

            // Removing before posting leaves only one pending tickRunnable, however many flings
            // arrive.
            mapView.handler.removeCallbacks(mapView.tickRunnable);
            mapView.handler.post(mapView.tickRunnable);
        }

        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        // Long presses do nothing while the view reports a drag or while a waypoint is held.
        if (mapView.dragging)
            return;

        if (mapView.draggedWaypoint == null) {
            float width = (float) mapView.getWidth();
            float height = (float) mapView.getHeight();
            // Corners here are 75 density-scaled pixels, smaller than the 100 used by onDoubleTap;
            // the picker indices 0 to 3 are top-left, top-right, bottom-left and bottom-right.
            float dim = (int) (75 * mapView.displayDensity);

            float x = e.getX();
            float y = e.getY();

            mapView.touchX = x;
            mapView.touchY = y;

            // Corners pick a HUD field, anywhere else opens the context menu
            if (x < dim && y < dim) {
                mapView.showHudFieldPicker(0);
            }
            else if (x > (width - dim) && y < dim) {
                mapView.showHudFieldPicker(1);
            }
            else if (x < dim && y > (height - dim)) {
                mapView.showHudFieldPicker(2);
            }
            else if (x > (width - dim) && y > (height - dim)) {
                mapView.showHudFieldPicker(3);
            } else {
                mapView.showContextMenu();
            }
        }
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, final float distanceX, final float distanceY) {
        // With no waypoint held, scrolling pans the map and turns off GPS following; the follow
        // button is shown again unless a traffic alert is active.
        if (mapView.draggedWaypoint == null) {
            mapView.followGps = false;

            if (!TrafficManager.getInstance().trafficAlert())
                mapView.followButton.setVisibility(View.VISIBLE);

            // The map moves under bitmapLock, and the rotated scroll distance is scaled by 100000
            // / 2^zoom, so at zoom 12 an 8 px scroll moves 8 / 4096 * 100000 ≈ 195 units. x is
            // negated twice, so move receives the positive rotated x and the negated rotated y.
            synchronized (mapView.bitmapLock) {
                float[] srvc = new float[]{distanceX, distanceY};

                Matrix rmat = new Matrix();
                rmat.setRotate(mapView.mapRotation);
                rmat.mapVectors(srvc);

                float dx = -srvc[0]
                        / (float) Math.pow(2, mapView.mapRenderer.getZoom()) * 100000.0f;
                float dy = -srvc[1]
                        / (float) Math.pow(2, mapView.mapRenderer.getZoom()) * 100000.0f;

                mapView.mapRenderer.move(-dx, dy);

                synchronized (mapView.mapRenderThread) {
                    mapView.mapRenderThread.notify();
                }
            }
        } else if (mapView.draggedWaypoint != null) {

            // With a waypoint held, the finger position goes from screen pixels to projected
            // meters and then to longitude and latitude, which replace the waypoint's coordinates.
            Point pt2 = mapView.transformPoint(e2.getX(), e2.getY());
            PointD target = mapView.mapRenderer.actualScreenPixelsToMeters(pt2.x, pt2.y);

            double px2 = MercatorProjection.xToLon(target.x);
            double py2 = MercatorProjection.yToLat(target.y);

            Coordinate coord = new Coordinate(px2, py2);

            mapView.draggedWaypoint.setCoordinates(coord);
        }

        synchronized (mapView.renderThread) {
            mapView.renderThread.notify();
        }

        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        if (mapView.lastZoomTime > System.currentTimeMillis() - 250)
            return true;

        // A tap while a waypoint is held ends the edit: the view is marked busy and its deferred
        // task runs. Otherwise the objects under the transformed tap point are shown.
        if (mapView.draggedWaypoint != null) {
            mapView.busy = true;
            mapView.runDeferredTask();
        } else {
            Point pt = mapView.transformPoint(e.getX(), e.getY());
            mapView.showObjectsAt(pt.x, pt.y);
        }
        return true;
    }
}
