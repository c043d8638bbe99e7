/*
 * Runs a background loop that keeps the map's object lists in DataManager current. Each pass, when
 * viewBounds is set, it queries waypoints, TFRs, METARs, obstacles and SIGMET/AIRMET polygons for
 * the enabled layers. It publishes them under dataManager.lock and invalidates the map, then loads
 * and publishes airspaces the same way and invalidates again. Next it raises runwayUpdatePending
 * and notifies runwayThread. It then waits on the waypointThread monitor until
 * waypointUpdatePending or stopped is set.
 */
package com.velterio.skynav.ui.map;

import android.graphics.Point;
import android.util.Log;

import com.velterio.skynav.Application;
import com.velterio.skynav.MercatorProjection;
import com.velterio.skynav.data.AirportData;
import com.velterio.skynav.data.AirspaceData;
import com.velterio.skynav.data.NavaidData;
import com.velterio.skynav.data.ObstacleData;
import com.velterio.skynav.data.UserData;
import com.velterio.skynav.data.UserWaypointData;
import com.velterio.skynav.data.WxData;
import com.velterio.skynav.entities.AirSigmet;
import com.velterio.skynav.entities.Airport;
import com.velterio.skynav.entities.Airspace;
import com.velterio.skynav.entities.Metar;
import com.velterio.skynav.entities.Obstacle;
import com.velterio.skynav.entities.RectD;
import com.velterio.skynav.entities.Tfr;
import com.velterio.skynav.entities.Waypoint;
import com.velterio.skynav.ui.map.overlays.OverlayFactory;
import com.vividsolutions.jts.geom.Coordinate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class DataUpdateRunnable implements Runnable {
	/**
	 * Shared state. This loop reads viewBounds, zoomLevel, the show-inactive flags and the map
	 * view, and replaces the published lists.
	 */
	final DataManager dataManager;
	
	DataUpdateRunnable(DataManager manager) {
		dataManager = manager;
	}
	
	// Dedicated thread for updating map object information.
	public void run() {
		// The data objects are created once per thread and reused on every pass.
		AirportData aptData = new AirportData();			
        NavaidData navData = new NavaidData();
        UserWaypointData uwpData = new UserWaypointData();
        AirspaceData arspcData = new AirspaceData();
        ObstacleData obstData = new ObstacleData();
        UserData userData = new UserData();
       
        while (!dataManager.stopped) {
            try {                
                if (dataManager.viewBounds != null) {
                    // Airport waypoints.
                	ArrayList<Waypoint> airports = new ArrayList<Waypoint>(); 	
                	// The airports alone are published as dataManager.airports; the combined list,
                	// despite its name, holds every waypoint kind.
                	ArrayList<Airport> wps = aptData.getAirportsWithinBounds(dataManager.viewBounds, dataManager.zoomLevel);                    
                	airports.addAll(wps);
                                        
                	// User-entered waypoints.
                	airports.addAll(uwpData.getUserWaypointsWithinBounds(dataManager.viewBounds));       	
                                        
                    // Navaids, intersections.
                	if (dataManager.zoomLevel > 8) {	                    
                		airports.addAll(navData.getNavaidsWithinBounds(dataManager.viewBounds));
                		
                    	if (dataManager.mapView.getOverlayFactory().isOverlayEnabled(OverlayFactory.MapLayer.INTERSECTIONS))
                    		airports.addAll(navData.getIntersectionsWithinBounds(dataManager.viewBounds));
                	}
                	
                	// TFRs.
                	List<Tfr> tfrs = new ArrayList<Tfr>();
                	if (dataManager.mapView.getOverlayFactory().isOverlayEnabled(OverlayFactory.MapLayer.TFRS))
                		tfrs = WxData.getInstance().getTfrAreas(dataManager.viewBounds, dataManager.showInactiveTFRs);
                	
                	// METARs.
                	List<Metar> metars = new ArrayList<Metar>();
                	if (dataManager.mapView.getOverlayFactory().isOverlayEnabled(OverlayFactory.MapLayer.METARS))
                		metars = WxData.getInstance().getMetars(dataManager.viewBounds, dataManager.zoomLevel);
                	                	
                	// Obstacles.
                	ArrayList<Obstacle> obstacles = new ArrayList<Obstacle>();
                	if (dataManager.mapView.getOverlayFactory().isOverlayEnabled(OverlayFactory.MapLayer.OBSTACLES)) {                		
                		// Obstacles are centred on the last known position, not on viewBounds.
                		double lat = Application.getInstance().getLastLocation().latitude;
                		double lon = Application.getInstance().getLastLocation().longitude;

                		// Roughly 20nm around the current position.
                		RectD nearby_bounds = new RectD(lon-.35, lat+.35, lon+.35, lat-.35);
			        	int altLimit = (int) Application.getInstance().getLastLocation().altitude - 610; // Subtract ~2k ft.
			        	obstacles = obstData.getObstaclesWithinBounds(nearby_bounds, altLimit);
                	}
                	
                	// SIGMETs, AIRMETs
                	List<AirSigmet> sigmets = new ArrayList<AirSigmet>();
                	if (dataManager.mapView.getOverlayFactory().isOverlayEnabled(OverlayFactory.MapLayer.SIGMETS) ||
                    		dataManager.mapView.getOverlayFactory().isOverlayEnabled(OverlayFactory.MapLayer.AIRMET_SIERRA) ||
                    		dataManager.mapView.getOverlayFactory().isOverlayEnabled(OverlayFactory.MapLayer.AIRMET_TANGO) ||
                    		dataManager.mapView.getOverlayFactory().isOverlayEnabled(OverlayFactory.MapLayer.AIRMET_ZULU)) {
                		// The inverse of showInactiveAirSigmets is passed here.
                		sigmets = WxData.getInstance().getAirSigmetPolygons(dataManager.viewBounds, !dataManager.showInactiveAirSigmets);
		            	
		            	// Project coordinates.
		            	Point tmp = new Point();
		                for(AirSigmet sigmet : sigmets) {
		                	double x, y;
		                	
		                	Coordinate[] coords = sigmet.bounds.getCoordinates();
		                	// Each polygon's coordinates are overwritten in place. The stored x
		                	// and y are turned back into longitude and latitude, then into map
		                	// pixels through microdegrees, e.g. latitude 37.5 becomes 37500000.
		                	// tmp is reused for every point.
		                	for (int i = 0; i < coords.length; i++) {
		                		x = MercatorProjection.xToLon((double)coords[i].x);
		                		y = MercatorProjection.yToLat((double)coords[i].y);
		                		
		                    	tmp = dataManager.mapView.getProjection().toMapPixelsProjected((int)(y*1e6),(int)(x*1e6), tmp);		                    	
		                    	coords[i].x = tmp.x;
		                    	coords[i].y = tmp.y;
		                    }
		                }		            	
                	}
			    
                	boolean enable = true;
                	
                	if (dataManager.zoomLevel < 6) {
                		enable = false;
                	}
                	
                	// All six lists are swapped in one locked block, so a reader holding the lock
                	// sees one pass's set.
                	synchronized(dataManager.lock) {
						dataManager.airports = Collections.synchronizedList(wps);
						dataManager.waypoints = Collections.synchronizedList(airports);
						dataManager.tfrs = Collections.synchronizedList(tfrs);
						dataManager.metars = Collections.synchronizedList(metars);
	                	dataManager.airSigmets = Collections.synchronizedList(sigmets);                	
	                	dataManager.obstacles = Collections.synchronizedList(obstacles);
					}
                	
                	// Points are drawn before the slower airspace query finishes.
                	dataManager.mapView.postInvalidate(); // fires main thread                   	
                	
					// Get and project airspace information. Tell waypoint thread to release.
                	List<Airspace> public_airspaces = new ArrayList<Airspace>();
                	List<Airspace> sua_airspaces = new ArrayList<Airspace>();
                	
                	// With the layer disabled, empty lists are published, which clears the
                	// previous airspaces.
                	if(dataManager.mapView.getOverlayFactory().isOverlayEnabled(OverlayFactory.MapLayer.AIRSPACE)) {
                		public_airspaces = arspcData.getAirspacePolygons(dataManager.viewBounds, dataManager.zoomLevel);
                		dataManager.projectCoordinates(public_airspaces);
                		sua_airspaces = userData.getAirspacePolygons(dataManager.viewBounds, dataManager.zoomLevel);
                		dataManager.projectCoordinates(sua_airspaces);
                	} // else it was disabled.
                	
                	synchronized(dataManager.lock) {
	                	dataManager.airspaces = Collections.synchronizedList(public_airspaces);
	                	dataManager.secondaryAirspaces = Collections.synchronizedList(sua_airspaces);
                	}
                	
                	// Ok, make the background thread move again.
                	dataManager.mapView.postInvalidate(); // fires main thread
                    
	                // notify requires holding runwayThread's monitor, and the pending flag is set
	                // under that same lock.
	                synchronized(dataManager.runwayThread) {
	                    dataManager.runwayUpdatePending = true;
	                    dataManager.runwayThread.notify();
	                }
                }
            } catch (Exception e) {
                // After an exception the pass neither notifies the runway thread nor waits.
                e.printStackTrace();
                Log.e("SkyNav", "dataUpdateRunnable: " + e.toString());
                // Retry right away without waiting for the next update request.
                continue;
            }
                            
            // A request made during the pass starts the next one at once, and a spurious wakeup
            // only waits again. With viewBounds null the thread goes straight to waiting.
            synchronized(dataManager.waypointThread) {
                try {
                    while (!dataManager.waypointUpdatePending && !dataManager.stopped)
                        dataManager.waypointThread.wait();
                    dataManager.waypointUpdatePending = false;
                } catch (Exception e) {
                	e.printStackTrace();
                    Log.e("SkyNav", "dataUpdateRunnable: " + e.toString());
                }
            }
        }
	}
}
