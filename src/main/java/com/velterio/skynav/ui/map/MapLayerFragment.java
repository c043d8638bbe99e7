/*
 * Shows the map layer settings as two tabs of checkboxes and saves nothing itself: each checkbox
 * gets one of two listeners, which are built with this fragment at construction time. onCreateView
 * first restores the general map and weather/TFR boxes from the default shared preferences and
 * only then attaches mapLayerOnCheckedChange to them. The eight weather tile boxes, whose state
 * setSelectedLayers turns into the XMManager tile layer list, are wired to onCheckChanged instead.
 * onResume starts a fresh background thread running updateRunnable, and onPause clears the
 * volatile running flag and notifies on that thread object so it can stop.
 */
package com.velterio.skynav.ui.map;

import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import com.velterio.skynav.Application;
import com.velterio.skynav.R;
import com.velterio.skynav.Utility;
import com.velterio.skynav.xm.XMManager;
import com.velterio.skynav.xm.XMManager.XMProductType;

import java.util.ArrayList;
import java.util.List;

public class MapLayerFragment extends Fragment {
	long lastUpdate = 0;
	/**
	 * Set only at the very end of onCreateView; the method's local variable of the same name
	 * shadows it until then.
	 */
	View view;
	private Thread updateThread;
	/**
	 * Volatile so that the write made on the main thread in onPause or onResume is seen by other
	 * threads without locking.
	 */
	volatile boolean running;
	
	private Button btnClearBreadcrumbs;
	private Button btnAirportFilter;
	
	CheckBox chkBaseMap;
	CheckBox chkTraffic;
	CheckBox chkObstacles;
	CheckBox chkBreadcrumbs;
	CheckBox chkTerrainMap;
	CheckBox chkTerrainWarnings;
	CheckBox chkAirports;
	CheckBox chkAirspace;
	CheckBox chkNavaids;
	CheckBox chkIntersections;
	CheckBox chkCities;
	CheckBox chkUserWaypoints;
	CheckBox chkNEXRAD;
	CheckBox chkSatellite;
	CheckBox chkSatIR;
	CheckBox chkSatVIS;
	private CheckBox chkWind;
	CheckBox chkMETARs;
	CheckBox chkSierraAIRMETs;
	CheckBox chkTangoAIRMETs;
	CheckBox chkZuluAIRMETs;
	CheckBox chkSIGMETs;
	CheckBox chkActiveAirsigs;
	CheckBox chkTFRs;
	CheckBox chkAllTFRs;
	CheckBox chkCapGrid;
	CheckBox chkUSRadar;
	CheckBox chkCanRadar;
	CheckBox chkPRRadar;
	CheckBox chkEchoTops;
	CheckBox chkLightning;
	CheckBox chkPrecipType;
	CheckBox chkUSCoverage;
	CheckBox chkCanCoverage;
	
	TextView txtSignal;	
	TextView txtUSRadarTime;
	TextView txtCanRadarTime;
	TextView txtPRRadarTime;
	TextView txtEchoTopsTime;
	TextView txtSatelliteTime;
	TextView txtLightningTime;
	private TextView txtPrecipTypeTime;
	private TextView txtWindTime;
	TextView txtUSCoverageTime;
	TextView txtCanCoverageTime;
	
	/**
	 * These three objects are built during construction, before onCreateView runs, so they already
	 * exist when the listeners are attached there.
	 */
	private Runnable updateRunnable = new MapStatusUpdater(this);
	private CompoundButton.OnCheckedChangeListener mapLayerOnCheckedChange = new LayerCheckListener(this);
	private CompoundButton.OnCheckedChangeListener onCheckChanged = new LayerCheckedChangeListener(this);
	public static Fragment newInstance(Intent intent) {	
		return new MapLayerFragment();
	}
	
	/**
	 * Reads the eight tile checkboxes in a fixed order and passes the result to the XMManager
	 * singleton; for example, with only the US radar and Canada coverage boxes checked the list is
	 * [RADAR, CANADA_COVERAGE], and with none checked an empty list is still passed. It must run
	 * only after onCreateView has assigned these fields.
	 */
	final void setSelectedLayers()
	{
		List<XMProductType> selectedLayers = new ArrayList<XMProductType>();
		if(chkSatellite.isChecked()) selectedLayers.add(XMProductType.SATELLITE_MOSAIC);
		if(chkEchoTops.isChecked()) selectedLayers.add(XMProductType.ECHO_TOPS);
		if(chkUSRadar.isChecked()) selectedLayers.add(XMProductType.RADAR);
		if(chkCanRadar.isChecked()) selectedLayers.add(XMProductType.CANADA_RADAR);
		if(chkPRRadar.isChecked()) selectedLayers.add(XMProductType.PUERTO_RICO_RADAR);
		if(chkLightning.isChecked()) selectedLayers.add(XMProductType.LIGHTNING);
		if(chkUSCoverage.isChecked()) selectedLayers.add(XMProductType.USA_COVERAGE);
		if(chkCanCoverage.isChecked()) selectedLayers.add(XMProductType.CANADA_COVERAGE);
		
		XMManager xm = XMManager.getInstance();
		xm.setSelectedTileLayers(selectedLayers);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent, so the layout's root layout parameters are not applied
		// against a container.
		View view = inflater.inflate(R.layout.layer_fragment, null);
		
		TabHost tabParent = (TabHost) view.findViewById(R.id.tabhost);
		// A TabHost found with findViewById must have setup() called before any tab is added.
		tabParent.setup();
		
		TabSpec spec = tabParent.newTabSpec("Map Layers");
		spec.setContent(R.id.tabLayers);
		spec.setIndicator(Utility.createTabView(tabParent.getContext(), "Map Layers"));
		tabParent.addTab(spec);
		
		// The tag passed to newTabSpec identifies the tab; the label shown to the user comes from
		// the indicator view, which is why the two strings differ.
		spec = tabParent.newTabSpec("Wx/TFR Layers");
		spec.setContent(R.id.tabWxLayers);
		spec.setIndicator(Utility.createTabView(tabParent.getContext(), "Weather/TFRs"));
		tabParent.addTab(spec);

		Application.getInstance();

		// Map base layer checkboxes
		chkBaseMap = (CheckBox) view.findViewById(R.id.chkBaseMap);
		chkTraffic = (CheckBox) view.findViewById(R.id.chkTraffic);
		chkObstacles = (CheckBox) view.findViewById(R.id.chkObstacles);
		chkBreadcrumbs = (CheckBox) view.findViewById(R.id.chkBreadcrumbs);
		chkTerrainMap = (CheckBox) view.findViewById(R.id.chkTerrainMap);
		chkTerrainWarnings = (CheckBox) view.findViewById(R.id.chkTerrainWarnings);
		chkAirports = (CheckBox) view.findViewById(R.id.chkAirports);
		chkAirspace = (CheckBox) view.findViewById(R.id.chkAirspace);
		chkNavaids = (CheckBox) view.findViewById(R.id.chkNavaids);
		chkIntersections = (CheckBox) view.findViewById(R.id.chkIntersections);
		chkCities = (CheckBox) view.findViewById(R.id.chkCities);
		chkUserWaypoints = (CheckBox) view.findViewById(R.id.chkUserWaypoints);
		
		// Weather Layer
		chkNEXRAD = (CheckBox) view.findViewById(R.id.chkNEXRAD);
		chkSatIR = (CheckBox) view.findViewById(R.id.chkSatIR);
		chkSatVIS = (CheckBox) view.findViewById(R.id.chkSatVIS);
		chkMETARs = (CheckBox) view.findViewById(R.id.chkMETARs);
		chkSierraAIRMETs = (CheckBox) view.findViewById(R.id.chkSierraAIRMETs);
		chkTangoAIRMETs = (CheckBox) view.findViewById(R.id.chkTangoAIRMETs);
		chkZuluAIRMETs = (CheckBox) view.findViewById(R.id.chkZuluAIRMETs);
		chkSIGMETs = (CheckBox) view.findViewById(R.id.chkSIGMETs);
		chkActiveAirsigs = (CheckBox) view.findViewById(R.id.chkActiveAirsigmets);
		chkTFRs = (CheckBox) view.findViewById(R.id.chkTFRs);
		chkAllTFRs = (CheckBox) view.findViewById(R.id.chkAllTFRs);
		chkCapGrid = (CheckBox) view.findViewById(R.id.chkCapGrid);
		
		// The second argument of each getBoolean is the default used when the key has never been
		// stored.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		chkBaseMap.setChecked(prefs.getBoolean("layer_showBaseMap", true));
		chkTraffic.setChecked(prefs.getBoolean("layer_showTrafficAlerts", true));
		chkObstacles.setChecked(prefs.getBoolean("layer_showObstacles", true));
		chkBreadcrumbs.setChecked(prefs.getBoolean("layer_showBreadcrumbs", true));
		chkTerrainMap.setChecked(prefs.getBoolean("layer_showTerrainMap", false));
		chkTerrainWarnings.setChecked(prefs.getBoolean("layer_showTerrainWarnings", false));
		chkAirports.setChecked(prefs.getBoolean("layer_showAirports", true));
		// With no stored value, the airspace layer starts checked only on API level 11 (Honeycomb)
		// or later.
		chkAirspace.setChecked(prefs.getBoolean("layer_showAirspace", Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB));
		chkNavaids.setChecked(prefs.getBoolean("layer_showNavaids", true));
		chkIntersections.setChecked(prefs.getBoolean("layer_showIxns", false));
		chkCities.setChecked(prefs.getBoolean("layer_showCities", false));
		chkUserWaypoints.setChecked(prefs.getBoolean("layer_showUserWpts", true));
		chkNEXRAD.setChecked(prefs.getBoolean("layer_showNEXRAD", false));
		chkSatIR.setChecked(prefs.getBoolean("layer_showSatIR", false));
		chkSatVIS.setChecked(prefs.getBoolean("layer_showSatVIS", false));
		chkMETARs.setChecked(prefs.getBoolean("layer_showMetars", true));
		chkSierraAIRMETs.setChecked(prefs.getBoolean("layer_showSierraAirmets", false));
		chkTangoAIRMETs.setChecked(prefs.getBoolean("layer_showTangoAirmets", false));
		chkZuluAIRMETs.setChecked(prefs.getBoolean("layer_showZuluAirmets", false));
		chkSIGMETs.setChecked(prefs.getBoolean("layer_showSigmets", false));
		chkActiveAirsigs.setChecked(prefs.getBoolean("layer_activeAirsigmets", true));
		chkTFRs.setChecked(prefs.getBoolean("layer_showTFR", true));
		// The TFR box shows the inverse of its stored value: it is checked when the key is false or
		// absent.
		chkAllTFRs.setChecked(!prefs.getBoolean("layer_showAllTFR", false));
		chkCapGrid.setChecked(prefs.getBoolean("layer_showCapGrid", false));
		
		// Listeners are attached only after all the stored states above are applied; attaching
		// them first would make every setChecked call that changes a box fire the listener.
		chkBaseMap.setOnCheckedChangeListener(mapLayerOnCheckedChange);
		chkTraffic.setOnCheckedChangeListener(mapLayerOnCheckedChange);
		chkObstacles.setOnCheckedChangeListener(mapLayerOnCheckedChange);
		chkBreadcrumbs.setOnCheckedChangeListener(mapLayerOnCheckedChange);
		chkTerrainMap.setOnCheckedChangeListener(mapLayerOnCheckedChange);
		chkTerrainWarnings.setOnCheckedChangeListener(mapLayerOnCheckedChange);
		chkAirports.setOnCheckedChangeListener(mapLayerOnCheckedChange);
		chkAirspace.setOnCheckedChangeListener(mapLayerOnCheckedChange);
		chkNavaids.setOnCheckedChangeListener(mapLayerOnCheckedChange);
		chkIntersections.setOnCheckedChangeListener(mapLayerOnCheckedChange);
		chkCities.setOnCheckedChangeListener(mapLayerOnCheckedChange);
		chkUserWaypoints.setOnCheckedChangeListener(mapLayerOnCheckedChange);
		chkNEXRAD.setOnCheckedChangeListener(mapLayerOnCheckedChange);
		chkSatIR.setOnCheckedChangeListener(mapLayerOnCheckedChange);
		chkSatVIS.setOnCheckedChangeListener(mapLayerOnCheckedChange);
		chkMETARs.setOnCheckedChangeListener(mapLayerOnCheckedChange);
		chkSierraAIRMETs.setOnCheckedChangeListener(mapLayerOnCheckedChange);
		chkTangoAIRMETs.setOnCheckedChangeListener(mapLayerOnCheckedChange);
		chkZuluAIRMETs.setOnCheckedChangeListener(mapLayerOnCheckedChange);
		chkSIGMETs.setOnCheckedChangeListener(mapLayerOnCheckedChange);
		chkActiveAirsigs.setOnCheckedChangeListener(mapLayerOnCheckedChange);
		chkTFRs.setOnCheckedChangeListener(mapLayerOnCheckedChange);
		chkAllTFRs.setOnCheckedChangeListener(mapLayerOnCheckedChange);
		chkCapGrid.setOnCheckedChangeListener(mapLayerOnCheckedChange);
		
		// These eight tile boxes are not restored from preferences here, so they start in whatever
		// state the inflated layout gives them.
		txtSignal = (TextView) view.findViewById(R.id.txtSignalStrength);
		chkUSRadar = (CheckBox) view.findViewById(R.id.chkUSRadar);
		chkCanRadar = (CheckBox) view.findViewById(R.id.chkCanadaRadar);
		chkPRRadar = (CheckBox) view.findViewById(R.id.chkPuertoRicoRadar);
		chkEchoTops = (CheckBox) view.findViewById(R.id.chkEchoTops);
		chkSatellite = (CheckBox) view.findViewById(R.id.chkSatellite);
		chkLightning = (CheckBox) view.findViewById(R.id.chkLightning);
		chkUSCoverage = (CheckBox) view.findViewById(R.id.chkUSCoverage);
		chkCanCoverage = (CheckBox) view.findViewById(R.id.chkCanadaCoverage);
		
		txtUSRadarTime = (TextView) view.findViewById(R.id.txtUSRadarTime);
		txtCanRadarTime = (TextView) view.findViewById(R.id.txtCanadaRadarTime);
		txtPRRadarTime = (TextView) view.findViewById(R.id.txtPuertoRicoRadarTime);
		txtEchoTopsTime = (TextView) view.findViewById(R.id.txtEchoTopsTime);
		txtSatelliteTime = (TextView) view.findViewById(R.id.txtSatelliteTime);
		txtLightningTime = (TextView) view.findViewById(R.id.txtLightningTime);
		txtUSCoverageTime = (TextView) view.findViewById(R.id.txtUSCoverageTime);
		txtCanCoverageTime = (TextView) view.findViewById(R.id.txtCanadaCoverageTime);
		
		// Tile boxes use the separate onCheckChanged listener rather than mapLayerOnCheckedChange.
		chkUSRadar.setOnCheckedChangeListener(onCheckChanged);
		chkCanRadar.setOnCheckedChangeListener(onCheckChanged);
		chkPRRadar.setOnCheckedChangeListener(onCheckChanged);
		chkEchoTops.setOnCheckedChangeListener(onCheckChanged);
		chkSatellite.setOnCheckedChangeListener(onCheckChanged);
		chkLightning.setOnCheckedChangeListener(onCheckChanged);
		chkUSCoverage.setOnCheckedChangeListener(onCheckChanged);
		chkCanCoverage.setOnCheckedChangeListener(onCheckChanged);
							
		// The lightning box and its time label are hidden but still looked up and wired, so
		// setSelectedLayers can still read chkLightning.
		chkLightning.setVisibility(View.GONE);
		txtLightningTime.setVisibility(View.GONE);
		
		btnClearBreadcrumbs = (Button) view.findViewById(R.id.btnClearBreadcrumbs);
		// The button listeners receive this fragment, as the field listeners do.
		btnClearBreadcrumbs.setOnClickListener(new ClearTrackLogClickListener(this));		
		
		btnAirportFilter = (Button) view.findViewById(R.id.btnAirportFilter);
		btnAirportFilter.setOnClickListener(new AirportFilterClickListener(this));
		
		this.view = view;
		return view;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Cleared before the notify below so that a thread woken by it already sees running as
		// false.
		running = false;
		// notify() needs the monitor of the object it is called on; it wakes one thread waiting on
		// updateThread, if one is waiting.
		synchronized(updateThread) {
			updateThread.notify();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
						
		// A thread left from an earlier resume is interrupted before being replaced.
		if(updateThread != null) updateThread.interrupt();
		
		// Set before start(), which makes this write visible to the new thread from its first
		// instruction.
		running = true;
		
		// A new Thread is needed on each resume because a Java Thread object cannot be started
		// twice.
		updateThread = new Thread(updateRunnable, "Map Layer Update");
		updateThread.start();
	}
}
