package com.velterio.skynav.ui.map.overlays;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Canvas;
import android.util.TypedValue;
import android.view.MotionEvent;

import com.velterio.skynav.MercatorProjection;
import com.velterio.skynav.entities.AirSigmet;
import com.velterio.skynav.entities.Airport;
import com.velterio.skynav.entities.Airspace;
import com.velterio.skynav.entities.Intersection;
import com.velterio.skynav.entities.Metar;
import com.velterio.skynav.entities.Navaid;
import com.velterio.skynav.entities.Tfr;
import com.velterio.skynav.entities.UserWaypoint;
import com.velterio.skynav.entities.Waypoint;
import com.velterio.skynav.traffic.TrafficManager;
import com.velterio.skynav.traffic.TrafficTarget;
import com.velterio.skynav.ui.map.AirSigmetQuickInfoFragment;
import com.velterio.skynav.ui.map.AirportQuickInfoFragment;
import com.velterio.skynav.ui.map.DataManager;
import com.velterio.skynav.ui.map.IntersectionQuickInfoFragment;
import com.velterio.skynav.ui.map.MapView2;
import com.velterio.skynav.ui.map.MetarQuickInfoFragment;
import com.velterio.skynav.ui.map.NavaidQuickInfoFragment;
import com.velterio.skynav.ui.map.QuickInfoMenuDialogFragment;
import com.velterio.skynav.ui.map.TfrQuickInfoFragment;
import com.velterio.skynav.ui.map.TrafficQuickInfoFragment;
import com.velterio.skynav.ui.map.UserWaypointQuickInfoFragment;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

/**
 * MapView overlay that receives single tap and long press and provides single point
 * touch handling.
 */
public class TouchHandlerOverlay extends Overlay
{
	final MapView2 mapView;
	private final Context context;

	/**
	 * Constructs the overlay.
	 * @param context The context.
	 * @param mapView The map view.
	 */
	public TouchHandlerOverlay(Context context, MapView2 mapView)
	{
		super(new DefaultResourceProxyImpl(context));
		this.context = context;
		this.mapView = mapView;
	}
	
	/**
	 * Nothing is drawn; this overlay exists only to receive touch events.
	 */
	@Override
	protected void draw(Canvas pCanvas, MapView pMapView, boolean pShadow) { }

	/**
	 * Handles single tap event. Shows information pop-up.
	 */
	@Override
	public boolean onSingleTapConfirmed(MotionEvent e, MapView pMapView) 
	{
		handleTapAt(e.getX(), e.getY());
		// Returning true marks the tap as handled, so osmdroid does not pass it to the overlays
		// below this one.
		return true;
	}
	
	/**
	 * Handles long press event. Opens context menu.
	 */
	@Override
	public boolean onLongPress(MotionEvent e, MapView pMapView) 
	{
		mapView.showContextMenu();
		return true;
	}
	
	/**
	 * Handles the tap and displays a proper info pop-up, which might be a menu
	 * of the items found.
	 * @param x The x coordinate.
	 * @param y The y coordinate.
	 */
	private void handleTapAt(float x, float y)
	{
		// Get the applicable data at the point the user touched
		GeoPoint gp = (GeoPoint) mapView.getProjection().fromPixels((int)x, (int)y);
		// E6 values are millionths of a degree, e.g. 47123456 / 1e6 = 47.123456 degrees.
		double lat = gp.getLatitudeE6() / 1e6;
		double lon = gp.getLongitudeE6() / 1e6;
		
		DataManager dm = mapView.getDataManager();
		// These area queries take only the point, with no search radius, and return items whose
		// area contains it.
		List<Tfr> tfrs = dm.getTFRsFromPoint(lat, lon);
		List<Airspace> airspaces = dm.getAirspaceFromPoint(lat, lon, true);
		List<AirSigmet> airmets = dm.getAirSigmetsFromPoint(lat, lon);
		
		// get a sensible radius to search waypoints within
		int radius = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, context.getResources().getDisplayMetrics());
		// Two points on the same screen row, radius pixels apart, give the tolerance in Mercator x
		// units at the current zoom. It stays 25 dp on screen whatever the zoom.
		GeoPoint gp2 = (GeoPoint) mapView.getProjection().fromPixels(0, 0);
		GeoPoint gp3 = (GeoPoint) mapView.getProjection().fromPixels(radius, 0);
		double x0 = MercatorProjection.lonToX(gp2.getLongitudeE6() / 1e6);
		double x1 = MercatorProjection.lonToX(gp3.getLongitudeE6() / 1e6);
		double dist = x1 - x0;

		// Get a list of nearby waypoints
		List<Waypoint> waypoints = dm.getNearestWaypoints(lat, lon, dist);
		List<Metar> metars = dm.getMetarsFromPoint(lat, lon, dist);
		List<TrafficTarget> traffic = TrafficManager.getInstance().getNearestTraffic(lat, lon, dist);
		show(airspaces, waypoints, metars, tfrs, airmets, traffic);
	}

	/**
	 * Shows the waypoints a search found as a tap on them shows them.
	 * @param waypoints The waypoints found.
	 */
	public void showWaypoints(List<Waypoint> waypoints)
	{
		show(new ArrayList<Airspace>(), waypoints, new ArrayList<Metar>(), new ArrayList<Tfr>(), new ArrayList<AirSigmet>(), new ArrayList<TrafficTarget>());
	}

	/**
	 * Shows the quick info of the one thing found, or the menu of all of them.
	 */
	private void show(List<Airspace> airspaces, List<Waypoint> waypoints, List<Metar> metars, List<Tfr> tfrs, List<AirSigmet> airmets, List<TrafficTarget> traffic)
	{
		List<Object> pois = new ArrayList<Object>();
		// pois is only counted, or read when it holds one item; the menu below gets each category
		// list on its own.
		pois.addAll(airspaces);
		pois.addAll(waypoints);
		pois.addAll(metars);
		pois.addAll(tfrs);
		pois.addAll(airmets);
		pois.addAll(traffic);
		
		// Decide if we're going to show the quick info or present
		// a dialog with a bunch of stuff
		if(pois.size() == 1 && !(pois.get(0) instanceof Tfr) && !(pois.get(0) instanceof Airspace))
		{
			showQuickInfo(pois.get(0));
		}
		else if(pois.size() >= 1)
		{
			QuickInfoMenuDialogFragment df = new QuickInfoMenuDialogFragment();
			df.setAirmets(airmets).setAirspaces(airspaces).setMetars(metars).setTfrs(tfrs).setWaypoints(waypoints).setTraffic(traffic);
			df.setOnSelectedListener(new QuickInfoSelectionListener(this));
			// The context passed to the constructor must be an Activity, or this cast throws.
			df.show(((Activity)context).getFragmentManager(), null);
		}
	}
	
	/**
	 * Displays the correct quick info for the passed in object.
	 * @param selection The object.
	 */
	final void showQuickInfo(Object selection)
	{
		// The map view's context must be an Activity, or this cast throws.
		FragmentManager fm = ((Activity)mapView.getContext()).getFragmentManager();
		
		DialogFragment infoFragment = null;
		// The first matching type wins. A type not listed here leaves infoFragment null, and
		// nothing is shown.
		if(selection instanceof Airport) infoFragment = AirportQuickInfoFragment.newInstance((Airport)selection);
		else if(selection instanceof UserWaypoint) infoFragment = UserWaypointQuickInfoFragment.newInstance((UserWaypoint)selection);
		else if(selection instanceof Navaid) infoFragment = NavaidQuickInfoFragment.newInstance((Navaid) selection);
		else if(selection instanceof Intersection) infoFragment = IntersectionQuickInfoFragment.newInstance((Intersection) selection);
		else if(selection instanceof Tfr) infoFragment = TfrQuickInfoFragment.newInstance((Tfr) selection);
		else if(selection instanceof Metar) infoFragment = MetarQuickInfoFragment.newInstance((Metar) selection);
		else if(selection instanceof AirSigmet) infoFragment = AirSigmetQuickInfoFragment.newInstance((AirSigmet) selection);
		else if(selection instanceof TrafficTarget) infoFragment = TrafficQuickInfoFragment.newInstance((TrafficTarget) selection);
		
		if(infoFragment != null) infoFragment.show(fm, "quick_info");
	}
}
