/*
 * Holds the map's overlay data and answers which items lie at or near a point. The constructor
 * starts a waypoint thread and a runway thread that both receive this object. They are woken
 * through notify on their own Thread monitors: updateData wakes the waypoint thread, and
 * stopUpdates wakes both. Each query holds lock while it scans a list and copies the matches into
 * a new list. Airspaces and AIR/SIGMETs are tested in the map view's projected pixel space, TFRs
 * in MercatorProjection space, and METARs and waypoints by distance in meters.
 */
package com.velterio.skynav.ui.map;

import android.graphics.Point;
import android.location.Location;

import com.velterio.skynav.LevenshteinDistance;
import com.velterio.skynav.MercatorProjection;
import com.velterio.skynav.adsb.GroundStation;
import com.velterio.skynav.entities.AirSigmet;
import com.velterio.skynav.entities.Airport;
import com.velterio.skynav.entities.Airspace;
import com.velterio.skynav.entities.Metar;
import com.velterio.skynav.entities.Obstacle;
import com.velterio.skynav.entities.RectD;
import com.velterio.skynav.entities.Runway;
import com.velterio.skynav.entities.Tfr;
import com.velterio.skynav.entities.Waypoint;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryCollection;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.geom.PrecisionModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.osmdroid.util.GeoPoint;

public class DataManager {

    /**
     * Monitor that every query below holds while scanning the lists.
     */
    public  Object lock = new Object();
    /**
     * Lists stay null until loaded; the queries treat null as empty and return an empty list.
     */
    public  volatile List<Waypoint> waypoints = null;
    public  volatile List<Airport> airports = null;
    public  volatile List<Tfr> tfrs = null;
    public  volatile List<Metar> metars = null;
    public  volatile List<AirSigmet> airSigmets = null;
    public  volatile List<Airspace> airspaces = null;
    public  volatile List<Airspace> secondaryAirspaces = null;
    public  volatile List<Obstacle> obstacles = null;
    public  volatile Map<Integer, List<Runway>> runways = null;
    public  volatile GroundStation[] groundStations = null;

    /**
     * Set through the showInactive methods; volatile so another thread sees the new value without
     * locking.
     */
    volatile boolean showInactiveTFRs = false;
    volatile boolean showInactiveAirSigmets = false;
    /**
     * Visible area in degrees, top-left longitude and latitude then bottom-right, written by
     * updateData together with zoomLevel before it wakes the waypoint thread.
     */
    volatile RectD viewBounds = null;
    volatile int zoomLevel;
    volatile boolean stopped = false;
    /**
     * Set under the thread's monitor before each notify that asks it for a pass, and cleared by
     * that thread as it takes the request, so a request made while a pass runs is not lost.
     */
    boolean waypointUpdatePending = false;
    /**
     * Same handshake as waypointUpdatePending, on runwayThread's monitor.
     */
    boolean runwayUpdatePending = false;

    Thread waypointThread;
    Thread runwayThread;

    final MapView2 mapView;

    public DataManager(MapView2 mapView) {
        waypointThread = new Thread(new DataUpdateRunnable(this), "waypoint data update");
        runwayThread = new Thread(new RunwayUpdater(this), "runway data update");
        waypointThread.start();
        runwayThread.start();
        this.mapView = mapView;
    }

    /**
     * Returns the longest shared leading run of characters with every AREA removed; e.g. NORTH
     * AREA A and NORTH AREA B share NORTH AREA plus a space, which becomes NORTH followed by two
     * spaces.
     */
    private String commonPrefix(String s1, String s2) {
        int len = Math.min(s1.length(), s2.length());
        StringBuilder prefix = new StringBuilder(len);
        for (int i = 0; i < len; i++) {
            char c1 = s1.charAt(i);
            char c2 = s2.charAt(i);
            if (c1 == c2) {
                prefix.append(s1.charAt(i));

            }
            else {
                break;
            }
        }

        return prefix.toString().replace("AREA", "");
    }

    /**
     * Determines if two airspace names are similar by comparing their first 5 letters and computing
     * the Levenshtein distance of the entire name, applying a threshold value of 10 edits.
     */
    private boolean isSimilarName(String s1, String s2) {

        // Names shorter than 5 characters are compared only over the shorter length, so an empty
        // name passes this check and is judged by edit distance alone.
        int comparisonLength = Math.min(5, Math.min(s1.length(), s2.length()));

        for (int i = 0; i < comparisonLength; i++) {
            char c1 = s1.charAt(i);
            char c2 = s2.charAt(i);
            if (c1 != c2) {
                return false;
            }
        }

        return LevenshteinDistance.computeLevenshteinDistance(s1, s2) < 10;
    }

    public List<AirSigmet> getAirSigmetsFromPoint(double latitude, double longitude) {
        // Degrees are truncated to integer microdegrees because the projection takes E6 values;
        // the stored bounds must be in the same pixel space.
        Point projected = mapView.getProjection().toMapPixelsProjected((int)(latitude * 1E6), (int)(longitude * 1E6), null);
        List<AirSigmet> list = new ArrayList<AirSigmet>();
        GeometryFactory factory = new GeometryFactory(new PrecisionModel(PrecisionModel.FLOATING));
        Coordinate c = new Coordinate(projected.x, projected.y);
        com.vividsolutions.jts.geom.Point p = factory.createPoint(c);
        synchronized (lock) {
            if (airSigmets != null)
            for (AirSigmet airSigmet : airSigmets) {
                if (airSigmet.bounds.contains(p)) {
                    list.add(airSigmet);
                }
            }
        }
        return list;
    }

    public List<Airspace> getAirspaceFromPoint(double latitude, double longitude, boolean mergeDuplicates) {
        Point projected = mapView.getProjection().toMapPixelsProjected((int)(latitude * 1E6), (int)(longitude * 1E6), null);
        List<Airspace> list = new ArrayList<Airspace>();
        GeometryFactory factory = new GeometryFactory(new PrecisionModel(PrecisionModel.FLOATING));
        Coordinate c = new Coordinate(projected.x, projected.y);
        com.vividsolutions.jts.geom.Point p = factory.createPoint(c);
        synchronized (lock) {
            // An exception from one geometry's contains test skips only that airspace, and the
            // scan goes on.
            if (airspaces != null)
            for (Airspace airspace : airspaces) {
                try {
                    if (airspace.geometry.contains(p)) {
                        list.add(airspace);
                    }
                }
                catch (Exception e) {

                }
            }


        // Secondary airspaces are appended after the primary ones, within the same lock.
        if (secondaryAirspaces != null)
            for (Airspace airspace : secondaryAirspaces) {
                try {
                    if (airspace.geometry.contains(p)) {
                        list.add(airspace);
                    }
                } catch (Exception e) {

                }
            }
        }

        //sort the list by floor altitude
        Collections.sort(list, new AirspaceFloorComparator(this));

        // Walks from the highest floor down, so removing index i never shifts entries still to be
        // visited. When neighbors share a class and have similar names, the lower one takes the
        // upper one's ceiling and their common prefix as its name, and the upper one is dropped;
        // e.g. 0-3000 and 3000-10000 become 0-10000, and a third stacked layer then merges in too.
        // The lower Airspace object is changed in place, and it is the same object held in the
        // airspaces lists.
        if (mergeDuplicates) {
            //remove duplicates by class/name
            for (int i = list.size() - 1; i > 0; i--) {
                Airspace currentLevel = list.get(i);
                Airspace higherLevel = list.get(i - 1);
                if (currentLevel.airspaceClass.equals(higherLevel.airspaceClass)) {
                    if (isSimilarName(currentLevel.name, higherLevel.name)) {
                        higherLevel.ceiling = currentLevel.ceiling;
                        higherLevel.name = commonPrefix(currentLevel.name, higherLevel.name);
                        list.remove(i);
                    }
                }
            }

        }

        return list;

    }

    public List<Metar> getMetarsFromPoint(double latitude, double longitude, double dist) {
        List<Metar> list = new ArrayList<Metar>();
        Location l = new Location("");
        l.setLatitude(latitude);
        l.setLongitude(longitude);
        // One Location is reused and overwritten for each METAR.
        Location l2 = new Location("");
        synchronized (lock) {
            if (metars != null)
            for (Metar metar : metars) {
                l2.setLatitude(metar.coords.y);
                l2.setLongitude(metar.coords.x);
                // distanceTo returns meters, so dist is a radius in meters and an item exactly at
                // dist is left out; coords holds longitude in x and latitude in y.
                if (l.distanceTo(l2) < dist) {
                    list.add(metar);
                }
            }
        }
        return list;
    }

    public List<Waypoint> getNearestWaypoints(double latitude, double longitude, double dist) {
        List<Waypoint> list = new ArrayList<Waypoint>();
        Location l = new Location("");
        l.setLatitude(latitude);
        l.setLongitude(longitude);
        synchronized (lock) {
            if (waypoints != null)
            for (Waypoint wp : waypoints) {
                Location l2 = wp.getLocation();
                if (l.distanceTo(l2) < dist) {
                    list.add(wp);
                }
            }
        }
        return list;
    }

    public List<Tfr> getTFRsFromPoint(double latitude, double longitude) {

        List<Tfr> list = new ArrayList<>();
        GeometryFactory factory = new GeometryFactory(new PrecisionModel(PrecisionModel.FLOATING));
        // TFR shapes are tested in MercatorProjection coordinates, not the map view's pixels, so
        // the point is converted the same way.
        Coordinate c = new Coordinate(MercatorProjection.lonToX(longitude), MercatorProjection.latToY(latitude));
        com.vividsolutions.jts.geom.Point p = factory.createPoint(c);
        synchronized (lock) {
            if (tfrs != null)
                for (Tfr tfr : tfrs) {
                    try {
                        if (tfr.geometry.contains(p)) {
                            list.add(tfr);
                        }
                    } catch (Exception e) {

                    }
                }

        }

        return list;

    }


    /**
     * Overwrites each polygon's coordinates in place, turning x longitude and y latitude in
     * degrees into projected map pixels; running it again on the same list would project pixel
     * values a second time. Every member of each geometry collection must be a Polygon, or the
     * cast throws.
     */
    protected void projectCoordinates(List<Airspace> airspaces) {

            Point point = new Point();
            for (Airspace airspace : airspaces) {
                GeometryCollection gc = airspace.geometry;
                for (int i = 0; i < gc.getNumGeometries(); i++) {
                    Polygon polygon = (Polygon) gc.getGeometryN(i);

                    final Coordinate[] coords = polygon.getCoordinates();

                    for (int c = 0; c < coords.length; c++) {
                        // The returned Point is passed back in as the target for the next call.
                        point = mapView.getProjection().toMapPixelsProjected((int) (coords[c].y * 1E6),
                                (int) (coords[c].x * 1E6), point);

                        coords[c].x = point.x;
                        coords[c].y = point.y;

                    }

                }

            }
        }

    public void showInactiveAirSigmets(boolean value) {
        showInactiveAirSigmets = value;
    }

    public void showInactiveTFRs(boolean value) {
        showInactiveTFRs = value;
    }

    /**
     * notify needs the thread object's monitor, hence the synchronized blocks; stopped is set
     * first so a woken thread already sees it.
     */
    public void stopUpdates() {
        stopped = true;
        synchronized (waypointThread) {
            waypointThread.notify();
        }
        synchronized (runwayThread) {
            runwayThread.notify();
        }
    }

    /**
     * Records the current view corners in degrees and the zoom level, then asks only the waypoint
     * thread for a pass.
     */
    public void updateData() {

        org.osmdroid.views.MapView.Projection proj = mapView.getProjection();
        // fromPixels at 0,0 and at width,height give the corners as E6 points, which are divided
        // down to degrees.
        GeoPoint topLeft = (GeoPoint) proj.fromPixels(0, 0);
        GeoPoint bottomRight = (GeoPoint) proj.fromPixels(mapView.getWidth(), mapView.getHeight());
        viewBounds = new RectD(topLeft.getLongitudeE6() / 1E6d, topLeft.getLatitudeE6() / 1E6d,
                bottomRight.getLongitudeE6() / 1E6, bottomRight.getLatitudeE6() / 1E6);
        zoomLevel = mapView.getZoomLevel();

        synchronized (waypointThread) {
            waypointUpdatePending = true;
            waypointThread.notify();
        }

    }
}
