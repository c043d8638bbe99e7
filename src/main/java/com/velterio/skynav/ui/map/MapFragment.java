/*
 * Runs the moving-map screen. onCreateView builds the map view, HUD and buttons, and the map's
 * layer and display settings are re-read from the default shared preferences on start, on resume
 * and on every preference change. A long press on the map leads through the context menu to route
 * edits, nearest-waypoint lists, winds aloft, VNAV setup or a new user waypoint. Map position and
 * zoom are kept in three places: the instance-state bundle, fields captured in onPause, and
 * activity preferences written in onDetach. onResume posts a flight-state task on handler and
 * starts a timestamp thread, and onPause stops both. A static runway list holds the extended
 * runways of at most one airport at a time.
 */
package com.velterio.skynav.ui.map;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.velterio.skynav.Application;
import com.velterio.skynav.ConfirmDialogFragment;
import com.velterio.skynav.MercatorProjection;
import com.velterio.skynav.R;
import com.velterio.skynav.Typefaces;
import com.velterio.skynav.UserComponent;
import com.velterio.skynav.Utility;
import com.velterio.skynav.VnavPreferencesActivity;
import com.velterio.skynav.VnavPreferencesFragment;
import com.velterio.skynav.data.AirportData;
import com.velterio.skynav.data.DTPPData;
import com.velterio.skynav.entities.Chart;
import com.velterio.skynav.entities.Coordinate;
import com.velterio.skynav.entities.LocationData;
import com.velterio.skynav.entities.PointD;
import com.velterio.skynav.entities.Route;
import com.velterio.skynav.entities.Runway;
import com.velterio.skynav.entities.UserWaypoint;
import com.velterio.skynav.entities.Waypoint;
import com.velterio.skynav.ui.dtpp.ViewDTPPActivity;
import com.velterio.skynav.ui.map.hud.HudView;
import com.velterio.skynav.ui.map.overlays.OverlayFactory;
import com.velterio.skynav.ui.map.overlays.OverlayFactory.MapLayer;
import com.velterio.skynav.ui.waypoints.EditUserWaypointActivity;
import com.velterio.skynav.ui.waypoints.NearestWaypointsFragment;
import com.velterio.skynav.ui.wx.WindsAloftSlice;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;

/**
 * Fragment that owns the map view and receives its context-menu and preference callbacks; listener
 * and task objects are built with a reference to this instance.
 */
public class MapFragment extends Fragment implements OnSharedPreferenceChangeListener {


	/**
	 * True only while the subscription expiry date read in onCreate lies after the current time;
	 * it gates the chart layers, the TFR layer and the restore of the saved active chart.
	 */
	private boolean unlocked = true;
	/**
	 * Position captured in onPause and applied once by the next onResume, which then resets it to
	 * null and the zoom to 0.
	 */
	private Coordinate savedMapPosition = null;
	private int savedMapZoom = 0;
	
	MapView2 mapView;
	Button btnTpp;
	HudView hudView;
	boolean isFlying = false;
	SharedPreferences defPrefs;
	View rootView;
	/**
	 * Read from the autoShowAptDiagram preference in onResume and again on every preference
	 * change.
	 */
	boolean autoShowAptDiagram = false;
	
	/**
	 * Set from unlocked in onCreateView; when false the chart dialog lists no charts and does not
	 * count chart layers as the active base map.
	 */
	private boolean chartsEnabled = true;
	/**
	 * Last chart passed to setActiveChart; its title is persisted under "activeChart".
	 */
	private Chart mSelectedChart = null;

    /**
     * Static, so the list is shared by every instance of this fragment and outlives any one of
     * them.
     */
    public static List<Runway> extendedRunways = new ArrayList<Runway>();
    /**
     * Works as a toggle. If the list already holds a runway of this airport, the list is simply
     * emptied. Otherwise it is replaced by this airport's runways, minus those the filter below
     * drops. If the runway lookup throws, runways stays null and the list is only emptied.
     */
    public static void activateRunwayExtensions(String airportLocationId, String airportIcao) {
        List<Runway> runways = null;
        try {
            AirportData adapter = new AirportData();
            runways = adapter.getRunways(airportIcao, airportLocationId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        boolean found = false;

        // Scans every entry without breaking; a single match is enough to turn the extensions off.
        for (Runway r : extendedRunways) {
            if (r.airportLocationId.equals(airportLocationId)
                    && r.airportIcaoIdent.equals(airportIcao)) {
                found = true;
            }
        }

        // Cleared in both cases, so runways of any other airport are dropped as well.
        extendedRunways.clear();

        if (!found && runways != null) {
            for (Runway r : runways) {
                // skip closed runways and runways without both end coordinates
                if (r.closed != null && (r.closed || r.baseEndCoordinates == null || r.recipEndCoordinates == null))
                    continue;

                extendedRunways.add(r);
            }
        }
    }

    /**
     * Removes only the runways of one airport and keeps the rest; the iterator's remove avoids a
     * ConcurrentModificationException. The parameter order here is ICAO first, unlike
     * activateRunwayExtensions.
     */
    public static void clearRunwaysForAirport(String airportIcao, String airportLocationId) {
        Iterator<Runway> iter = extendedRunways.iterator();

        while (iter.hasNext()) {
            Runway r = iter.next();
            if (r.airportIcaoIdent.equals(airportIcao) && r.airportLocationId.equals(airportLocationId)) {
                iter.remove();
            }
        }
    }

    public static Fragment newInstance() {
        return new MapFragment();
    }

    public MapFragment() { }
	
	public boolean getChartsEnabled() {
		return chartsEnabled;
	}
	
	/**
	 * Returns an empty list when charts are disabled. Otherwise the map's bounding box is
	 * projected into Mercator X/Y, and each local chart, then each downloaded chart, whose bounds
	 * overlap or contain that box (or lie inside it) is added.
	 */
	private List<Chart> getVisibleCharts() {
		if (!getChartsEnabled())
			return new ArrayList<Chart>();
		
		List<Chart> charts = new ArrayList<Chart>();
		
		List<Chart> localCharts = ChartManager.getLocalCharts();
		List<Chart> remoteCharts = ChartManager.getDownloadedCharts();
		
		BoundingBoxE6 b = mapView.getBoundingBox();
		Rect rect = new Rect();
		// Bounding-box values are microdegrees, so dividing by 1E6 gives degrees: 47530000 becomes
		// 47.53. The projected values are then truncated to int to match the chart bounds.
		rect.top = (int)MercatorProjection.latToY(b.getLatSouthE6() / 1E6);
		rect.bottom = (int)MercatorProjection.latToY(b.getLatNorthE6() / 1E6);
		rect.left = (int)MercatorProjection.lonToX(b.getLonWestE6() / 1E6);
		rect.right = (int)MercatorProjection.lonToX(b.getLonEastE6() / 1E6);
		
		for (Chart localChart : localCharts) {
			Rect chartRect = localChart.bounds;
			if (chartRect != null && localChart != null && (Rect.intersects(rect, chartRect) || rect.contains(chartRect) || chartRect.contains(rect)))
				charts.add(localChart);
		}
		
		for (Chart remoteChart : remoteCharts) {
			Rect chartRect = remoteChart.bounds;
			if (chartRect != null && remoteChart != null && (Rect.intersects(rect, chartRect) || rect.contains(chartRect) || chartRect.contains(rect)))
				charts.add(remoteChart);
		}
		
		return charts;
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}
	
	/**
	 * Shows a non-cancelable download prompt when the database version check fails, then decides
	 * whether paid features are unlocked. setHasOptionsMenu makes the framework call
	 * onCreateOptionsMenu.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UserComponent purchases = new UserComponent();
        if (!com.velterio.skynav.Utility.checkDatabaseVersion()) {
            ConfirmDialogFragment frag = new ConfirmDialogFragment();
            frag.setTitle("Database Update Available");
            frag.setMessage("This version of Naviator requires a newer database than the one present on your device.\n\nPlease download the latest Naviator database.");
            frag.setOnDialogResultListener(new ConfirmDownloadsListener(this));
            frag.setIsCancelable(false);
            frag.show(getFragmentManager(), null);
        }
		unlocked = purchases.getSubscriptionExpiryDate(false).after(new Date());
		setHasOptionsMenu(true);
	}
	
	/**
	 * Called after the context menu adds waypoints to the active route.
	 */
	private void persistActiveRoute() {
		try {
	        // Written with Java object serialization to route.obj in the external folder, where
	        // Route.saveRouteToDisk writes it. Any failure is only logged, so the file can lag the
	        // in-memory route.
	        FileOutputStream fos = new FileOutputStream(Application.getInstance().externalDir + "/route.obj");
	        ObjectOutputStream oos = new ObjectOutputStream(fos);
	
	        oos.writeObject(Application.getInstance().getActiveRoute());
	        oos.close();
		}
		catch (Exception error) {
			Log.e("SkyNav", error.toString());
		}
	}
	
	/**
	 * Finds the airport nearest to lat/lon (passed to the lookup as lon, lat), then its
	 * airport-diagram record in the current DTPP cycle. It opens dataDir/dtpp/<cycle>/<pdfName> as
	 * a PDF if that file exists, otherwise the PNG alongside it. If neither file exists, or no
	 * airport or diagram is found, nothing happens; errors are only printed.
	 */
	protected void showAirportDiagram(double lat, double lon) {
		try {
			DTPPData dtpp = DTPPData.getInstance();
			
			String cycle = dtpp.getCycle();
			
			AirportData adapter = new AirportData();
			String nearestAirport = null;
			try {
				nearestAirport = adapter.getNearestAirportIdent(lon, lat,  true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if (nearestAirport != null) {
				DTPPData.DtppRecord chart = dtpp.getAirportDgrm(nearestAirport);
				if (chart != null) {
					File pdfFile = new File(Application.getInstance().dataDir + "/dtpp/" + cycle + "/" + chart.pdfName);
					// The PNG name comes from a case-sensitive replace, so "NAME.PDF" becomes
					// "NAME.png"; a name ending in lower-case ".pdf" stays unchanged.
					File imgFile = new File(Application.getInstance().dataDir + "/dtpp/" + cycle + "/" + chart.pdfName.replace(".PDF", ".png"));
					
					if (pdfFile.exists()) {
						Utility.launchPdfIntent(getActivity(), pdfFile);
					}
					else if (imgFile.exists()) {
						launchDtppImageViewer(chart.id, imgFile.getAbsolutePath(), chart.cityName, chart.chartName);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Fragment#onActivityCreated(android.os.Bundle)
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// mapView already exists here because onCreateView runs before onActivityCreated. A saved
		// coordinate of exactly 0 on either axis, or a zoom of 0, is treated as not saved and
		// skipped.
		super.onActivityCreated(savedInstanceState);
		if (savedInstanceState != null) {
			double savedMapX = savedInstanceState.getDouble("mapX");
			double savedMapY = savedInstanceState.getDouble("mapY");
			int zoom = savedInstanceState.getInt("zoom");
			
			if (savedMapX != 0 && savedMapY != 0)
				mapView.setMapPosition(savedMapY, savedMapX);
			if (zoom != 0)
				mapView.setZoom(zoom);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mapView != null && mapView.getMapPosition() != null) {
			outState.putDouble("mapX", mapView.getMapPosition().x);
			outState.putDouble("mapY", mapView.getMapPosition().y);
			outState.putInt("zoom", mapView.getZoom());
			outState.remove("android:support:fragments");
		}
	}
	
	/**
	 * Created when the fragment is constructed and bound to that thread's looper; it runs
	 * updateChartsTask and MapSetPositionTask.
	 */
	Handler handler = new Handler();
	
	/**
	 * Returns true when the back press was used to leave route-editing mode; false tells the
	 * caller to handle back itself.
	 */
	public boolean onBackPressed() {
        if (mapView.isRouteEditingEnabled()) {
            mapView.setEnableRouteEditing(false);
            return true;
        }
        return false;
    }
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (((MapActivity)getActivity()).currentFragment != this)
			return false;
		
		Coordinate _tappedPosition = mapView.getTappedLatLon();
		Route route = Application.getInstance().getActiveRoute();
		boolean handled = true;
		switch (item.getItemId()) {
		case 0: {
			// Direct-To
			route.clear();
			
			// Save our current location on the active route
			LocationData ld = Application.getInstance().getLastLocation();
			Waypoint rwp = new UserWaypoint();
			rwp.setCoordinates(new Coordinate(ld.longitude, ld.latitude));
			rwp.setName("USERWP");
			route.addWaypoint(rwp);
			
			// Save the point they tapped on the map as a user waypoint
			Waypoint wp = new UserWaypoint();
			wp.setCoordinates(new Coordinate(_tappedPosition.x, _tappedPosition.y));
			wp.setName("USERWP");
			route.addWaypoint(wp);
			route.setNextWaypoint(wp);
			
			persistActiveRoute();
			
			break;
		}
		case 1: {
			// Add to active route
			
			// Save the point they tapped on the map as a user waypoint
			Waypoint wp = new UserWaypoint();
			wp.setCoordinates(new Coordinate(_tappedPosition.x, _tappedPosition.y));
			wp.setName("USERWP");
			route.addWaypoint(wp);
			
			persistActiveRoute();
			break;
		}
		case 2: {
			// Nearest waypoints
			LocationData ld = new LocationData(_tappedPosition.y, _tappedPosition.x, 0);

            // In full screen, or below API 17, the list opens as its own activity. Otherwise it
            // goes into rightFrame under the tag "right", unless that slot already shows it; the
            // back-stack entry lets Back remove it.
            if (((MapActivity)getActivity()).isFullScreen() == true || android.os.Build.VERSION.SDK_INT < 17) {
                Intent i = new Intent(getActivity(), NearestActivity.class);
                i.putExtra("location", ld);
                startActivity(i);
            }
            else {
                if (!(getFragmentManager().findFragmentByTag("right") instanceof NearestWaypointsFragment)) {

                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    ft.replace(R.id.rightFrame, NearestWaypointsFragment.newInstance(ld), "right");
                    ft.addToBackStack(null);
                    ft.commit();
                }
            }
			break;
		}
		case 3: {
			// Activate the selected leg
			Application.getInstance().getActiveRoute().deletePlaceholders();
			Application.getInstance().getActiveRoute().resetDrawFlags();
			route.activateLeg(mapView.getActivateLegWaypoint());
			break;
		}
		case 4: {
			// Create user waypoint
			Intent i = new Intent(getActivity(), EditUserWaypointActivity.class);
			Bundle bundle = new Bundle();
			// Mode 1 with the tapped lat/lon is what this activity receives for a waypoint created
			// from a map tap.
			bundle.putInt("mode", 1);
			bundle.putDouble("lat", _tappedPosition.y);
			bundle.putDouble("lon", _tappedPosition.x);
			i.putExtras(bundle);
			startActivity(i);
			break;
		}
		case 5: {
            Intent i = new Intent(getActivity(), WindsAloftSlice.class);
            Bundle bundle = new Bundle();
            bundle.putDouble("lat", _tappedPosition.y);
            bundle.putDouble("lon", _tappedPosition.x);
            i.putExtras(bundle);
            startActivity(i);
			break;
		}
		case 6: {
			Waypoint wp = new UserWaypoint();
			wp.setCoordinates(new Coordinate(_tappedPosition.x, _tappedPosition.y));
			wp.setName("USERWP");
			// Sets the tapped point as the route's VNAV target. On a large screen it leaves full
			// screen and shows the VNAV settings in rightFrame; otherwise it opens them as an
			// activity. Both branches report the item as unhandled.
			Application.getInstance().getActiveRoute().vnavTargetWaypoint = wp;
			
			if (com.velterio.skynav.Utility.isLargeScreen(true)) {
                if (((MapActivity)getActivity()).isFullScreen() == true) {
                    ((MapActivity)getActivity()).toggleFullScreen();
                }
                
                if (!(getActivity().getFragmentManager().findFragmentByTag("right") instanceof VnavPreferencesFragment)) {
                    FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
                	ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    ft.replace(R.id.rightFrame, VnavPreferencesFragment.newInstance(), "right");
                    ft.addToBackStack(null);
                    ft.commit();
                }
                handled = false;
            }
			else {
				Intent i = new Intent(getActivity(), VnavPreferencesActivity.class);
				startActivity(i);
				
				handled = false;
			}
			break;
		}
		default:
			handled = false;
			break;
		}
		
		mapView.invalidate();
		
		return handled;
	}
	
	/* (non-Javadoc)
	 * @see android.app.Fragment#onCreateContextMenu(android.view.ContextMenu, android.view.View, android.view.ContextMenu.ContextMenuInfo)
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Records this fragment as current so that onContextItemSelected accepts the item chosen
		// from this menu.
		super.onCreateContextMenu(menu, v, menuInfo);
		((MapActivity)getActivity()).currentFragment = this;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflate the menu; this adds items to the action bar if it is present.
		inflater.inflate(R.menu.map_fragment, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent. unlocked is already set by onCreate, so setChartsEnabled
		// copies the subscription state.
		rootView = inflater.inflate(R.layout.map_fragment, null);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		mapView = (MapView2)rootView.findViewById(R.id.mapView);
		mapView.setBuiltInZoomControls(false);
		mapView.setMultiTouchControls(true);
		setChartsEnabled(unlocked);
		// The stored map mode, default 0, is applied to the map view and mirrored on the map-mode
		// button.
		mapView.setMapMode(prefs.getInt("mapMode", 0));
		
		hudView = (HudView)rootView.findViewById(R.id.hudView);
		hudView.setMapView(mapView);
		MapModeButton btnMapMode = (MapModeButton)rootView.findViewById(R.id.btnMapMode);
		btnMapMode.setMapView(mapView);
		btnMapMode.setMapMode(mapView.getMapMode());
		btnMapMode.setOnClickListener(new MapModeClickListener(this, btnMapMode));
		
		if (Application.getInstance().isEfbMode()) {
			btnMapMode.setVisibility(View.INVISIBLE);
		}
		
		// The welcome dialog is shown once: the "map" flag in the "firstrun" preferences is
		// cleared right after it is shown.
		SharedPreferences splash = getActivity().getSharedPreferences("firstrun", 0);
		if (splash.getBoolean("map", true)) {
			ConfirmDialogFragment frag = new ConfirmDialogFragment();
			frag.setTitle("Welcome to Naviator!");
			frag.setMessage(this.getString(R.string.map_first_run));
			frag.setHasRejectButton(false);
			frag.setIsCancelable(true);
			frag.show(getFragmentManager(), null);
			splash.edit().putBoolean("map", false).commit();
		}
		
		Button btnFollow = (Button)rootView.findViewById(R.id.btnFollow);
		btnFollow.setTypeface(Typefaces.getFontAwesome(getActivity()));
		btnFollow.setOnClickListener(new GpsFollowClickListener(this, btnFollow));
		
		if (Application.getInstance().isEfbMode()) {
			btnFollow.setVisibility(View.INVISIBLE);
		}
		
		btnTpp = (Button)rootView.findViewById(R.id.btnTpp);
		btnTpp.setOnClickListener(new DtppChartClickListener(this));
		btnTpp.setOnLongClickListener(new ClearTargetLongClickListener(this));
		// A long press on the map view opens the context menu handled above.
		registerForContextMenu(mapView);
        
        ZoomControls zoomControls = (ZoomControls)rootView.findViewById(R.id.zoomControls);
        zoomControls.setOnZoomInClickListener(new MapZoomInListener(this));
        zoomControls.setOnZoomOutClickListener(new MapZoomOutListener(this));
        
        defPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        
        // Replays a fix handed to setGpsLocation before the view existed, timestamped now, with
        // the stored track as bearing.
        if (initGpsPosition != null) {
        	LocationData ld = new LocationData(initGpsPosition.y, initGpsPosition.x, System.currentTimeMillis());
        	ld.trueTrack = initTrack;
        	ld.location.setBearing(initTrack);
        	mapView.setGpsLocation(ld);
        }
        
        // Applies a position handed to setMapPosition earlier and turns off GPS following so the
        // map stays there.
        if (initMapLocation != null) {
        	mapView.setMapPosition(initMapLocation.y, initMapLocation.x);
			mapView.followGpsLocation(false);
        }
		
		return rootView;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		((MapActivity)getActivity()).currentFragment = null;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		
		
		if (mapView != null && mapView.getMapPosition() != null) {
			SharedPreferences prefs = getActivity().getPreferences(0);
			prefs.edit()
				.putBoolean("followGps", mapView.isFollowingGps())
		   		.putFloat("mapX", (float)mapView.getMapPosition().x)
		   		.putFloat("mapY", (float)mapView.getMapPosition().y)
		   		.putInt("mapZoom", mapView.getZoom())
		   		.commit();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.mnuPrefs:
			Intent launchPreferencesIntent = new Intent().setClass(
	                getActivity(), MapPreferencesActivity.class);
	
			startActivity(launchPreferencesIntent);
			
			return true;
		case R.id.mnuXMLayers:
			Intent layersIntent;
			if (com.velterio.skynav.Utility.isLargeScreen(true)) {
				layersIntent = new Intent(getActivity(), MapActivity.class);
				layersIntent.setAction("com.velterio.skynav.ACTION_SHOW_FRAGMENT");
				layersIntent.putExtra("className", MapLayerFragment.class.getName());
			}
			else {
				layersIntent = new Intent(getActivity(), MapLayerActivity.class);
			}
			startActivity(layersIntent);
			return false;
		case R.id.mnuSelectChart:
			showSelectChartDialog();
			return true;
		}
		return false;
	}

	@Override
	public void onPause() 
	{
		super.onPause();
		
		handler.removeCallbacks(updateChartsTask);
		defPrefs.unregisterOnSharedPreferenceChangeListener(this);
		
		savedMapPosition = new Coordinate();
		savedMapPosition.x = mapView.getMapPosition().x;
		savedMapPosition.y = mapView.getMapPosition().y;
		savedMapZoom = mapView.getZoom();

		// The flag is set first, then notify under the thread object's monitor and interrupt,
		// which together end either a wait on that monitor or a sleep.
		stopTimestampThread = true;
		synchronized (timestampThread) {
			timestampThread.notify();
		}
		timestampThread.interrupt();
	}
	
	/**
	 * Cleared by onResume before each new thread starts, set by onPause.
	 */
	boolean stopTimestampThread = false;
	private Thread timestampThread = null;

	/* (non-Javadoc)
	 * @see android.app.Fragment#onPrepareOptionsMenu(android.view.Menu)
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}

	/**
	 * A null chart clears the chart overlay. The title is saved under "activeChart" so onResume
	 * can find the chart again by title; null removes the key.
	 */
	public void setActiveChart(Chart chart) {
		if (chart != null)
			mapView.getOverlayFactory().activateChartOverlay(chart);
		else
			mapView.getOverlayFactory().clearActiveChartOverlay();
		
		mapView.invalidate();
		mSelectedChart = chart;
		
		SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        prefs.putString("activeChart", mSelectedChart == null ? null : mSelectedChart.title).apply();
	}
	
	public void setAutopilotEnabled(boolean enabled) {
		hudView.setAutopilotEnabled(enabled);
	}
	
	public void setChartsEnabled(boolean enable) {
		chartsEnabled = enable;
	}
	
	private PointD initGpsPosition;
	private float initTrack;
	/**
	 * May be called before the view exists, so longitude, latitude and track are kept for
	 * onCreateView to replay; once the view exists the fix is also passed straight to it.
	 */
	public void setGpsLocation(LocationData gpsLocation) {
		this.initGpsPosition = new PointD(gpsLocation.longitude, gpsLocation.latitude);
		this.initTrack = gpsLocation.trueTrack;
		if (mapView != null) {
			mapView.setGpsLocation(gpsLocation);
		}
	}
	
	private PointD initMapLocation;
	/**
	 * Stores the point as (lon, lat); a non-null value also stops onResume from restoring the
	 * saved position. With a live view, following is turned off and the move is posted 1500 ms
	 * later.
	 */
	public void setMapPosition(double lat, double lon) {
		this.initMapLocation = new PointD(lon, lat);
		if (mapView != null) {
			mapView.followGpsLocation(false);
			handler.postDelayed(new MapSetPositionTask(this, lat, lon), 1500);	
		}
	}
	
	/**
	 * Outside EFB mode the follow button is reset through runOnUiThread, so the call works from
	 * other threads as well.
	 */
	public void setUnfollowGPS() {
		if (Application.getInstance().isEfbMode()) {
			rootView.findViewById(R.id.btnFollow).setVisibility(View.INVISIBLE);
		}
		else {
			getActivity().runOnUiThread(new MapFollowButtonResetTask(this));
		}
	}
	
	public void setZoomControlsVisible(boolean visible) {
		ZoomControls zoomControls = (ZoomControls)rootView.findViewById(R.id.zoomControls);
		zoomControls.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}
	
	/**
	 * Posted 1000 ms after each resume and removed in onPause and onStop.
	 */
	Runnable updateChartsTask = new MapFlightStateTask(this);

	@Override
	public void onResume() {
		super.onResume();
		
		handler.postDelayed(updateChartsTask, 1000);
		
		mapView.requestFocus();
		defPrefs.registerOnSharedPreferenceChangeListener(this);
		initLayerPrefs();
		initMapPrefs();
		
		// A position captured in onPause takes precedence and is used once. A position handed in
		// before the view was made (setMapPosition) stays as onCreateView applied it. Otherwise the
		// values onDetach wrote to the activity's preferences are used, with defaults of zoom 11 and
		// GPS following on.
		if (savedMapPosition != null) {
			mapView.setMapPosition(savedMapPosition.y, savedMapPosition.x);
			mapView.setZoom(savedMapZoom);
			savedMapPosition = null;
			savedMapZoom = 0;
		}
		else if (initMapLocation == null) {
			// Zoom defaults to 11 and GPS following to on when onDetach never wrote them.
			mapView.setZoom(getActivity().getPreferences(0).getInt("mapZoom", 11)); 
			mapView.followGpsLocation(getActivity().getPreferences(0).getBoolean("followGps", true));
			if (!mapView.isFollowingGps()) {
				float mapX = getActivity().getPreferences(0).getFloat("mapX", -122.30197f); 
		    	float mapY = getActivity().getPreferences(0).getFloat("mapY", 47.53f);		
		    	
		    	mapView.getController().animateTo(new GeoPoint(mapY, mapX));
		    	
				// The follow button is made visible when the map is not following GPS, except in
				// EFB mode.
				if (!Application.getInstance().isEfbMode()) {
					Button btnFollow = (Button)rootView.findViewById(R.id.btnFollow);
					btnFollow.setVisibility(View.VISIBLE);
				}
			}
		}
		
		if (Application.getInstance().isEfbMode()) {
			rootView.findViewById(R.id.btnMapMode).setVisibility(View.INVISIBLE);
		}
		else {
			rootView.findViewById(R.id.btnMapMode).setVisibility(View.VISIBLE);
		}
		
		// A fresh thread is made on each resume with the same runnable; the flag is cleared first
		// so the new thread does not see the stop request from the last pause.
		stopTimestampThread = false;
        timestampThread = new Thread(updateTimestampsRunnable);
        timestampThread.start();
        
        autoShowAptDiagram = defPrefs.getBoolean("autoShowAptDiagram", false);
			
		// Only when unlocked: the saved title is looked for among local charts, then downloaded
		// ones, and the first match is activated. Any exception is only printed.
		if (unlocked) {
			try {
				List<Chart> allCharts = new ArrayList<Chart>();
				allCharts.addAll(ChartManager.getLocalCharts());
				allCharts.addAll(ChartManager.getDownloadedCharts());
				
				String activeChartTitle = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("activeChart", null);
				if (activeChartTitle != null && !activeChartTitle.equals("")) {
					for (Chart chart : allCharts) {
						if (chart.title.equals(activeChartTitle)) {
							setActiveChart(chart);
							break;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private Runnable updateTimestampsRunnable = new TimestampUpdateTask(this);

    @Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		initMapPrefs();
		initLayerPrefs();
        autoShowAptDiagram = sharedPreferences.getBoolean("autoShowAptDiagram", false);
	}

	@Override
	public void onStart() {
		super.onStart();
				
		initLayerPrefs();
        initMapPrefs();
	}

	@Override
	public void onStop() {
		super.onStop();
		handler.removeCallbacks(updateChartsTask);
	}

	/**
	 * The first enabled layer in this order sets the dialog's base-map id: base map 4, VFR 0, VFR
	 * TAC 1, IFR low 2, IFR high 3, aerial 6, terrain 5; otherwise -1. Chart layers count only
	 * when charts are enabled. With base map and aerial both on, the id is 4.
	 */
	public void showSelectChartDialog() {
		boolean chartsEnabled = getChartsEnabled();
		
		int activeBaseMapId = -1;
		
		if (mapView.getOverlayFactory().isOverlayEnabled(MapLayer.BASE_MAP))
			activeBaseMapId = 4;
		else if (chartsEnabled && mapView.getOverlayFactory().isOverlayEnabled(MapLayer.VFR))
			activeBaseMapId = 0;
		else if (chartsEnabled && mapView.getOverlayFactory().isOverlayEnabled(MapLayer.VFR_TAC))
			activeBaseMapId = 1;
		else if (chartsEnabled && mapView.getOverlayFactory().isOverlayEnabled(MapLayer.IFR_LO))
			activeBaseMapId = 2;
		else if (chartsEnabled && mapView.getOverlayFactory().isOverlayEnabled(MapLayer.IFR_HI))
			activeBaseMapId = 3;
		else if (mapView.getOverlayFactory().isOverlayEnabled(MapLayer.AERIAL_MAP))
			activeBaseMapId = 6;
		else if (mapView.getOverlayFactory().isOverlayEnabled(MapLayer.TERRAIN_MAP))
			activeBaseMapId = 5;

		SelectChartMenuDialogFragment dialog = new SelectChartMenuDialogFragment();
		if (chartsEnabled)
			dialog.addCharts(getVisibleCharts());
		dialog.setActiveChart(mSelectedChart);
		dialog.setActiveBaseMap(activeBaseMapId);
		dialog.setOnSelectedListener(new MapChartSelectionListener(this, chartsEnabled));
		dialog.show(getFragmentManager(), null);
	}
	
	/**
	 * Flips route editing and shows a short toast naming the new state.
	 */
	public void toggleEditMode() {
		if (mapView.isRouteEditingEnabled() == false) {
			mapView.setEnableRouteEditing(true);
			Toast.makeText(getActivity(), "Route editing ENABLED", Toast.LENGTH_SHORT).show();
		}
		else {
			mapView.setEnableRouteEditing(false);
			Toast.makeText(getActivity(), "Route editing DISABLED", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Applies each layer's on/off preference to the overlay factory, with the defaults given here.
	 * VFR, VFR TAC, IFR low, IFR high and TFRs also need unlocked, so they stay off while the
	 * subscription has lapsed.
	 */
	private void initLayerPrefs() {
		SharedPreferences prefs = defPrefs;
		OverlayFactory factory = mapView.getOverlayFactory();
		
		factory.setOverlayEnabled(MapLayer.BASE_MAP, prefs.getBoolean("layer_showBaseMap", true));
		factory.setOverlayEnabled(MapLayer.VFR, unlocked && prefs.getBoolean("layer_showVfr", false));
		factory.setOverlayEnabled(MapLayer.VFR_TAC, unlocked && prefs.getBoolean("layer_showVfrTac", false));
		factory.setOverlayEnabled(MapLayer.IFR_LO, unlocked && prefs.getBoolean("layer_showIfrLo", false));
		factory.setOverlayEnabled(MapLayer.IFR_HI, unlocked && prefs.getBoolean("layer_showIfrHi", false));
		factory.setOverlayEnabled(MapLayer.AERIAL_MAP, prefs.getBoolean("layer_showAerialMap", false));
		factory.setOverlayEnabled(MapLayer.TERRAIN_MAP, prefs.getBoolean("layer_showTerrainMap", false));
		factory.setOverlayEnabled(MapLayer.IR_SATELLITE, prefs.getBoolean("layer_showSatIR", false));
		factory.setOverlayEnabled(MapLayer.TFRS, unlocked && prefs.getBoolean("layer_showTFR", true));
		factory.setOverlayEnabled(MapLayer.SIGMETS, prefs.getBoolean("layer_showSigmets", false));
		factory.setOverlayEnabled(MapLayer.AIRMET_SIERRA, prefs.getBoolean("layer_showSierraAirmets", false));
		factory.setOverlayEnabled(MapLayer.AIRMET_TANGO, prefs.getBoolean("layer_showTangoAirmets", false));
		factory.setOverlayEnabled(MapLayer.AIRMET_ZULU, prefs.getBoolean("layer_showZuluAirmets", false));
		factory.setOverlayEnabled(MapLayer.NEXRAD, prefs.getBoolean("layer_showNEXRAD", false));
		factory.setOverlayEnabled(MapLayer.TERRAIN_WARNINGS, prefs.getBoolean("layer_showTerrainWarnings", false));
		factory.setOverlayEnabled(MapLayer.OBSTACLES, prefs.getBoolean("layer_showObstacles", true));
		factory.setOverlayEnabled(MapLayer.BREADCRUMBS, prefs.getBoolean("layer_showBreadcrumbs", true));
		factory.setOverlayEnabled(MapLayer.CAP_GRID, prefs.getBoolean("layer_showCapGrid", false));
		factory.setOverlayEnabled(MapLayer.CITIES, prefs.getBoolean("layer_showCities", false));
        factory.setOverlayEnabled(MapLayer.ADSB_GROUNDSTATIONS, prefs.getBoolean("adsbShowGroundStations", false));
		
		// Airspace defaults to on only on API 11 or later.
		factory.setOverlayEnabled(MapLayer.AIRSPACE, prefs.getBoolean("layer_showAirspace", Build.VERSION.SDK_INT >= 11));
		factory.setOverlayEnabled(MapLayer.METARS, prefs.getBoolean("layer_showMetars", true));
		factory.setOverlayEnabled(MapLayer.INTERSECTIONS, prefs.getBoolean("layer_showIxns", false));
		factory.setOverlayEnabled(MapLayer.NAVAIDS, prefs.getBoolean("layer_showNavaids", true));
		factory.setOverlayEnabled(MapLayer.AIRPORTS, prefs.getBoolean("layer_showAirports", true));
		factory.setOverlayEnabled(MapLayer.USER_WAYPOINTS, prefs.getBoolean("layer_showUserWpts", true));
		factory.setOverlayEnabled(MapLayer.TRAFFIC, prefs.getBoolean("layer_showTrafficAlerts", true));
        factory.setOverlayEnabled(MapLayer.ADSB_GROUNDSTATIONS, prefs.getBoolean("adsbShowGroundStations", true));
		
		mapView.getDataManager().showInactiveTFRs(prefs.getBoolean("layer_showAllTFR", false));
		// Inverted: when activeAirsigmets is true (the default), inactive AIRMETs and SIGMETs are
		// hidden. The data manager then refreshes with the new filters.
		mapView.getDataManager().showInactiveAirSigmets(!prefs.getBoolean("layer_activeAirsigmets", true));
		mapView.getDataManager().updateData();
	}
    
    private void initMapPrefs() {
        mapView.futurePositionEnabled = defPrefs.getBoolean("futurePositionEnabled", true);
        // Minutes to milliseconds: the default 5 gives 300000.
        mapView.futurePositionTimeSpanMs = defPrefs.getInt("futurePositionTimeSpan", 5) * 60000;
        // Percent to an alpha of 0–255: the default 60 gives (int)(0.6 × 255) = 153, and 100 gives
        // 255.
        mapView.routeLineAlpha = (int)((defPrefs.getInt("routeLineOpacity", 60) / 100.0f) * 255);
        mapView.extendedRunwayLength = defPrefs.getInt("extendedRwyLength", 5);
        mapView.aircraftSymbolAlpha = (int)((defPrefs.getInt("acftSymbolOpacity", 100) / 100.0f) * 255);
        mapView.compassAlpha = (int)((defPrefs.getInt("compassOpacity", 100) / 100.0f) * 255);
        // Always false, whatever the preferences hold.
        mapView.useTrueVectors = false;
        mapView.suppressTerrainWarnings = defPrefs.getBoolean("suppressTerrainWarnings", false);
        mapView.filterAdsbTraffic = defPrefs.getBoolean("adsbFilterTraffic", true);
        mapView.showAdsbTrafficCallsigns = defPrefs.getBoolean("adsbTrafficCallsigns", true);
    }
    
    
    /**
     * On a large screen that is not in full screen, the chart opens as DTPPFragment through
     * MapActivity, with a full-screen button. Otherwise ViewDTPPActivity opens it. Both paths
     * receive the same id, names and image path.
     */
    final void launchDtppImageViewer(int id, String path, String airportName, String chartName) {
    	if (com.velterio.skynav.Utility.isLargeScreen(true) && ((MapActivity)getActivity()).isFullScreen() == false) {
    		Intent i = new Intent(getActivity(), MapActivity.class);
        	
    	    i.setAction("com.velterio.skynav.ACTION_SHOW_FRAGMENT");
    	    i.putExtra("id", id);
    	    i.putExtra("airportName", airportName);
    	    i.putExtra("chartName", chartName);
    	    i.putExtra("path", path);
    	    i.putExtra("className", "com.velterio.skynav.ui.dtpp.DTPPFragment");
        	i.putExtra("showFullscreenButton", true);
    	    startActivity(i);
    	}
    	else {
	    	Intent detailIntent = new Intent(getActivity(), ViewDTPPActivity.class);
	
			detailIntent.putExtra("id", id);
			detailIntent.putExtra("airportName", airportName);
			detailIntent.putExtra("chartName", chartName);
			detailIntent.putExtra("path", path);
	
			startActivity(detailIntent);
    	}
    }
}
